/*
 * Runs a login screen that moves through three panes in one container: the user enters an email, a
 * code is submitted and its resulting token verified, and, when the response lists subaccounts, a
 * profile is picked and its token verified. setViewVisible shows one pane at a time and records
 * the step, which onBackPressed reads. emailUsedForInitialRequest links the steps: it is set only
 * after the email request succeeds, code submission and codes from intents require it, and several
 * error types clear it. A successful verification saves user information and dismisses the
 * activity, as does an existing token at construction.
 */
package fi.selbenix.booksappui.login

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.view.children
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.BooksAppActivity
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsResponse
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.EntitlementsException
import fi.selbenix.booksappui.entitlements.ErrorType
import fi.selbenix.booksappui.entitlements.ProfileSelectionPresenter
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Controller class for the Login screen.
 *
 * This class handles all interaction with the view, and passes the user through the email -> enter code -> select profile (when using alpo) cycle.
 */

internal class LoginActivityController (
    private val activity: Activity,
    private val networkGateway: EmailVerifyNetworkGateway,
    private val entitlementsProvider: AlpoEntitlementsProvider,
    private val alpoUserInformation: AlpoUserInformation,
    private val bookLibraryController: BookLibraryController,
    intent: Intent?,
) {

    /**
     * Container holding all three panes and the progress bar; every view lookup in this class
     * starts from it.
     */
    private val contentView = activity.findViewById<FrameLayout>(R.id.loginViewContainer)
    /**
     * Kept in step with the visible pane by setViewVisible, which is the only place it is written.
     */
    private var currentViewStep = LoginViewStep.EMAIL
    /**
     * Set only when sendEmail succeeds, so a non-null value means a code was requested for this
     * address. It is reused for sendCode and saved user information, and handleError resets it to
     * null for most EntitlementsException types.
     */
    private var emailUsedForInitialRequest: String? = null
    /**
     * Both watchers are held in fields so dismiss() can remove the same instances that init added.
     */
    private val emailFieldListener: TextWatcher
    private val codeFieldListener: TextWatcher
    private val profileSelectionPresenter = ProfileSelectionPresenter()

    /**
     * Declared in the order the user passes through the screen, though handleError and the back
     * button can jump back to EMAIL.
     */
    private enum class LoginViewStep {
        EMAIL, CONFIRM, PROFILE_SELECTION
    }

    init {
        setViewVisible(LoginViewStep.EMAIL)

        // Shared by the button and the keyboard action, so both submit the same trimmed text.
        val emailAction: () -> Unit = {
            val emailAddress = contentView
                .findViewById<View>(R.id.login_view_email)
                .findViewById<EditText>(R.id.login_view_email_field)
                .text.toString()
            onEmailButtonClicked(emailAddress.trim())
        }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.email_button)
            .setOnClickListener { emailAction() }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .setOnEditorActionListener { _, _, _ ->
                emailAction()
                // Returning true reports the editor action as handled.
                true
            }
        // Re-runs validation on every keystroke, so the email button is enabled only while the
        // text passes checkEmailFieldContents.
        emailFieldListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkEmailFieldContents()
            }

            override fun afterTextChanged(s: Editable) {}
        }
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .addTextChangedListener(emailFieldListener)

        // Mirrors emailAction for the code pane: the field text is trimmed before submission.
        val codeAction: () -> Unit = {
            val code = contentView
                .findViewById<View>(R.id.login_view_confirm)
                .findViewById<EditText>(R.id.login_view_confirm_code_field)
                .text.toString()
            onCodeButtonClicked(code.trim())
        }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<Button>(R.id.code_button)
            .setOnClickListener { codeAction() }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .setOnEditorActionListener { _, _, _ ->
                codeAction()
                true
            }

        codeFieldListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkCodeFieldContents()
            }

            override fun afterTextChanged(s: Editable) {}
        }

        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .addTextChangedListener(codeFieldListener)

        // Going back keeps emailUsedForInitialRequest, so a code arriving later by intent is still
        // accepted.
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener { setViewVisible(LoginViewStep.EMAIL) }

        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.login_view_dismiss)
            .setOnClickListener {
                // If the logger's value is null, the skip is not logged but the screen is still
                // dismissed.
                bookLibraryController.eventLogger.get {
                    it.value?.onEvent(Event.create("Login: tapped skip button"))
                }
                dismiss()
            }

        // Set both buttons disabled until user has typed in email address or code manually
        checkEmailFieldContents()
        checkCodeFieldContents()

        // During construction emailUsedForInitialRequest is still null, so this call returns
        // before reading the intent.
        handleIntent(intent)
        // dismiss() removes both text watchers, so this check must run after they are assigned
        // above.
        if (entitlementsProvider.token != null) {
            Log.debug { "User is already logged in, dismissing view." }
            dismiss()
        }
    }

    /**
     * Only the CONFIRM step reacts here; in EMAIL or PROFILE_SELECTION this method does nothing.
     */
    fun onBackPressed() {
        if (currentViewStep == LoginViewStep.CONFIRM) {
            setViewVisible(LoginViewStep.EMAIL)
        }
    }

    /**
     * Accepts a code delivered by intent only after an email request has succeeded. It then shows
     * the confirm pane, fills the field and submits the untrimmed code directly, without the
     * six-character button check.
     */
    fun handleIntent(intent: Intent?) {
        if (emailUsedForInitialRequest == null) {
            return
        }
        val code = LoginCodeIntentProcessor.code(intent) ?: return
        setViewVisible(LoginViewStep.CONFIRM)
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .setText(code)
        onCodeButtonClicked(code)
    }

    /**
     * Disables both the button and the field so the address cannot be edited or resubmitted while
     * the request runs.
     */
    private fun setEmailBusy(busy: Boolean) {
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<Button>(R.id.email_button).isEnabled = !busy
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field).isEnabled = !busy
        setProgressBarVisibility(busy)
    }

    private fun setCodeBusy(busy: Boolean) {
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<Button>(R.id.code_button).isEnabled = !busy
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field).isEnabled = !busy
        setProgressBarVisibility(busy)
    }

    /**
     * Disables every child of the account container, which blocks picking a second profile while
     * one token is being verified.
     */
    private fun setProfileSelectionBusy(busy: Boolean) {
        val container: LinearLayout = contentView
            .findViewById<View>(R.id.login_view_profile_selection)
            .findViewById(R.id.profile_selection_account_container)
        for (child in container.children) {
            child.isEnabled = !busy
        }
        setProgressBarVisibility(busy)
    }

    /**
     * INVISIBLE hides the bar but keeps its layout space, unlike GONE.
     */
    private fun setProgressBarVisibility(visible: Boolean) {
        if (visible) {
            contentView.findViewById<FrameLayout>(R.id.login_view_progress_bar).visibility = View.VISIBLE
        } else {
            contentView.findViewById<FrameLayout>(R.id.login_view_progress_bar).visibility = View.INVISIBLE
        }
    }

    /**
     * Clearing the field on success fires the email watcher, which disables the email button
     * again. The pane changes only after the request succeeds; failures go to handleError and
     * leave the email pane shown.
     */
    private fun onEmailButtonClicked(email: String) {
        setEmailBusy(true)

        networkGateway.sendEmail(email)
            .alwaysUi {
                setEmailBusy(false)
            }.successUi { _: Unit ->
                emailUsedForInitialRequest = email
                // Send email sent screen will show if ok response is received.
                // Do not move to next screen before network call is ok.
                contentView
                    .findViewById<View>(R.id.login_view_email)
                    .findViewById<EditText>(R.id.login_view_email_field)
                    .setText(null)
                setViewVisible(LoginViewStep.CONFIRM)
            }.failUi(::handleError)
    }

    /**
     * Returns silently when no email request has succeeded yet. bind runs verifyToken only after
     * sendCode resolves, and a failure from either reaches handleError.
     */
    private fun onCodeButtonClicked(code: String) {
        val email = emailUsedForInitialRequest ?: return
        setCodeBusy(true)

        entitlementsProvider.let { provider ->
            networkGateway.sendCode(email, code).bind { provider.verifyToken(it) }
        }.alwaysUi {
            setCodeBusy(false)
        }.successUi { response: AlpoEntitlementsResponse ->
            if (response.subaccounts.isNullOrEmpty()) {
                saveUserInformationAndDismiss(email = email, username = null, response = response)
            } else {
                showProfileSelectionView(email, response.subaccounts)
            }
        }.failUi(::handleError)
    }

    /**
     * Shows the profile pane and, for each subaccount emitted by the presenter, verifies that
     * subaccount's own token rather than the one from the code step.
     */
    private fun showProfileSelectionView(
        email: String,
        subaccounts: List<AlpoEntitlementsResponse.Subaccount>
    ) {
        setViewVisible(LoginViewStep.PROFILE_SELECTION)
        profileSelectionPresenter.present(
            contentView.findViewById(R.id.login_view_profile_selection),
            subaccounts
        ).subscribe { subaccount ->
            setProfileSelectionBusy(true)

            entitlementsProvider
                .verifyToken(subaccount.token)
                .successUi {
                    saveUserInformationAndDismiss(
                        email = email,
                        username = subaccount.nickname,
                        response = it
                    )
                }.alwaysUi {
                    setProfileSelectionBusy(false)
                }.failUi(::handleError)
        }
    }

    /**
     * Logs the event, stores email, optional username and response, then leaves the screen, in
     * that order.
     */
    private fun saveUserInformationAndDismiss(
        email: String,
        username: String?,
        response: AlpoEntitlementsResponse
    ) {
        sendSignInSuccessfulEvent()
        alpoUserInformation.setUserInformation(
            email = email,
            username = username,
            response = response
        )
        dismiss()
    }

    private fun sendSignInSuccessfulEvent() {
        // The event is sent only when the logger's value is non-null.
        bookLibraryController.eventLogger.get {
            it.value?.onEvent(Event.create("Sign in successful"))
        }
    }

    /**
     * Notifies LoginViewPresenter, then detaches both watchers before the activity finishes.
     */
    private fun dismiss() {
        LoginViewPresenter.loginViewDismissed(activity)
        contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .removeTextChangedListener(emailFieldListener)
        contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .removeTextChangedListener(codeFieldListener)

        // When this activity is the root of its task, the main activity is started first so the
        // task still has a screen after finish().
        if (activity.isTaskRoot) {
            val intent = Intent(activity, BooksAppActivity::class.java)
            activity.startActivity(intent)
        }
        activity.finish()
    }

    /**
     * Exactly one pane is VISIBLE and the other two are GONE for every step.
     */
    private fun setViewVisible(step: LoginViewStep) {
        when (step) {
            LoginViewStep.EMAIL -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.GONE
            }
            LoginViewStep.CONFIRM -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.VISIBLE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.GONE
            }
            LoginViewStep.PROFILE_SELECTION -> {
                contentView.findViewById<View>(R.id.login_view_email).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_confirm).visibility = View.GONE
                contentView.findViewById<View>(R.id.login_view_profile_selection).visibility = View.VISIBLE
            }
        }
        currentViewStep = step
    }

    private fun checkEmailFieldContents() {
        val text = contentView
            .findViewById<View>(R.id.login_view_email)
            .findViewById<EditText>(R.id.login_view_email_field)
            .text
        val atCount = text.filter { it == '@' }.length
        contentView.findViewById<View>(R.id.login_view_email).findViewById<Button>(R.id.email_button).isEnabled =
            atCount == 1 && text.length >= 3
    }

    /**
     * The button is enabled only at exactly six characters, counted before trimming: "12345"
     * disables it and "123456" enables it.
     */
    private fun checkCodeFieldContents() {
        val text = contentView
            .findViewById<View>(R.id.login_view_confirm)
            .findViewById<EditText>(R.id.login_view_confirm_code_field)
            .text ?: ""
        contentView.findViewById<View>(R.id.login_view_confirm).findViewById<Button>(R.id.code_button).isEnabled = text.length == 6
    }

    /**
     * Maps each EntitlementsException error type to a message string, uses a generic unknown-error
     * message for any other exception, logs the exception and shows a long toast.
     */
    private fun handleError(exception: Exception) {
        val isEntitlementsException = exception is EntitlementsException
        var errorMessage = if (exception is EntitlementsException) {
            when (exception.errorType) {
                ErrorType.NETWORK -> activity.getString(R.string.loginErrorNetwork)
                ErrorType.ENTITLEMENTS -> activity.getString(R.string.loginErrorEntitlements)
                ErrorType.NO_TOKEN -> activity.getString(R.string.loginErrorNoToken)
                ErrorType.PARSE_ERROR -> activity.getString(R.string.loginErrorParseError)
                ErrorType.OTHER, ErrorType.CANCELED -> activity.getString(R.string.loginErrorOther)
                ErrorType.INVALID_EMAIL -> activity.getString(R.string.loginErrorInvalidEmail)
                ErrorType.INVALID_CODE -> activity.getString(R.string.loginErrorInvalidCode)
                ErrorType.NO_ACCOUNT_FOUND -> activity.getString(R.string.loginErrorNoAccount)
            }
        } else {
            activity.getString(R.string.loginErrorUnknown)
        }
        Log.warn(exception)
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()

        // NETWORK, INVALID_EMAIL and INVALID_CODE keep the current pane so the user can retry.
        // Every other EntitlementsException type forgets the email and returns to the email pane.
        // Non-EntitlementsException failures leave the state unchanged.
        @Suppress("UNNECESSARY_SAFE_CALL")
        val clearEmailFieldAndMoveToFirstScreen = isEntitlementsException && when ((exception as? EntitlementsException)?.errorType) {
            ErrorType.NETWORK,
            ErrorType.INVALID_EMAIL,
            ErrorType.INVALID_CODE -> false
            else -> true
        }
        if (clearEmailFieldAndMoveToFirstScreen) {
            emailUsedForInitialRequest = null
            setViewVisible(LoginViewStep.EMAIL)
        }
    }
}
