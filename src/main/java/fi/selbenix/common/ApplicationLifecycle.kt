/*
 * Keeps a count of started activities and a foreground flag, and calls the callbacks once per
 * transition. The constructor registers the listener, so activities already started before it is
 * built are never counted.
 */
package fi.selbenix.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tells when the app comes to the foreground and goes to the background, by counting started activities. */
class ApplicationLifecycle(application: Application, private val callbacks: Callbacks) {
    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    /**
     * Never goes below zero: a stop is only counted when the count is positive.
     */
    private var startedActivities = 0
    /**
     * Prevents repeat calls: with two activities started, the second start finds this true and
     * calls nothing.
     */
    private var inForeground = false

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                if (!inForeground) {
                    inForeground = true
                    callbacks.onAppToForeground()
                }
            }

            // On rotation, the stopping activity reports isChangingConfigurations, so a count of 0
            // does not send the app to the background. The restart then raises the count to 1
            // while inForeground is still true, so no foreground call is made either.
            override fun onActivityStopped(activity: Activity) {
                // A configuration change stops and restarts the activity without leaving the app.
                if (startedActivities > 0) startedActivities--
                if (startedActivities == 0 && inForeground && !activity.isChangingConfigurations) {
                    inForeground = false
                    callbacks.onAppToBackground()
                }
            }

            // The remaining lifecycle events do not affect the count.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
