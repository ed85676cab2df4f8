/*
 * Sends sync start and end broadcasts through the given LocalBroadcastManager, so only receivers
 * in this app's process get them. Both intents carry the caller's code in EXTRA_CODE, and the end
 * intent also carries EXTRA_SUCCESS.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Local broadcasts for the start and end of an issue sync.
 */
internal class SyncBroadcaster(private val broadcastManager: LocalBroadcastManager) {
    fun broadcastStartSync(code: Int) {
        broadcastManager.sendBroadcast(Intent(ACTION_SYNC_STARTED).putExtra(EXTRA_CODE, code))
    }

    fun broadcastEndSync(code: Int, success: Boolean) {
        broadcastManager.sendBroadcast(
            Intent(ACTION_SYNC_ENDED).putExtra(EXTRA_CODE, code).putExtra(EXTRA_SUCCESS, success)
        )
    }

    companion object {
        const val ACTION_SYNC_STARTED = "fi.selbenix.editions.intent.action.SYNC_STARTED"
        const val ACTION_SYNC_ENDED = "fi.selbenix.editions.intent.action.SYNC_ENDED"
        const val EXTRA_CODE = "fi.selbenix.editions.intent.extra.CODE"
        const val EXTRA_SUCCESS = "fi.selbenix.editions.intent.extra.SUCCESS"

        /**
         * Each get builds a new filter that matches only the end action, so a receiver that wants
         * the start broadcast needs its own filter.
         */
        val endSyncFilter: IntentFilter
            get() = IntentFilter(ACTION_SYNC_ENDED)
    }
}
