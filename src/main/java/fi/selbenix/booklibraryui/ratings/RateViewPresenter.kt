/*
 * Shows a dialog where a logged-in user picks a star rating for the book identified by guid and
 * posts it through RatingsProvider. present builds and shows the dialog, then swaps in a click
 * handler that calls sendRating. checkIfRatingCanBeSent keeps the send button enabled only while
 * the rating reaches the configured minimum. The dialog field is shared by all three methods and
 * is set by present before the other two touch its buttons.
 */
package fi.selbenix.booklibraryui.ratings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Toast
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.common.Guid
import fi.selbenix.common.shared.TokenProvider
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class RateViewPresenter(
    private val ratingsProvider: RatingsProvider,
    private val guid: Guid,
    private val bookEventLogger: BookEventLogger?,
    private val tokenProvider: TokenProvider
) {

    /**
     * Holds the dialog currently shown. It is null before present and after a successful send, and
     * then the button updates below do nothing.
     */
    private var dialog: AlertDialog? = null

    fun present(activity: Activity?, userRating: Int?) {
        if (activity == null) return
        // Without a token no dialog is built, and the user only gets a short toast.
        if (!tokenProvider.hasToken) {
            Toast.makeText(
                activity,
                R.string.booklibraryui_detail_rate_not_logged_in,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.custom)
        val context = activity as Context
        val view = LayoutInflater.from(context).inflate(
            R.layout.booklibraryui_rate_book,
            root
        )
        // A null userRating leaves the rating bar at the layout's default value.
        userRating?.let {
            view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating).rating =
                it.toFloat()
        }
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.setPositiveButton(view.resources.getString(
            R.string.booklibraryui_detail_rate_book_send
        ), { _, _ ->
        })
        builder.setNegativeButton(
            view.resources.getString(R.string.booklibraryui_delete_books_alert_cancel),
            { _, _ ->
            })
        dialog = builder.show()
        // Replace the default listener so the dialog stays open while the rating is sent
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            setOnClickListener {
                sendRating(view)
            }
        }
        // This runs after show because the dialog's buttons exist only once it is shown. It sets
        // the initial enabled state for a pre-filled userRating.
        checkIfRatingCanBeSent(view)
        view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating)
            .setOnRatingBarChangeListener { _, _, _ ->
                checkIfRatingCanBeSent(view)
            }
    }

    private fun sendRating(view: View) {
        view.findViewById<ProgressBar>(R.id.booklibraryuiRateBookSpinner).visibility =
            View.VISIBLE
        view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating).isEnabled = false
        // The visible spinner, the disabled bar and the disabled send button block a second post
        // while one is in flight; failUi restores them.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        // Fractions are dropped, so 3.5 stars are sent as 3.
        val starValue = view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating)
            .rating.toInt()
        // alwaysUi hides the spinner on both outcomes. Only success closes the dialog; failure
        // keeps it open so the user can try again.
        ratingsProvider.postRating(guid, starValue).alwaysUi {
            view.findViewById<ProgressBar>(R.id.booklibraryuiRateBookSpinner).visibility =
                View.INVISIBLE
        }.successUi {
            bookEventLogger?.logEvent(
                eventName = "Did review book",
                guid = guid,
                attributes = mapOf("BookReview" to starValue.toString())
            )
            dialog?.dismiss()
            dialog = null
        }.failUi {
            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
            view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating).isEnabled = true
            Toast.makeText(
                view.context, R.string.booklibraryui_detail_rate_book_failed, Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun checkIfRatingCanBeSent(view: View) {
        val minRate =
            view.resources.getInteger(R.integer.booklibraryui_book_rating_minimum)
        // The bar's float rating is compared with the integer resource. With a minimum of 1, a
        // rating of 0.5 disables sending and 1.0 enables it.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
            view.findViewById<RatingBar>(R.id.booklibraryuiRateBookRating).rating >= minRate
    }
}
