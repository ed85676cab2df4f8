package fi.selbenix.booklibraryui.audiobooks

/**
 * What opening an audiobook does: show the player at a position, or first let the user choose
 * between this device's position and the synced one.
 */
sealed class ListeningBehavior

data class ListeningBehaviorShowPlayer(val position: Position) : ListeningBehavior()

data class ListeningBehaviorPromptForPositionChoice(val prompt: PositionChoicePrompt) : ListeningBehavior()

/**
 * Elapsed values are the total durations in milliseconds up to each position.
 */
data class PositionChoicePrompt(
    val saved: Position,
    val savedElapsed: Long,
    val synced: Position,
    val syncedElapsed: Long,
)
