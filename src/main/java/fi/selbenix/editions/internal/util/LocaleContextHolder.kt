package fi.selbenix.editions.internal.util

import android.content.Context
import java.util.Locale

/**
 * Must be configured before IssueDownloader is first used, because it reads the context then.
 */
object LocaleContextHolder {
    private var localeContext: LocaleContext? = null

    fun configure(context: Context, locale: Locale) {
        localeContext = LocaleContext(context, locale)
    }

    fun getLocaleContext(): LocaleContext = checkNotNull(localeContext) { "LocaleContextHolder is not configured" }
}
