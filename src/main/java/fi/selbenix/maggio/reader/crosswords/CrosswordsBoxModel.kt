package fi.selbenix.maggio.reader.crosswords

/**
 * The direction in which typing moves from box to box.
 */
enum class PuzzleOrientation { HORIZONTAL, VERTICAL }

/**
 * One box of a crossword. The frame is in page units (the page's unscaled size); the neighbours
 * are indices into the crossword's boxes, null where the run of boxes ends.
 */
class CrosswordsBoxModel(
    val id: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    private val right: Int?,
    private val left: Int?,
    private val down: Int?,
    private val up: Int?
) {
    fun nextNeighbor(orientation: PuzzleOrientation): Int? =
        if (orientation == PuzzleOrientation.HORIZONTAL) right else down

    fun prevNeighbor(orientation: PuzzleOrientation): Int? =
        if (orientation == PuzzleOrientation.HORIZONTAL) left else up
}
