package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import kotlin.math.roundToInt

/**
 * What a PuzzleView shows: the boxes in pixels (the crossword's page units times the scale), their
 * characters, the active box and the direction of typing. Immutable: each change returns a new
 * model. Rects are in the coordinates of the puzzles' container.
 */
class PuzzleViewModel private constructor(
    private val model: CrosswordsModel,
    val rect: Rect,
    val orientation: PuzzleOrientation,
    private val activeBoxId: String?,
    private val boxRects: List<Rect>,
    private val chars: Map<String, String>
) {
    class BoxVM(val id: String, val idx: Int, val rect: Rect, val backgroundColor: Int, val char: String)

    val backgroundColor: Int = Color.TRANSPARENT
    val boxViewModels: Map<String, BoxVM>
    val activeBoxView: BoxVM?

    constructor(model: CrosswordsModel, scale: Float) : this(
        model,
        unionOf(model.boxes.map { scaled(it, scale) }),
        PuzzleOrientation.HORIZONTAL,
        null,
        model.boxes.map { scaled(it, scale) },
        emptyMap()
    )

    init {
        val word = activeWord()
        val boxes = LinkedHashMap<String, BoxVM>()
        model.boxes.forEachIndexed { idx, box ->
            val color = when {
                box.id == activeBoxId -> ACTIVE_BOX_COLOR
                idx in word -> ACTIVE_WORD_COLOR
                else -> BOX_COLOR
            }
            boxes[box.id] = BoxVM(box.id, idx, boxRects[idx], color, chars[box.id] ?: "")
        }
        boxViewModels = boxes
        activeBoxView = activeBoxId?.let { boxes[it] }
    }

    fun modelWithNoFocus(): PuzzleViewModel = copy(activeBoxId = null)

    fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        if (boxId !in boxViewModels) return this
        val newChars = HashMap(chars)
        if (char.isEmpty()) newChars.remove(boxId) else newChars[boxId] = char
        return copy(chars = newChars)
    }

    /**
     * A tap on the active box turns the direction; a tap on another box activates it, turning the
     * direction only when the box has no neighbour in the current one.
     */
    fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        val box = boxViewModels[boxId] ?: return this
        if (boxId == activeBoxId) {
            return copy(orientation = other(orientation))
        }
        val boxModel = model.boxes[box.idx]
        val fitsCurrent = boxModel.nextNeighbor(orientation) != null || boxModel.prevNeighbor(orientation) != null
        return copy(activeBoxId = boxId, orientation = if (fitsCurrent) orientation else other(orientation))
    }

    fun modelWithBoxActivated(boxId: String): PuzzleViewModel =
        if (boxId in boxViewModels) copy(activeBoxId = boxId) else this

    private fun copy(
        orientation: PuzzleOrientation = this.orientation,
        activeBoxId: String? = this.activeBoxId,
        chars: Map<String, String> = this.chars
    ) = PuzzleViewModel(model, rect, orientation, activeBoxId, boxRects, chars)

    /** Indices of the boxes in the active box's run along the current direction. */
    private fun activeWord(): Set<Int> {
        val start = model.boxes.indexOfFirst { it.id == activeBoxId }
        if (start < 0) return emptySet()
        val word = hashSetOf(start)
        var idx = model.boxes[start].prevNeighbor(orientation)
        while (idx != null && word.add(idx)) idx = model.boxes[idx].prevNeighbor(orientation)
        idx = model.boxes[start].nextNeighbor(orientation)
        while (idx != null && word.add(idx)) idx = model.boxes[idx].nextNeighbor(orientation)
        return word
    }

    private companion object {
        const val BOX_COLOR = Color.WHITE
        const val ACTIVE_WORD_COLOR = 0xFFBBDEFB.toInt()
        const val ACTIVE_BOX_COLOR = 0xFFFFE082.toInt()

        fun other(orientation: PuzzleOrientation) =
            if (orientation == PuzzleOrientation.HORIZONTAL) PuzzleOrientation.VERTICAL else PuzzleOrientation.HORIZONTAL

        fun scaled(box: CrosswordsBoxModel, scale: Float) = Rect(
            (box.x * scale).roundToInt(),
            (box.y * scale).roundToInt(),
            ((box.x + box.width) * scale).roundToInt(),
            ((box.y + box.height) * scale).roundToInt()
        )

        fun unionOf(rects: List<Rect>): Rect {
            val union = Rect()
            rects.forEach { union.union(it) }
            return union
        }
    }
}
