/*
 * Fetches a user's entitlements over HTTP. entitlements() reads the URL stored by setUrl, builds
 * an in-memory download that carries the token in an X-TOKEN header, queues it, and settles a
 * Kovenant promise from the completion listener using the status code and the parsed body. setUrl
 * must be called first, or every request is rejected with NO_URL.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class AlpoEntitlementsNetworkGateway(
	private val downloadQueue: IUrlDownloadQueue,
	private val downloadFactory: UrlDownloadFactory,
) {

	enum class Error {
		NETWORK,
		ENTITLEMENTS,
		NO_URL,
		INVALID_RESPONSE;
	}

	fun setUrl(url: URL) {
		alpoUrl = url
	}

	fun entitlements(token: String): Promise<AlpoEntitlementsResponse, Error> {

		val deferred = deferred<AlpoEntitlementsResponse, Error>()
		// Copying the field to a local lets the null check smart-cast it, and keeps this request
		// on one URL even if setUrl runs again.
		val getUrl = alpoUrl
		if (getUrl == null) {
			deferred.reject(Error.NO_URL)
			return deferred.promise
		}
		val download = downloadFactory.downloadToMemory(getUrl)
		download.setRequestHeader("X-TOKEN", token)
		download.listener = object: URLDownload.Listener {
			override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
				val response = download.responseAsUTF8String
				// A null body is treated as a network failure before the status code is looked at.
				if (response == null) {
					deferred.reject(Error.NETWORK)
					return
				}
				val parsed = AlpoEntitlementsResponseParser.parseTokenFromResponse(response)
				// For example, 200 with a parsable body resolves, 200 with an unparsable body
				// gives INVALID_RESPONSE, 404 gives ENTITLEMENTS, and 500 gives NETWORK.
				if (download.httpStatusCode/100 == 2 /* 2xx */) {
					if (parsed != null) {
						deferred.resolve(parsed)
					} else {
						deferred.reject(Error.INVALID_RESPONSE)
					}
				} else if(download.httpStatusCode/100 == 4 /* 4xx */) {
					deferred.reject(Error.ENTITLEMENTS)
				} else {
					deferred.reject(Error.NETWORK)
				}
			}
		}
		downloadQueue.queueDownload(download)
		return deferred.promise
	}

	private var alpoUrl: URL? = null
}
