/*
 * Stores dates in SharedPreferences as epoch milliseconds. A missing, zero or negative value reads
 * back as null.
 */
package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

fun SharedPreferences.getDate(key: String): Date? {
    val id = getLong(key, 0)
    return if (id > 0) Date(id) else null
}

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor = putLong(key, date.time)
