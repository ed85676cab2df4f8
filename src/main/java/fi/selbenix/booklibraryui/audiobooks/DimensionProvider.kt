package fi.selbenix.booklibraryui.audiobooks

import android.content.Context

internal object DimensionProvider {
    /**
     * The largest cover height worth fetching: the longer side of the screen, in pixels.
     */
    var maxCoverHeight: Int = 1024
        private set

    fun configure(context: Context) {
        val metrics = context.resources.displayMetrics
        maxCoverHeight = maxOf(metrics.widthPixels, metrics.heightPixels)
    }
}
