/*
 * Builds, on first use, the shared Gson used by AppconfigHolder, with this package's Date, Guid
 * and URL adapters plus those added by registerTypeAdapters.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import java.net.URL
import java.util.Date

object GsonProvider {
    val defaultGson: Gson by lazy {
        GsonBuilder().apply {
            registerTypeAdapter(Date::class.java, DateParser())
            registerTypeAdapter(Guid::class.java, GuidParser())
            registerTypeAdapter(URL::class.java, UrlParser())
            registerTypeAdapters(this)
        }.create()
    }

    /**
     * Java callers reach it as defaultGson().
     */
    @JvmName("defaultGson") fun getDefaultGson(): Gson = defaultGson
}
