/*
 * Sends exceptions, messages and breadcrumbs to Sentry, and tags events with launch mode and
 * foreground state. It implements ErrorReporting, so shared code can report errors without
 * depending on Sentry. init should run first, because until then the Sentry calls have no
 * configured client.
 */
package fi.selbenix.booksappui

import android.content.Context
import android.os.Bundle

import fi.selbenix.common.utils.ErrorReporting

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

/**
 * Simple error report sender and configurator
 */

object CrashReportingUtils : ErrorReporting {

    fun init(context: Context) {
        // Auto session tracking lets Sentry record app sessions in addition to the errors sent
        // below.
        SentryAndroid.init(context) { options ->
            options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
            options.isEnableAutoSessionTracking = true
        }
    }

    fun setLaunchMode(savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated from saved state, so its events
        // are tagged "restored".
        val launchMode = if (savedInstanceState != null) "restored" else "normal"
        Sentry.setTag("launch mode", launchMode)
    }

    fun setForeground(isForegrounded: Boolean) {
        val tagValue = if (isForegrounded) {
            "foreground"
        } else {
            "background"
        }
        Sentry.setTag("app state", tagValue)
    }

    /**
     * Extras are set on the global scope, so they attach to every later event.
     */
    fun setExtra(key: String, value: String) {
        Sentry.setExtra(key, value)
    }

    override fun sendErrorReport(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    override fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?) {
        // withScope confines the context to this one event and leaves the global scope unchanged.
        Sentry.withScope {
            // Context is added only when both title and value are given; otherwise the event is
            // sent without it.
            if (contextTitle != null && context != null) {
                it.setContexts(contextTitle, context)
            }
            Sentry.captureException(throwable)
        }
    }

    override fun sendErrorReport(message: String) {
        Sentry.captureMessage(message)
    }

    override fun sendErrorReport(message: String, contextTitle: String?, context: Any?) {
        Sentry.withScope {
            if (contextTitle != null && context != null) {
                it.setContexts(contextTitle, context)
            }
            Sentry.captureMessage(message)
        }
    }

    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }
}
