/*
 * Turns a playlist's audiobook events into two coarse events, download state changed or download
 * error, and starts downloads with an access token. The store's event stream is subscribed at
 * construction and stays subscribed until dispose is called. Events go out through a
 * PublishSubject, so a subscriber only sees events emitted after it subscribes. The download state
 * is read from the store on every access rather than cached.
 */
package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class PlaylistDownloadManager internal constructor(
    private val playlistStore: PlaylistStore,
    private val playlistId: Guid,
) {

    private val eventPublisher = PublishSubject.create<Event>()
    private val tokenProvider: TokenProvider = Provider.tokenProvider

    val events: Observable<Event> = eventPublisher
    private var eventDisposable: Disposable?

    val downloadState: PlaylistDownloadState?
        get() = playlistStore.downloadState(playlistId)

    init {
        // If the store returns no stream for this playlist, nothing is subscribed and events never
        // emits.
        eventDisposable = playlistStore.audiobookEvents(playlistId)
            ?.subscribeBy(onNext = ::handleEvent)
    }

    fun dispose() {
        eventDisposable?.dispose()
    }

    fun toggleDownload(): Single<DownloadStartResult> {
        // Fetches a token first, then passes the token's value to the store's download call; the
        // Single emits that call's result.
        return tokenProvider.token(
            TokenProvider.RequestReason.NoToken(playlistId.uuid),
            TokenProvider.TokenRequestTrigger.PLAYLISTS,
        )
            .map { token -> playlistStore.download(playlistId, token.value) }
    }

    private fun handleEvent(event: Audiobook.Event) {
        val isDownloadStateChange = when (event) {
            Audiobook.Event.DiskStateChanged,
            Audiobook.Event.LoadingStateChanged,
            Audiobook.Event.LoadingStopped,
            Audiobook.Event.LoadingSucceeded,
            Audiobook.Event.PresentationStateChanged -> true

            else -> false
        }
        if (isDownloadStateChange) {
            eventPublisher.onNext(Event.DownloadStateChanged)
        } else if (event is Audiobook.Event.LoadingFailed) {
            eventPublisher.onNext(Event.DownloadError)
        }
    }

    sealed class Event {
        object DownloadStateChanged : Event()
        object DownloadError : Event()
    }
}
