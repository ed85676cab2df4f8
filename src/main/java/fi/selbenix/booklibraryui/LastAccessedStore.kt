/*
 * Stores one last-access time per GUID as epoch milliseconds, in shared preferences named after
 * this class.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.Date

class LastAccessedStore(context: Context) {

    private val preferences = context.getSharedPreferences(this::class.java.name, Context.MODE_PRIVATE)

    fun lastAccessDate(guid: Guid): Date? {
        // The default of -1 marks a GUID that was never set, and any negative stored value reads
        // as null.
        val time = preferences.getLong(guid.toString(), -1)
        return if (time >= 0) {
            Date(time)
        } else {
            null
        }
    }

    fun setLastAccessDate(guid: Guid) {
        val date = Date()
        Log.debug { "Setting last access date for '$guid' to '$date'" }
        preferences.edit().putLong(guid.toString(), date.time).apply()
    }
}
