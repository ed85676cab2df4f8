package fi.selbenix.booklibraryui.audiobooks

object PlaybackSpeedProvider {
    /**
     * Indexed by ordinal, which is what the preferences store.
     */
    val speeds: List<PlaybackSpeed> = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        .mapIndexed { index, value -> PlaybackSpeed(index, value, "${value}x".replace(".0x", "x")) }

    val default: PlaybackSpeed = speeds[1]
}
