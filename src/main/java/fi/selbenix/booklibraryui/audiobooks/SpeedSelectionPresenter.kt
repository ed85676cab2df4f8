/*
 * Shows a bottom sheet with one entry for each speed in PlaybackSpeedProvider.speeds, in that
 * order, each labeled by its stringValue. Tapping an entry passes that PlaybackSpeed to the
 * selection callback and then closes the sheet. Nothing opens when the context is an Activity that
 * is finishing.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log

class SpeedSelectionPresenter(private val layoutInflater: LayoutInflater, private val selection: (PlaybackSpeed) -> Unit) {
    fun openSpeedSelectionDialog(context: Context) {
        if (context is Activity && context.isFinishing) {
            // Dont open dialog if activity is already passed
            return
        }

        val dialog = BottomSheetDialog(context)

        // The sheet root is inflated without a parent and then filled with one list item per
        // speed.
        val list = layoutInflater.inflate(R.layout.empty_sheet_layout, null) as ViewGroup
        PlaybackSpeedProvider.speeds.forEach { speed ->
            layoutInflater.inflate(R.layout.audiobooks_sheet_list_item, null).also {
                it.findViewById<Button>(R.id.sheetListItem).text = speed.stringValue
                it.findViewById<Button>(R.id.sheetListItem).setOnClickListener { selectSpeed(dialog, speed) }
                list.addView(it)
            }
        }
        dialog.setContentView(list)
        try { // showing the dialog may fail; log instead of crashing
            dialog.show()
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    private fun selectSpeed(dialog: BottomSheetDialog, playbackSpeed: PlaybackSpeed) {
        selection(playbackSpeed)
        dialog.dismiss()
    }
}
