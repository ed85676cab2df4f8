/*
 * Owns one crossword's view and its view model. It replaces the view model on every tap,
 * character, focus change or load, and pushes it to the view with update. Input arrives from the
 * view through the PuzzleViewListener callbacks. State is read from the store once at construction
 * and written after each character change, and the first write for a puzzle is reported to the
 * listener and the highlight coordinator.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController constructor(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore
) : PuzzleViewListener {

    var viewModel: PuzzleViewModel
    val view: PuzzleView
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator
    private var listener: WeakReference<PuzzleControllerListener>? = null

    /**
     * The view and the listener registration come before loadState, since the load callback
     * updates the view.
     */
    init {
        viewModel = PuzzleViewModel(model, scale)
        view = PuzzleView(context, viewModel)
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        view.setListener(this)
        loadState()
    }

    fun setListener(listener: PuzzleControllerListener?) {
        if (listener != null) {
            this.listener = WeakReference(listener)
        } else {
            this.listener = null
        }
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom
        )
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    // PuzzleViewListener
    override fun charChanged(boxId: String, char: String) {
        // Only a non-blank character moves the cursor; a deletion leaves the active box in place.
        val entered = char.isNotEmpty() && !char.isBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()
        if (entered) goNextFrom(boxId)
        view.update(viewModel)
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)
        listener?.get()?.onFocusReceived(this)
    }

    /**
     * Re-taps the active box through the same model step as a tap; with no active box, nothing
     * happens.
     */
    override fun switchOrientation() {
        viewModel.activeBoxView?.let {
            viewModel = viewModel.modelWithBoxTapped(it.id)
            view.update(viewModel)
        }
    }

    override fun goBack() {
        viewModel.activeBoxView?.let { goPreviousFrom(it.id) }
    }

    // Internal helpers
    private fun goNextFrom(boxId: String) {
        val current = viewModel.boxViewModels[boxId] ?: return
        // The box's idx indexes model.boxes; a null neighbour for the current orientation ends the
        // move, and the active box stays.
        val nextIndex = (model.boxes[current.idx] as CrosswordsBoxModel).nextNeighbor(viewModel.orientation) ?: return
        val nextPuzzleBoxId = (model.boxes[nextIndex] as CrosswordsBoxModel).id
        viewModel = viewModel.modelWithBoxActivated(nextPuzzleBoxId)
        view.update(viewModel)
    }

    private fun goPreviousFrom(boxId: String) {
        val current = viewModel.boxViewModels[boxId] ?: return
        val previousIndex = (model.boxes[current.idx] as CrosswordsBoxModel).prevNeighbor(viewModel.orientation) ?: return
        val previousPuzzleBoxId = (model.boxes[previousIndex] as CrosswordsBoxModel).id
        viewModel = viewModel.modelWithBoxActivated(previousPuzzleBoxId)
        view.update(viewModel)
    }

    private fun loadState() {
        store.loadState(viewModel) { loaded ->
            viewModel = loaded
            view.update(viewModel)
        }
    }

    private fun saveState() {
        // A store with no saved state yet means this is the first character entered, so the
        // listener and the highlight coordinator hear of it before the first save. The view model
        // is read when the callback runs, so the latest one is saved.
        store.exists { exists ->
            if (!exists) {
                this.listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)
        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }
}
