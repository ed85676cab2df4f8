package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {
    /**
     * True when the launcher starts the main activity again on top of a task that already has it,
     * so the new copy should just finish and let the existing one show.
     */
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean {
        val intent = activity.intent ?: return false
        return !activity.isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            Intent.ACTION_MAIN == intent.action
    }
}
