/*
 * Builds one configuration context from a copy of the given context's configuration with its
 * locale replaced, and reads every string through it with the format arguments applied.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Resolves strings in one fixed locale, whatever the device's.
 */
class LocaleContext(context: Context, locale: Locale) {
    private val localizedContext: Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale) })

    fun getString(resId: Int, vararg args: Any): String = localizedContext.getString(resId, *args)
}
