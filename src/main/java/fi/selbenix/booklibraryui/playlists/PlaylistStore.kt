/*
 * Keeps an in-memory map of playlists in step with a remote service, a disk store and an
 * audiobooks gateway, and emits on didUpdate after the map changes. load reads the disk copy and
 * has the gateway verify it, then sets localPlaylistsLoaded in doFinally, so it is set whether the
 * read succeeded or failed. refresh and each create, edit and delete chain start from
 * localPlaylistsLoaded.single. Writes run network first, then gateway, then disk, and touch the
 * map only after all three succeed. Running chains are held in disposeBag so clear can dispose
 * them.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.Context
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.net.URL

internal class PlaylistStore(
    private val networking: PlaylistsNetworking,
    private val diskStore: PlaylistsDiskStore,
    private val audiobooksGateway: PlaylistsAudiobooksGateway,
) {
    /**
     * Replaced wholesale by load, refresh and clear, but changed in place by create, edit and
     * delete.
     */
    internal var playlists: MutableMap<Guid, PlaylistResponse> = mutableMapOf()
    val didUpdate: Observable<Unit>
        get() = _didUpdate

    private val _didUpdate = PublishSubject.create<Unit>()
    /**
     * Set inside load's doFinally, so a failed disk read or verification still lets later
     * operations proceed.
     */
    private val localPlaylistsLoaded = ProviderSingleWrapper<Boolean>()
    private val disposeBag = CompositeDisposable()

    fun updatePrefixUrl(prefixUrl: URL) = networking.updatePrefixUrl(prefixUrl)

    /**
     * On error the map keeps its previous contents. The gateway's verification result is dropped
     * and the disk map itself is stored. This chain is not added to disposeBag.
     */
    fun load() {
        diskStore
            .read()
            .flatMap { playlists ->
                audiobooksGateway.verifyLocalPlaylists(playlists)
                    .map { playlists }
            }
            .doFinally { localPlaylistsLoaded.set(true) }
            .subscribeBy(
                onError = { Log.warn(it) },
                onSuccess = { playlists = it.toMutableMap() }
            )
    }

    fun playlist(guid: Guid) = playlists[guid]

    fun allPlaylists() = playlists.values.toList()

    /**
     * The chain is subscribed here and its outcome is forwarded through a SingleSubject, so the
     * work starts at call time, not when the caller subscribes. An empty optional from the network
     * passes the current map through unchanged. Example: the map holds A, B and C and the server
     * returns A and C, so removedIds is {B}, B is deleted from disk, and the map becomes {A, C}.
     */
    fun refresh(forceFullRefresh: Boolean = false): Single<Unit> {
        val single = SingleSubject.create<Unit>()
        localPlaylistsLoaded.single
            .flatMap { networking.allPlaylists(forceFullRefresh) }
            .flatMap { optional ->
                optional.value?.let { playlistResponse ->
                    audiobooksGateway.verifyPlaylists(playlistResponse.playlists, allPlaylists())
                        .map { optional }
                } ?: Single.just(optional)
            }
            .flatMap { it.value?.let { diskStore.save(it) } ?: Single.just(playlists) }
            .flatMap { updatedPlaylists ->
                val removedIds = playlists.keys.minus(updatedPlaylists.keys)
                // The zip runs only when there is something to delete, because an empty source
                // list would never yield updatedPlaylists.
                if (removedIds.isNotEmpty()) {
                    // Waits for every disk delete. If any one fails, refresh errors and the map is
                    // not replaced.
                    Single.zip(removedIds.map { diskStore.delete(it) }) { _ -> updatedPlaylists }
                } else {
                    Single.just(updatedPlaylists)
                }
            }
            .trackInDisposeBag()
            .subscribeBy(
                onError = {
                    Log.error(it)
                    single.onError(it)
                },
                onSuccess = {
                    playlists = it.toMutableMap()
                    _didUpdate.onNext(Unit)
                    single.onSuccess(Unit)
                }
            )
        return single
    }

    /**
     * Single.create defers the work until subscription. The gateway's result is discarded so the
     * server response flows on to disk.
     */
    fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> =
        Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { networking.createPlaylist(edit) }
                .flatMap { audiobooksGateway.createPlaylist(it).map { _ -> it } }
                .flatMap { diskStore.save(it) }
                .map {
                    // The map is keyed by the guid of the saved response, and it is updated only
                    // once the disk save succeeds.
                    playlists[it.guid] = it
                    _didUpdate.onNext(Unit)
                    it
                }
                .trackInDisposeBag()
                .subscribeBy(
                    onError = { emitter.onError(it) },
                    onSuccess = { emitter.onSuccess(it) }
                )
        }

    /**
     * editPlaylistWithRetry may itself refresh the map and create the playlist anew before the
     * gateway and disk steps below run on its result.
     */
    fun editPlaylist(playlistId: Guid, edit: PlaylistEdit): Single<PlaylistResponse> =
        Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { editPlaylistWithRetry(playlistId, edit) }
                .flatMap { audiobooksGateway.editPlaylist(it).map { _ -> it } }
                .flatMap { diskStore.save(it) }
                .map {
                    playlists[it.guid] = it
                    _didUpdate.onNext(Unit)
                    it
                }
                .trackInDisposeBag()
                .subscribeBy(
                    onError = { emitter.onError(it) },
                    onSuccess = { emitter.onSuccess(it) }
                )
        }

    /**
     * The entry leaves the map only after the network, gateway and disk deletes have all
     * succeeded.
     */
    fun deletePlaylist(playlistId: Guid): Single<Unit> =
        Single.create { emitter ->
            localPlaylistsLoaded.single
                .flatMap { networking.deletePlaylist(playlistId) }
                .flatMap { audiobooksGateway.deletePlaylist(playlistId) }
                .flatMap { diskStore.delete(playlistId) }
                .map {
                    playlists.remove(playlistId)
                    _didUpdate.onNext(Unit)
                }
                .trackInDisposeBag()
                .subscribeBy(
                    onError = { emitter.onError(it) },
                    onSuccess = { emitter.onSuccess(it) }
                )
        }

    /**
     * The keys are read for the gateway here, before the map is replaced below. The gateway
     * deletion is not tracked in disposeBag.
     */
    fun clear() {
        audiobooksGateway.deletePlaylists(playlists.keys.toList()).subscribeBy(
            onSuccess = { Log.debug { "Playlist audiobooks deleted" } },
        )
        playlists = mutableMapOf()
        // Disposes in-flight refresh, create, edit and delete chains, so they cannot write results
        // into the emptied map.
        disposeBag.clear()
        diskStore.clear().subscribeBy(onError = { Log.error(it) }, onSuccess = {})
        networking.clearEtag()
        _didUpdate.onNext(Unit)
    }

    /**
     * An id missing from the map yields OpeningFailure instead of an error.
     */
    fun openPlaylist(
        context: Context,
        playlistId: Guid,
        playIfNotPlaying: Boolean,
        position: Position? = null,
    ): Single<PlaylistOpeningPolicy> = playlist(playlistId)?.let {
        audiobooksGateway.openPlaylist(
            context,
            it,
            playIfNotPlaying,
            position,
        )
    } ?: Single.just(PlaylistOpeningPolicy.OpeningFailure)

    fun existingPlayer(playlistId: Guid) = audiobooksGateway.existingPlayer(playlistId)

    fun downloadState(playlistId: Guid) = audiobooksGateway.downloadState(playlistId)

    fun audiobookEvents(playlistId: Guid) = audiobooksGateway.audiobookEvents(playlistId)

    fun download(playlistId: Guid, token: String?) =
        audiobooksGateway.download(playlistId, token)

    // Keeps the running chain in disposeBag and removes it once it terminates or is disposed.
    private fun <T> Single<T>.trackInDisposeBag(): Single<T> = Single.defer<T> {
        // Captured per subscription inside defer, so each subscriber removes only its own
        // disposable. Delete is used rather than remove because the chain has already ended or
        // been disposed.
        var upstream: Disposable? = null
        doOnSubscribe { upstream = it; disposeBag.add(it) }
            .doFinally { upstream?.let { disposeBag.delete(it) } }
    }

    /**
     * allowRetry limits the refresh-and-retry path to one round. The retried call passes false, so
     * a second 400 is reported as an error.
     */
    private fun editPlaylistWithRetry(
        playlistId: Guid,
        playlist: PlaylistEdit,
        allowRetry: Boolean = true,
    ): Single<PlaylistResponse> =
        Single.create { emitter ->
            networking
                .editPlaylist(playlistId, playlist)
                .subscribeBy(
                    onError = {
                        val isRevisionMismatchError = it is TokenProviderDownload.UnknownException &&
                            it.httpStatusCode == 400
                        // On a 400, refresh and retry once with the current revision,
                        // or create the playlist again if it no longer exists.
                        if (allowRetry && isRevisionMismatchError) {
                            // A forced full refresh replaces the map with server data. Example:
                            // the edit carries revision 3 and the server holds 5, so the retry is
                            // sent with revision 5.
                            refresh(forceFullRefresh = true).subscribeBy(
                                onError = { emitter.onError(it) },
                                onSuccess = {
                                    playlists[playlistId]?.let { playlistResponse ->
                                        editPlaylistWithRetry(
                                            playlistId,
                                            playlist.copy(revision = playlistResponse.revision),
                                            allowRetry = false,
                                        ).subscribeBy(
                                            onError = { emitter.onError(it) },
                                            onSuccess = { emitter.onSuccess(it) }
                                        )
                                    } ?: run {
                                        // Reached when the refresh no longer lists the id. The new
                                        // playlist is saved and stored in the map by
                                        // createPlaylist, and then the outer edit chain runs the
                                        // gateway edit and disk save on it again.
                                        createPlaylist(playlist).subscribeBy(
                                            onError = { emitter.onError(it) },
                                            onSuccess = { emitter.onSuccess(it) }
                                        )
                                    }
                                }
                            )
                        } else {
                            // Errors other than a 400 UnknownException, and any error once
                            // retrying is spent, pass through unchanged.
                            emitter.onError(it)
                        }
                    },
                    onSuccess = { emitter.onSuccess(it) }
                )
        }
}
