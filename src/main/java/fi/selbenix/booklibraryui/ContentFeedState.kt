/*
 * Holds the content feed's status for the whole process, starting at WAITING. Each internal
 * callback sets the new state and then calls every registered listener with it on the caller's
 * thread. Listeners are kept in a set, so adding the same lambda twice registers it only once.
 */
package fi.selbenix.booklibraryui

object ContentFeedState {

    enum class State {
        READY,
        WAITING,
        FAILED
    }

    private val listeners: MutableSet<(State) -> Unit> = mutableSetOf()

    var state: State = State.WAITING
        private set

    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    internal fun onContentFeedWaitingForUpdate() {
        state = State.WAITING
        notifyListeners()
    }

    internal fun onContentFeedReady() {
        state = State.READY
        notifyListeners()
    }

    internal fun onContentFeedFetchFailed() {
        state = State.FAILED
        notifyListeners()
    }

    private fun notifyListeners() {
        // Iterate over a copy so listeners may remove themselves while being notified
        listeners.toSet().forEach { listener ->
            listener(state)
        }
    }
}
