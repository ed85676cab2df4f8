/*
 * Drives a sleep timer control. updateSleepTimer redraws the remaining time or the off state.
 * openSleepTimerDialog shows a bottom sheet with a cancel entry and fixed minute options, and
 * passes the choice to the selection callback in milliseconds, or null to cancel. The layout flag
 * decides whether the button itself shows the text or a separate label does.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log

class SleepTimerPresenter(private val layoutInflater: LayoutInflater, private val sleepTimerButton: View, private val useBooksAppLayout: Boolean, private val selection: (Long?) -> Unit) {
    /**
     * In the books-app layout no label is looked up, so all text goes on the button instead.
     */
    private val sleepTimerLabel = if (useBooksAppLayout) null else sleepTimerButton.findViewById<TextView>(R.id.audiobooksSleepTimerLabel)
    /**
     * Minute values offered in the dialog, in the order they are listed.
     */
    private val durations = listOf(5, 10, 15, 30, 60)

    fun updateSleepTimer(timeRemainingMillis: Long?) {
        // The button is cast to Button only when there is no label, so in the label layout the
        // button's own text is never changed.
        val sleepTimerTextButton = if (sleepTimerLabel == null) sleepTimerButton as Button else null
        sleepTimerButton.context.let { context ->
            if (timeRemainingMillis == null) {
                sleepTimerTextButton?.text = context.getString(R.string.audiobooksOff)
                sleepTimerTextButton?.setTextColor(context.resources.getColor(R.color.audiobooksSleepTimerOff))
                sleepTimerLabel?.visibility = View.GONE
            } else {
                sleepTimerLabel?.visibility = View.VISIBLE
                // Milliseconds are truncated to whole seconds, so 90500 becomes 90 before
                // formatting.
                val newTitle = DurationFormatter.formatSeconds((timeRemainingMillis / 1000).toInt())
                sleepTimerTextButton?.text = newTitle
                sleepTimerTextButton?.setTextColor(context.resources.getColor(R.color.audiobooksSleepTimerOn))
                sleepTimerLabel?.text = newTitle
            }
        }
    }

    fun openSleepTimerDialog(context: Context) {
        if (context is Activity && context.isFinishing) {
            // Dont open dialog if activity is already passed
            return
        }

        val dialog = BottomSheetDialog(context)

        val list = layoutInflater.inflate(R.layout.empty_sheet_layout, null) as ViewGroup
        // The cancel entry comes first and reports null, which turns the timer off.
        layoutInflater.inflate(R.layout.audiobooks_sheet_list_item, null).also { button ->
            button.findViewById<Button>(R.id.sheetListItem).text = context.getString(R.string.audiobooksSleepTimerCancel)
            button.findViewById<Button>(R.id.sheetListItem).setOnClickListener { selectItem(dialog, null) }
            list.addView(button)
        }
        durations.forEach { duration ->
            layoutInflater.inflate(R.layout.audiobooks_sheet_list_item, null).also { button ->
                button.findViewById<Button>(R.id.sheetListItem).text = context.getString(R.string.audiobooksSleepTimerDuration, duration)
                button.findViewById<Button>(R.id.sheetListItem).setOnClickListener { selectItem(dialog, duration) }
                list.addView(button)
            }
        }
        dialog.setContentView(list)
        try { // showing the dialog may fail; log instead of crashing
            dialog.show()
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    private fun selectItem(dialog: BottomSheetDialog, durationMinutes: Int?) {
        // A duration in minutes becomes milliseconds, so 15 gives 900000. The callback runs before
        // the sheet is dismissed.
        durationMinutes?.let { selection(it * 60 * 1000L) } ?: selection(null)
        dialog.dismiss()
    }
}
