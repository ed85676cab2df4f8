/*
 * Turns the track states held by a TrackStore into one progress stream for a list of tracks.
 * progress() first works out a starting value with initialProgress(). If all tracks are already
 * downloaded, the stream completes at once; if any has failed, it errors at once. Otherwise it
 * subscribes to trackStateChanged and re-reads every listed track's state on each change. It then
 * emits byte progress, per-track completions, and a final completion or error. Unfinished
 * subscriptions are held in the file-level bag, and each one removes itself when its stream ends.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Shared by every progress() call. CompositeDisposable.remove also disposes what it removes, so
 * finished streams stop listening to the store.
 */
private val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }

fun progress(trackStore: TrackStore, tracks: List<Guid>): CurrentValueObservable<DownloadProgress> {
    // Reads every listed track again on each call, so each change is judged against a fresh
    // snapshot of the whole list, not just the changed track.
    fun states(): Map<Guid, TrackState> = tracks.associateWith { trackStore.state(it) }

    val initialStates = states()
    val initialProgress = initialProgress(trackStore, initialStates)
    val progressSubject = BehaviorSubject.createDefault(initialProgress)
    val progressObservable = CurrentValueObservable(progressSubject)

    // An empty track list lands here too, because all() on no elements is true.
    if (initialProgress is DownloadProgress.AllTracksDownloaded) {
        progressSubject.onComplete()
        return progressObservable
    }

    if (initialProgress is DownloadProgress.DownloadFailed) {
        progressSubject.onError(initialProgress.error)
        return progressObservable
    }

    // Holds the subscription so it can remove itself from the dispose bag once finished
    val taskDisposeBag = Mutable<Disposable>()

    // The last seen snapshot; it is needed to tell a Downloading to Downloaded transition apart
    // from other routes to Downloaded.
    var previousStates = initialStates
    val progressDisposable = trackStore.trackStateChanged
        .filter {
            tracks.contains(it)
        }
        .subscribe { changedGuid ->
            val newStates = states()
            val state = newStates[changedGuid]
            val previousState = previousStates[changedGuid]

            when (state) {
                is TrackState.None,
                is TrackState.Queued,
                -> Unit
                is TrackState.Downloading -> {
                    progressSubject.onNext(totalProgress(trackStore, newStates))
                }
                is TrackState.Downloaded -> {
                    // A track that reaches Downloaded from Queued or None emits no
                    // TrackDownloaded. A track the store cannot resolve is also skipped.
                    if (previousState is TrackState.Downloading) {
                        trackStore.track(changedGuid)?.let {
                            progressSubject.onNext(DownloadProgress.TrackDownloaded(it))
                        }
                    }

                    // Checks the whole list, not only the changed track, so completion waits for
                    // the last track.
                    if (newStates.values.all { it is TrackState.Downloaded }) {
                        progressSubject.onNext(DownloadProgress.AllTracksDownloaded)
                        progressSubject.onComplete()
                        taskDisposeBag.value?.let {
                            disposeBag.remove(it)
                        }
                    }
                }
                is TrackState.Failed -> {
                    progressSubject.onError(state.error)
                    taskDisposeBag.value?.let {
                        disposeBag.remove(it)
                    }
                }
                null -> Log.warn { "No state for guid: $changedGuid" }
            }

            previousStates = newStates
        }
    taskDisposeBag.value = progressDisposable
    disposeBag.add(progressDisposable)

    return progressObservable
}

/**
 * Order matters: all downloaded wins over a failure, and a failure wins over downloading. The
 * error comes from the first Failed state in list order. For example, {Downloaded, Queued} gives
 * Waiting, because nothing is downloading yet.
 */
private fun initialProgress(trackStore: TrackStore, states: Map<Guid, TrackState>): DownloadProgress = when {
    states.values.all { it is TrackState.Downloaded } ->
        DownloadProgress.AllTracksDownloaded
    states.values.any { it is TrackState.Failed } ->
        DownloadProgress.DownloadFailed(
            states.values.first { it is TrackState.Failed }.let { (it as TrackState.Failed).error }
        )
    states.values.any { it is TrackState.Downloading } ->
        totalProgress(trackStore, states)
    else -> DownloadProgress.Waiting
}

/**
 * Finished tracks count at their full byteLength, and tracks in progress count at downloadedBytes.
 * Example: A is downloaded at 100 bytes, and B has 30 of 200 bytes, so the result is Progress(130,
 * 300). Tracks the store cannot resolve add 0 to both sums.
 */
private fun totalProgress(trackStore: TrackStore, states: Map<Guid, TrackState>): DownloadProgress.Progress {
    val currentProgress = states.values.filterIsInstance<TrackState.Downloading>()
        .sumOf { it.downloadedBytes }
    val downloadedProgress = states.entries.filter {
        it.value is TrackState.Downloaded
    }.sumOf { trackStore.track(it.key)?.byteLength ?: 0L }

    val total = states.keys.mapNotNull { trackStore.track(it) }.sumOf { it.byteLength }
    return DownloadProgress.Progress(currentProgress + downloadedProgress, total)
}
