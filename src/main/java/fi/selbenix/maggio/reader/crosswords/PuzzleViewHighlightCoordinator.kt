package fi.selbenix.maggio.reader.crosswords

import android.content.Context

/**
 * Flashes a puzzle when it comes into view, until the user has once started filling in a
 * crossword; that is remembered across issues and restarts.
 */
class PuzzleViewHighlightCoordinator(private val view: PuzzleView, context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun opportunityToHighlight() {
        if (!prefs.getBoolean(KEY_INTERACTED, false)) {
            view.flash()
        }
    }

    fun userHasInteractedWithPuzzles() {
        prefs.edit().putBoolean(KEY_INTERACTED, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "fi.selbenix.maggio.crosswords"
        const val KEY_INTERACTED = "userHasInteractedWithPuzzles"
    }
}
