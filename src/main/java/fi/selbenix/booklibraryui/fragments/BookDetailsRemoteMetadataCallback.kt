package fi.selbenix.booklibraryui.fragments

import android.view.View
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Log
import kotlin.jvm.internal.Ref

/**
 * Second callback that will be called when book details are requested.
 *
 * Handles the downloaded metadata. The first load callback is called only if the cached
 * metadata didn't already call it. The offline notice is shown when no metadata is available.
 */
internal class BookDetailsRemoteMetadataCallback(
    private val fragment: BookDetailsFragment,
    private val didPostCallback: Ref.BooleanRef,
    private val firstLoadCallback: (BookMetadata) -> Unit,
) : (BookMetadata?) -> Unit {
    override fun invoke(downloadedMetadata: BookMetadata?) {
        var metadataChanged = false

        if (downloadedMetadata != null) {
            metadataChanged = true
            Log.debug { "Got remote metadata: ${downloadedMetadata.guid}" }
            fragment.bookMetadata = downloadedMetadata
            // Skips the first load callback when the cached callback has already run it through
            // the shared ref.
            if (!didPostCallback.element) {
                firstLoadCallback(downloadedMetadata)
            }
            fragment.view?.findViewById<LinearLayout>(R.id.booklibraryuiBookDetailOfflineContainer)
                ?.let {
                    // Fresh metadata arrived, so any offline notice is hidden.
                    it.visibility = View.GONE
                }
        } else {
            Log.debug { "Could not get remote metadata." }
            // The notice appears only when no metadata was loaded before. Earlier cached metadata
            // keeps the notice unchanged.
            if (fragment.bookMetadata == null) {
                fragment.view?.findViewById<LinearLayout>(R.id.booklibraryuiBookDetailOfflineContainer)
                    ?.let {
                        it.visibility = View.VISIBLE
                    }
            }
        }

        fragment.book?.let {
            // metadataChanged is true only when downloaded metadata arrived.
            fragment.updateAllViews(it, metadataChanged)
        }
    }
}
