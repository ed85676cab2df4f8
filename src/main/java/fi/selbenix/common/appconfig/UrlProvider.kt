/*
 * Builds the HTTPS app configuration URL from the app id, version name, version code and device
 * type. configure must run before appconfigUrl is first read, because the lazy builder reads the
 * lateinit fields and throws if they are unset. Once built, the URL does not change, even if
 * configure runs again.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import java.net.URL

object UrlProvider {

    internal lateinit var appIdentifier: String
    internal lateinit var versionCode: String
    internal lateinit var clientVersion: String
    internal lateinit var deviceType: String

    val appconfigUrl: URL by lazy {
        val uri = Uri.Builder()
            .scheme("https")
            .authority("appdata.example")
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)
            .build()
            .toString()

        URL(uri)
    }

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        versionCode = packageInfo.versionCode.toString()
        // A missing versionName becomes an empty client_version parameter.
        clientVersion = packageInfo.versionName ?: ""
        deviceType = context.getString(R.string.richiecommon_device_type)
    }
}
