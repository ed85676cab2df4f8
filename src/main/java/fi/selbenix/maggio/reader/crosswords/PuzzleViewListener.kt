/*
 * Events a puzzle view reports, with box events naming the box by its id.
 */
package fi.selbenix.maggio.reader.crosswords

interface PuzzleViewListener {
    fun charChanged(boxId: String, char: String)
    fun boxTapped(boxId: String)
    fun switchOrientation()
    fun goBack()
}
