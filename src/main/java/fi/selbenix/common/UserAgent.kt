package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.interfaces.IUserAgent

/** The User-Agent the app sends: "<package>/<version> (Android <release>; <model>)". */
enum class UserAgent : IUserAgent {
    INSTANCE;

    companion object {
        @Volatile
        private var cached: String? = null

        /** Null if the app's own package info cannot be read. */
        @JvmStatic
        fun getUserAgent(context: Context): String? {
            cached?.let { return it }
            val packageInfo = tryCatch { context.packageManager.getPackageInfo(context.packageName, 0) } ?: return null
            return "${context.packageName}/${packageInfo.versionName ?: "0"} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
                .also { cached = it }
        }
    }
}
