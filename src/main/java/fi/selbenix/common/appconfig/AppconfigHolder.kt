/*
 * Keeps one process-wide app configuration, both as raw JSON and as a parsed Appconfig, and stores
 * the JSON in SharedPreferences. configure must run first: it loads and parses the stored JSON,
 * and setAppConfig returns false until configure has run. Each parsed config is pushed to a
 * BehaviorSubject, so subscribers to appconfigListener get the latest value at once; a null config
 * is never emitted.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.utils.AndroidVersionUtils
import io.reactivex.subjects.BehaviorSubject

object AppconfigHolder {
    var appconfig: Appconfig? = null
        private set
    /**
     * Gives Java callers an accessor named appconfig().
     */
    @JvmName("appconfig") fun getAppconfig(): Appconfig? = appconfig
    var appconfigJsonString: String? = null
        private set
    private var preferences: SharedPreferences? = null
    private val gson: Gson = GsonProvider.defaultGson
    private val appconfigListenerSubject: BehaviorSubject<Appconfig> = BehaviorSubject.create()
    val appconfigListener: CurrentValueObservable<Appconfig> = CurrentValueObservable(appconfigListenerSubject)

    private fun parseAppconfig(appconfigJson: String?): Appconfig? {
        return try {
            // A null string makes Gson return null, which covers the case where nothing was
            // stored. Any exception from Gson or a type adapter is logged and also yields null.
            gson.fromJson(appconfigJson, Appconfig::class.java)
        } catch (exception: Exception) {
            Log.error(exception)
            null
        }
    }

    fun configure(context: Context) {
        // Later calls are ignored, so the stored config is read only once per process.
        if (preferences != null) {
            Log.warn { "Class already configured." }
            return
        }
        preferences = AndroidVersionUtils.legacyPreferences(context)
        appconfigJsonString = preferences?.getString(APPCONFIG_KEY, null)
        // If the stored JSON no longer parses, appconfig stays null while appconfigJsonString
        // still holds the raw text.
        appconfig = parseAppconfig(appconfigJsonString)
        updateSubject(appconfig)
    }

    fun setAppConfig(json: String): Boolean {
        val prefs = preferences
        if (prefs == null) {
            Log.warn { "Class not configured." }
            return false
        }
        val appConfigHolder = parseAppconfig(json)
        if (appConfigHolder == null) {
            return false
        }
        // The JSON is persisted only after it parses, so an unparseable download never replaces
        // the stored config.
        prefs.edit().putString(APPCONFIG_KEY, json).apply()
        appconfigJsonString = json
        appconfig = appConfigHolder
        updateSubject(appConfigHolder)
        return true
    }

    private fun updateSubject(appconfig: Appconfig?) {
        if (appconfig != null) {
            appconfigListenerSubject.onNext(appconfig)
        }
    }

    private const val APPCONFIG_KEY = "almatalentkirjatappconfig"
}
