/*
 * Wraps the network gateway for UI callers. It turns the gateway's Error values into
 * EntitlementsException and settles its own promises on the UI thread through successUi and
 * failUi. refreshEntitlements uses the stored user information and writes the fetched response
 * back into it. verifyToken checks a given token without storing anything. setUrl only forwards to
 * the gateway, so it must be called before either fetch can succeed.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class AlpoEntitlementsProvider constructor(downloadQueue: IUrlDownloadQueue, downloadFactory: UrlDownloadFactory, private val alpoUserInformation: AlpoUserInformation) {

	private val networkGateway = AlpoEntitlementsNetworkGateway(downloadQueue, downloadFactory)

	val token: String?
		get() = alpoUserInformation.token

	fun refreshEntitlements(): Promise<AlpoEntitlementsResponse, Exception> {
		val email = alpoUserInformation.email
		val token = alpoUserInformation.token
		val username = alpoUserInformation.username
		val deferred = deferred<AlpoEntitlementsResponse, Exception>()
		// Both email and token are required. Username may be null and is passed on unchanged.
		if (email != null && token != null) {
			// The stored information is updated before the promise resolves, so callers that see
			// success also see the new entitlements stored.
			fetchEntitlements(token) successUi {
				alpoUserInformation.setUserInformation(email, username, it)
				deferred.resolve(it)
			} failUi {
				deferred.reject(it)
			}
		} else {
			deferred.reject(EntitlementsException(ErrorType.NO_TOKEN))
		}
		return deferred.promise
	}

	fun verifyToken(token: String): Promise<AlpoEntitlementsResponse, Exception> {
		val deferredLogin = deferred<AlpoEntitlementsResponse, Exception>()
		fetchEntitlements(token) successUi {
			deferredLogin.resolve(it)
		} failUi {
			deferredLogin.reject(it)
		}
		return deferredLogin.promise
	}

	private fun fetchEntitlements(token: String): Promise<AlpoEntitlementsResponse, Exception> {
		val deferred = deferred<AlpoEntitlementsResponse, Exception>()
		networkGateway.entitlements(token) failUi {
			// Only NETWORK and ENTITLEMENTS keep their meaning. NO_URL and INVALID_RESPONSE both
			// become ErrorType.OTHER.
			val exception = when(it) {
				AlpoEntitlementsNetworkGateway.Error.NETWORK -> EntitlementsException(ErrorType.NETWORK)
				AlpoEntitlementsNetworkGateway.Error.ENTITLEMENTS -> EntitlementsException(ErrorType.ENTITLEMENTS)
				else -> EntitlementsException(ErrorType.OTHER)
			}
			deferred.reject(exception)
		} successUi {
			deferred.resolve(it)
		}
		return deferred.promise
	}

	fun setUrl(url: URL) {
		networkGateway.setUrl(url)
	}
}
