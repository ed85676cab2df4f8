package fi.selbenix.booklibraryui.audiobooks

interface PlayerEventListener {
    /**
     * The kind of state is what compares equal; bookTitle and context ride along with the latest
     * state reported through with().
     */
    enum class State {
        NONE,
        PLAYING,
        PAUSED,
        STOPPED,
        UNKNOWN;

        var bookTitle: String = ""
            private set
        var context: AudiobookPlayerStateContext? = null
            private set

        fun with(bookTitle: String, stateContext: AudiobookPlayerStateContext?): State {
            this.bookTitle = bookTitle
            this.context = stateContext
            return this
        }
    }

    fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: State)
}
