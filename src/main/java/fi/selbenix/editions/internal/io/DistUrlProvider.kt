package fi.selbenix.editions.internal.io

import java.net.URL

/**
 * URLs of the distribution service named by the appconfig's "server_name": a full http(s) URL is
 * used as the base as it is, a bare name is put into ENDPOINT_TEMPLATE.
 */
internal object DistUrlProvider {
    const val ENDPOINT_TEMPLATE = "https://%s/"
    const val VERSION_PREFIX = "v1/"

    private var serverName: String? = null

    fun configure(serverName: String) {
        this.serverName = serverName
    }

    fun getAuthorizationUrl(): URL = url("authenticate/")

    fun getDownloadInfoUrl(): URL = url("${VERSION_PREFIX}download_info")

    private fun url(path: String): URL {
        val base = formatEndpoint(checkNotNull(serverName) { "DistUrlProvider is not configured" }, ENDPOINT_TEMPLATE)
        return URL(if (base.endsWith("/")) base + path else "$base/$path")
    }
}
