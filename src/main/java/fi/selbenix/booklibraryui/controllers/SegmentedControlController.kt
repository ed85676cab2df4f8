/*
 * Runs a row of radio buttons as a segmented control. The clicked segment gets the checked font,
 * all the others get the unchecked font, and then the caller's callback runs. Construction wires
 * the click listeners and marks the initial button as checked. If either font fails to load, it
 * becomes null and font styling is skipped, but callbacks still run.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.RadioButton
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R

class SegmentedControlController(
    context: Context,
    segments: List<RadioButton>,
    initialCheckedRadioButton: RadioButton,
    onButtonChecked: (RadioButton) -> Unit
) {

    private val segments = segments

    private val checkedFont: Typeface? = try { ResourcesCompat.getFont(context, R.font.booklibraryui_segmented_control_checked) } catch (e: Exception) { null }
    private val uncheckedFont: Typeface? = try { ResourcesCompat.getFont(context, R.font.booklibraryui_segmented_control_unchecked) } catch (_: Exception) { null }

    init {
        for(button in segments) {
            button.setOnClickListener {
                setFonts(it)
                // The cast holds because this listener is only attached to RadioButtons from
                // segments.
                onButtonChecked(it as RadioButton)
            }
        }

        // Setting isChecked does not fire a click, so onButtonChecked is not called for the
        // initial button.
        initialCheckedRadioButton.isChecked = true
        setFonts(initialCheckedRadioButton)
    }

    private fun setFonts(selectedButton: View) {
        // Both fonts are needed; if one is missing, no button's typeface is changed.
        val checked = checkedFont ?: return
        val unchecked = uncheckedFont ?: return

        if (selectedButton is RadioButton) {
            for(button in segments) {
                if (button == selectedButton) {
                    button.typeface = checked
                } else {
                    button.typeface = unchecked
                }
            }
        }
    }
}
