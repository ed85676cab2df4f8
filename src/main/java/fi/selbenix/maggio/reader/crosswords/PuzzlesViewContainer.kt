package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds the puzzle views of a page; each puzzle places its own view, when this container is laid
 * out. A touch that hits no puzzle clears the focus and goes on to the page below.
 */
class PuzzlesViewContainer(
    context: Context,
    private val layoutCallback: () -> Unit,
    private val clearFocusCallback: () -> Unit
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        layoutCallback()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            clearFocusCallback()
        }
        return false
    }
}
