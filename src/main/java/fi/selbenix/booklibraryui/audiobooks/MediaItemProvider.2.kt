package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem

/**
 * Tracks without DRM get no DRM settings; the builder is returned unchanged.
 */
fun MediaItem.Builder.addDrmIfRequired(track: Track, keySetId: ByteArray? = null): MediaItem.Builder {
    track.audioAsset.apply {
        if (hasDrm) {
            setDrmUuid(C.WIDEVINE_UUID)
            setDrmMultiSession(false)
            // The asset is kept as the tag so the audioAsset property below can read it back.
            setTag(track.audioAsset)
            keySetId?.let {
                setDrmKeySetId(it)
            }
        }
    }
    return this
}

val MediaItem.audioAsset: AudioAsset?
    get() {
        return this.playbackProperties?.tag as? AudioAsset
    }
