package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable
import java.util.UUID

interface EditionPresenter {
    /**
     * Returns null when no download was started; the listener has then been told why.
     */
    fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable?

    fun openEdition(editionId: UUID, context: Context, onFinishedOpening: (error: OpenError?) -> Unit)

    /**
     * page is 1-based.
     */
    fun openEdition(editionId: UUID, context: Context, page: Int, onFinishedOpening: (error: OpenError?) -> Unit)

    fun getOpenEditionIntent(editionId: UUID, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)

    fun getOpenEditionIntent(editionId: UUID, page: Int, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)
}
