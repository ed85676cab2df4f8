/*
 * Asks Play's review API for a review prompt and launches the in-app review flow if the request
 * succeeds. A failure is only logged at debug level.
 */
package fi.selbenix.booksappui

import android.app.Activity

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import fi.selbenix.common.Log

fun requestReviewPrompt(activity: Activity) {
    val reviewManager = ReviewManagerFactory.create(activity)
    val requestReviewFlow = reviewManager.requestReviewFlow()
    // The request runs asynchronously, and this listener fires once it finishes, whether or not it
    // succeeded.
    requestReviewFlow.addOnCompleteListener { requestTask ->
        if (requestTask.isSuccessful) {
            val reviewInfo = requestTask.result
            launchReviewFlow(reviewManager, activity, reviewInfo)
        } else {
            Log.debug("Could not show review prompt")
            requestTask.exception?.let {
                Log.debug(it)
            }
        }
    }
}

private fun launchReviewFlow(reviewManager: ReviewManager, activity: Activity, reviewInfo: ReviewInfo) {
    val task = reviewManager.launchReviewFlow(activity, reviewInfo)
    // Only completion is logged; the task's result is not inspected.
    task.addOnCompleteListener {
        Log.debug("Review flow completed")
    }
}
