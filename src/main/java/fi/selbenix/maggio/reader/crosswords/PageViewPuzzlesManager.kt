/*
 * Builds and hosts the crossword puzzles laid over one page view. For each crossword in the page
 * model it creates a controller with its own file store, puts the controllers' views into one
 * container, and registers that container with the host spread view as an auxiliary view. The host
 * calls updateLayout to place and scale the container, and invalidate to detach it. Controllers
 * report focus and first input back through the listener interface, and the manager clears focus
 * on every other puzzle.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PageViewPuzzlesManager(
    hostView: SpreadView,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    /**
     * Held weakly so the manager does not keep the spread view alive; every method that needs it
     * returns early once it is gone.
     */
    private val hostView = WeakReference(hostView)
    private var viewContainer: PuzzlesViewContainer? = null
    private val controllers = ArrayList<PuzzleController>()
    /**
     * One thread for all puzzles on this page, so their file reads and writes run one at a time in
     * submission order. The thread ends once it has been idle for a second, so a discarded manager
     * leaves none behind.
     */
    private val fileSystemExecutor: ExecutorService =
        ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    init {
        val context: Context? = hostView.context
        // Without a context nothing is built: the container stays null and the controller list
        // stays empty, so later calls do nothing.
        if (context != null) {
            viewContainer = PuzzlesViewContainer(
                context,
                { updatePuzzlesLayouts() },
                { clearFocus() }
            )
            for (puzzle in model.crosswords) {
                // Each puzzle keeps its state in a file named by its id under storagePath.
                val path = File(storagePath, puzzle.id).getAbsolutePath()
                val store = PuzzleStore(path, fileSystemExecutor, UiThreadExecutor)
                val controller = PuzzleController(context, puzzle, screenDensity, store)
                controller.setListener(this)
                controllers.add(controller)
                viewContainer?.addView(controller.view)
            }

            hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
        }
    }

    fun invalidate() {
        val hostView = hostView.get() ?: return
        hostView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    /**
     * Lays the container out at the page's unscaled pixel size and lets the auxiliary view carry
     * the scale. Example: a page width of 300 at density 2 is 600 px; in a 900 px wide page view,
     * scaleHorizontal is 1.5 and width is 900 / 1.5 = 600.
     */
    fun updateLayout(pageSize: Size, pageViewTop: Int, pageViewLeft: Int, pageViewWidth: Int, pageViewHeight: Int) {
        val hostView = this.hostView.get() ?: return
        val pageWidthPixels = pageSize.width * screenDensity
        val pageHeightPixels = pageSize.height * screenDensity
        val scaleHorizontal = pageViewWidth / pageWidthPixels
        val scaleVertical = pageViewHeight / pageHeightPixels
        val width = (pageViewWidth * (1 / scaleHorizontal)).toInt()
        val height = (pageViewHeight * (1 / scaleVertical)).toInt()

        viewContainer?.layout(pageViewLeft, pageViewTop, pageViewLeft + width, pageViewTop + height)

        val auxiliaryView = hostView.getAuxiliaryView(viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }
        // Only the horizontal scale is passed on; the vertical one sets only the container's
        // height.
        auxiliaryView.originalScale = scaleHorizontal
        auxiliaryView.setOriginalPosition(pageViewLeft, pageViewTop)
    }

    fun puzzlesDidAppear() {
        for (puzzleController in controllers) {
            puzzleController.didAppear()
        }
    }

    private fun updatePuzzlesLayouts() {
        for (puzzle in controllers) {
            puzzle.layoutView()
        }
    }

    private fun clearFocus() {
        for (puzzle in controllers) {
            puzzle.clearFocus()
        }
    }

    // PuzzleControllerListener
    override fun onFocusReceived(controller: PuzzleController) {
        // An identity comparison keeps the controller that just took focus and clears every other
        // one.
        for (item in controllers) {
            if (controller !== item) {
                item.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }
}
