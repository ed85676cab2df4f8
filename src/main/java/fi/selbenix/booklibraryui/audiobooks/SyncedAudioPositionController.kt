/*
 * Declares a ListeningBehavior lookup per audiobook, delivered as a Single, and playback started
 * from an Activity.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.app.Activity
import io.reactivex.Single

interface SyncedAudioPositionController {
    fun listeningBehaviorForAudiobook(audiobook: Audiobook): Single<ListeningBehavior>

    fun play(activity: Activity, audiobookPlayer: AudiobookPlayer)
}
