/*
 * Fetches metadata for a list of track GUIDs by POSTing them as a JSON body to one fixed URL
 * through TokenProviderDownload with the token request trigger, then reduces the response to
 * AudioItems that follow the order of the request.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.accept
import fi.selbenix.common.urldownload.contentType
import io.reactivex.Single
import java.net.URL

class TrackMetadataNetworking(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    private val gson: Gson,
) {
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun trackMetadata(trackGuids: List<Guid>): Single<List<AudioItem>> {
        return tokenProviderDownload.performToSingle(
            {
                downloadFactory.downloadToMemory(url).apply {
                    requestMethod = URLDownload.RequestMethod.POST
                    contentType = ContentType.JSON
                    accept = ContentType.JSON
                    val body = gson.toJson(TrackMetadataBody(trackGuids))
                    bytesToUpload = body.toByteArray()
                }
            },
            tokenProviderRequestTrigger
        ).map {
            val trackMetadataResponse = gson.fromJson(it.responseAsUTF8String, TrackMetadataResponse::class.java)
            // Walks the requested GUIDs and takes the first response track with an equal guid.
            // Unmatched GUIDs are skipped, response tracks that were not requested are dropped,
            // and a repeated GUID yields its item twice. For example, a request of [A, B, C] with
            // response tracks [C, A] gives [A, C].
            mutableListOf<AudioItem>().apply {
                trackGuids.forEach { trackGuid ->
                    trackMetadataResponse.tracks.find { it.guid == trackGuid }?.let {
                        add(it)
                    }
                }
            }
        }
    }
}
