/*
 * Drives a two-step email verification over HTTP. sendEmail asks the server to send a code to an
 * address, and sendCode submits the address with that code and resolves with the returned token.
 * Both methods build their endpoint by appending a path segment to the prefix given to
 * setPrefixUrl, and until that has been called they return an already-rejected promise with
 * ErrorType.OTHER. Each request is a JSON POST queued on the shared networking object. Its
 * completion listener maps transport failures and HTTP status codes to an EntitlementsException
 * carrying an ErrorType.
 */
package fi.selbenix.booksappui.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.nio.charset.Charset
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class EmailVerifyNetworkGateway(private val appdataNetworking: IAppdataNetworking) {
    /**
     * Null until setPrefixUrl is called; both request methods depend on it.
     */
    private var emailVerifyPrefixUrl: URL? = null

    private fun getSendUrl(): URL? {
        val prefixUrl = emailVerifyPrefixUrl ?: return null
        return emailVerifyUrl(prefixUrl, "send")
    }

    private fun getVerifyUrl(): URL? {
        val prefixUrl = emailVerifyPrefixUrl ?: return null
        return emailVerifyUrl(prefixUrl, "verify")
    }

    fun setPrefixUrl(url: URL) {
        emailVerifyPrefixUrl = url
    }

    fun sendEmail(email: String): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        // The return inside run leaves sendEmail at once, handing back the promise that was just
        // rejected.
        val url = getSendUrl() ?: run {
            deferred.reject(EntitlementsException(ErrorType.OTHER))
            return deferred.promise
        }

        val download = appdataNetworking.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        // The body is a JSON object with a single "email" field.
        download.bytesToUpload = emailRequestBody(email).toByteArray(Charset.forName("UTF-8"))
        download.uploadContentType = "application/json"
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (!success) {
                    deferred.reject(EntitlementsException(ErrorType.NETWORK))
                } else if (download.httpStatusCode / 100 == 2) {
                    deferred.resolve(Unit)
                } else if (download.httpStatusCode == 402) {
                    deferred.reject(EntitlementsException(ErrorType.NO_ACCOUNT_FOUND))
                } else if (download.httpStatusCode == 422) {
                    deferred.reject(EntitlementsException(ErrorType.INVALID_EMAIL))
                } else {
                    deferred.reject(EntitlementsException(ErrorType.OTHER))
                }
            }
        })

        // Nothing is sent until the download is queued; the promise settles later from the
        // listener.
        appdataNetworking.queueDownload(download)

        return deferred.promise
    }

    fun sendCode(email: String, code: String): Promise<String, Exception> {
        val deferred = deferred<String, Exception>()

        val url = getVerifyUrl() ?: run {
            deferred.reject(EntitlementsException(ErrorType.OTHER))
            return deferred.promise
        }

        val download = appdataNetworking.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.bytesToUpload = verifyRequestBody(email, code).toByteArray(Charset.forName("UTF-8"))
        download.uploadContentType = "application/json"
        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (!success) {
                    deferred.reject(EntitlementsException(ErrorType.NETWORK))
                } else if (download.httpStatusCode / 100 == 2) {
                    // A 2xx response without a usable token is reported as PARSE_ERROR rather than
                    // success.
                    val token = parseToken(download.responseAsUTF8String)
                    if (token != null) {
                        deferred.resolve(token)
                    } else {
                        deferred.reject(EntitlementsException(ErrorType.PARSE_ERROR))
                    }
                } else if (download.httpStatusCode == 402) {
                    deferred.reject(EntitlementsException(ErrorType.NO_ACCOUNT_FOUND))
                } else if (download.httpStatusCode / 100 == 4) {
                    deferred.reject(EntitlementsException(ErrorType.INVALID_CODE))
                } else {
                    deferred.reject(EntitlementsException(ErrorType.OTHER))
                }
            }
        })

        appdataNetworking.queueDownload(download)

        return deferred.promise
    }

    /**
     * appendPath adds one encoded segment after the prefix path, so a prefix ending in /email
     * yields /email/send or /email/verify.
     */
    private fun emailVerifyUrl(prefixUrl: URL, path: String): URL {
        val uri = Uri.parse(prefixUrl.toString())
        val builtUri = uri.buildUpon().appendPath(path).build()
        return URL(builtUri.toString())
    }

    private fun emailRequestBody(email: String): String {
        val body = JSONObject()
        body.put("email", email)
        return body.toString()
    }

    private fun verifyRequestBody(email: String, code: String): String {
        val body = JSONObject()
        body.put("email", email)
        body.put("code", code)
        return body.toString()
    }

    /**
     * A null body gives null, and malformed JSON is logged and gives null; the caller turns both
     * into PARSE_ERROR.
     */
    private fun parseToken(jsonResponse: String?): String? {
        if (jsonResponse == null) return null
        return try {
            JSONObject(jsonResponse).optString("token").ifNotNullOrBlank()
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
