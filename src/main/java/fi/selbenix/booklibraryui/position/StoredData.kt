package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import io.reactivex.Single

/**
 * The device keys kept on disk, one for each user key.
 */
data class StoredData(
    @SerializedName("device_keys")
    val deviceKeys: Map<String, String>,
)

internal sealed class LoadState

internal object Initial : LoadState()

internal class LoadStarted(val future: Single<StoredData>) : LoadState()

internal class Updated(val storedData: StoredData) : LoadState()
