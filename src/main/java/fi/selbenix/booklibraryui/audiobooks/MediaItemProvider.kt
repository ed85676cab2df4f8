/*
 * Resolves a track to a playable MediaItem. The track lookup runs on the main thread; everything
 * after it runs on the background executor. A completed download is played from its stored request
 * with the offline key set id. Any other case streams from a protected URL. addDrmIfRequired puts
 * the audio asset in the item's tag, and the audioAsset property reads it back for DRM session
 * setup.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * Resolves track GUIDs to a [MediaItem].
 */
internal class MediaItemProvider(
    private val trackStore: TrackStore,
    private val downloadIndex: DownloadIndex,
    private val protectedUrlFetch: ProtectedUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    private val backgroundExecutor: Executor,
) {

    fun mediaItem(trackGuid: Guid): Single<MediaItem> {
        // Callers must be on the main thread.
        Assertions.assertMainThread()
        val track = trackStore.track(trackGuid)
        // Unknown guids fail the Single before any background work is scheduled.
        if (track == null) {
            return Single.error(AudiobooksError.TrackNotFound(trackGuid))
        }
        // observeOn moves the download index lookup and the URL or license work off the main
        // thread.
        return Single.just(track)
            .observeOn(Schedulers.from(backgroundExecutor))
            .flatMap { track ->
                val download = downloadIndex.getDownload(trackGuid.toString())
                // Queued, partial or failed downloads fall through to streaming.
                if (download != null && download.state == Download.STATE_COMPLETED) {
                    offlineLicenseStore.keySetId(track.guid, track.audioAsset)
                        .map { keySetId ->
                            download.request.toMediaItem().buildUpon().addDrmIfRequired(
                                track,
                                keySetId.value,
                            ).build()
                        }
                } else {
                    protectedUrlFetch
                        .protectedUrl(track.audioAsset.url)
                        .map {
                            MediaItem.Builder().apply {
                                setUri(it.toString())
                                addDrmIfRequired(track)
                            }.build()
                        }
                }
            }
    }
}

/**
 * Only assets with hasDrm get DRM fields. The tag lets audioAsset below recover the asset later,
 * and keySetId is passed only for downloaded tracks.
 */
fun MediaItem.Builder.addDrmIfRequired(track: Track, keySetId: ByteArray? = null): MediaItem.Builder {
    track.audioAsset.apply {
        if (hasDrm) {
            setDrmUuid(C.WIDEVINE_UUID)
            setDrmMultiSession(false)
            setTag(track.audioAsset)
            keySetId?.let {
                setDrmKeySetId(it)
            }
        }
    }
    return this
}

/**
 * Null when the item has no playback properties or its tag is not an AudioAsset.
 */
val MediaItem.audioAsset: AudioAsset?
    get() {
        return this.playbackProperties?.tag as? AudioAsset
    }
