/*
 * Binds a two- or three-button segmented radio group to a list of filters and reports user changes
 * to a listener. The constructor sets the second button's label from filters[1] and picks the
 * initially checked button from the starting filter. It then hands the buttons to a
 * SegmentedControlController, whose callback maps a tapped button back to filters[0], [1] or [2]
 * by position. changeSelection keeps the current filter and is where the listener gets called.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.widget.RadioButton
import android.widget.RadioGroup
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert

class FilterRadioGroupSelectorController(
    radioGroup: RadioGroup,
    selectionListener: FilterSelector.SelectionListener,
    filters: List<Filter>,
    initialFilter: Filter? = null,
) : FilterSelector {
    private val segmentedControlController: SegmentedControlController
    override var currentSelection: Filter = initialFilter ?: Filter.ALL
        private set

    private var selectionListener: FilterSelector.SelectionListener = selectionListener

    init {
        // Only 2 or 3 filters are expected; the callback below reads filters[2] only through the
        // third button, which exists only with three filters.
        RAssert.assert(filters.size == 2 || filters.size == 3)

        val radioButton1 =
            radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooks)
        val radioButton2 =
            radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooksFiltered)
        // The second button gets the currently-reading label when filters[1] is CURRENTLY_READING,
        // and the audiobooks label for any other filter.
        if (filters[1] == Filter.CURRENTLY_READING) {
            radioButton2.text = radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_currently_reading)
        } else {
            radioButton2.text = radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_audiobooks)
        }
        val radioButtons = ArrayList<RadioButton>()
        radioButtons.add(radioButton1)
        radioButtons.add(radioButton2)
        // Stays null with two filters, so a DOWNLOADED selection then finds no button.
        var radioButton3: RadioButton? = null
        if (filters.size == 3) {
            val radioButton4 =
                radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonDownloaded)
            radioButtons.add(radioButton4)
            radioButton3 = radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonDownloaded)
        }
        // A null result falls back to the first button. For example, two filters with
        // initialFilter DOWNLOADED check the first button while currentSelection stays DOWNLOADED.
        val radioButton5 = when (currentSelection) {
            Filter.ALL -> radioButton1
            Filter.AUDIOBOOKS, Filter.CURRENTLY_READING -> radioButton2
            Filter.DOWNLOADED -> radioButton3
            else -> {
                // Any other filter throws when hard assertions are on; otherwise it is logged and
                // yields null, so the first button is checked.
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
                Log.debug { "Unexpected filter in list of filters: $currentSelection" }
                null
            }
        } ?: radioButton1
        val context: Context = radioGroup.context
        segmentedControlController = SegmentedControlController(context, radioButtons, radioButton5) { radioButton ->
            if (radioButton == radioButton1) { // all
                changeSelection(filters[0])
            } else if (radioButton == radioButton2) { // audiobooks or currently reading
                changeSelection(filters[1])
            } else if (radioButton == radioButton3) { // downloaded
                changeSelection(filters[2])
            }
        }
    }

    /**
     * A filter equal to the current one is ignored, so the listener hears only real changes.
     */
    fun changeSelection(filter: Filter) {
        if (currentSelection != filter) {
            currentSelection = filter
            selectionListener.onSelectionDidChange(filter)
        }
    }
}
