/*
 * Shows the settings fragment according to device type. On tablets it appears as a floating
 * dialog. Otherwise it is added over the activity content with an open transition and a back-stack
 * entry, so Back removes it.
 */
package fi.selbenix.booksappui.settings

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import fi.selbenix.booksappui.R

object SettingsPresenter {

    fun presentSettings(activity: Activity) {
        // This cast means callers must pass an AppCompatActivity.
        val appCompatActivity = activity as AppCompatActivity
        val fm = appCompatActivity.supportFragmentManager
        val settingsFragment = SettingsDialogFragment()
        if (appCompatActivity.resources.getString(R.string.booklibraryui_device_type) == appCompatActivity.resources.getString(R.string.booklibraryui_device_type_tablet)) {
            settingsFragment.show(fm, "dialog")
        } else {
            val transaction = fm.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                add(android.R.id.content, settingsFragment)
                addToBackStack(null)
            }
            transaction.commit()
        }
    }
}
