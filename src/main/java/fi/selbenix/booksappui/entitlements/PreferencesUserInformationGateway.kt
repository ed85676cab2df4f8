/*
 * Stores the signed-in user's email, username, token and raw entitlements response in a private
 * SharedPreferences file and republishes them to observers. Reads of email, username, token and
 * isLoggedIn go straight to preferences. tokenData and the response subject are in-memory copies
 * that setUserInformation and clear refresh after each write. Both writers compare the login state
 * before and after the write, and emit on loginStateDidChange only when it flipped.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

public class PreferencesUserInformationGateway(context: Context) :
    UserInformationGateway,
    LoginStateProvider,
    AlpoUserInformation {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_TOKEN_GATEWAY_PREFS, Context.MODE_PRIVATE)

    /**
     * BehaviorSubject replays the latest value to each new subscriber, and the init block seeds it
     * from the stored JSON, so it holds a value from construction on.
     */
    private val alpoResponseSubject: BehaviorSubject<Optional<AlpoEntitlementsResponse>> = BehaviorSubject.create()
    override val response: CurrentValueObservable<Optional<AlpoEntitlementsResponse>> = CurrentValueObservable(alpoResponseSubject)

    override val token: String?
        get() = preferences.getString(KEY_ALPO_TOKEN, null)

    /**
     * Computed once at construction from the stored token, which works only because preferences is
     * declared above. After that, the two writers keep it in step.
     */
    override var tokenData: AlkoJwtData? = JwtProcessor.parseJwtData(token)
        private set

    init {
        val response = AlpoEntitlementsResponseParser.parseTokenFromResponse(preferences.getString(KEY_RESPONSE_JSON, null))
        alpoResponseSubject.onNext(Optional(response))
    }

    override fun setUserInformation(
        email: String,
        username: String?,
        response: AlpoEntitlementsResponse,
    ) {
        val previousLoginState = isLoggedIn
        preferences.edit().run {
            putString(KEY_EMAIL, email)
            // A null username leaves any previously stored username in place.
            if (username != null) {
                putString(KEY_USERNAME, username)
            }
            putString(KEY_ALPO_TOKEN, response.jwt)
            putString(KEY_RESPONSE_JSON, response.json)
            apply()
        }
        tokenData = JwtProcessor.parseJwtData(response.jwt)
        alpoResponseSubject.onNext(Optional(response))
        // apply() updates the in-memory preferences at once, so isLoggedIn already sees the new
        // values. For example, if the user was logged out and email and token are now stored, the
        // state flips and exactly one event fires.
        if (previousLoginState != isLoggedIn) {
            notifyLoginStateDidChange()
        }
    }

    override val email: String?
        get() = preferences.getString(KEY_EMAIL, null)

    override val username: String?
        get() = preferences.getString(KEY_USERNAME, null)

    override fun clear() {
        val previousLoginState = isLoggedIn
        preferences.edit()
            .clear()
            .apply()
        tokenData = null
        alpoResponseSubject.onNext(Optional(null))
        if (previousLoginState != isLoggedIn) {
            notifyLoginStateDidChange()
        }
    }

    /** LoginStateProvider implementation */

    override val isLoggedIn: Boolean
        get() = email != null && token != null

    private val loginStateDidChangePublisher: PublishSubject<Unit> = PublishSubject.create()
    override val loginStateDidChange: Observable<Unit> = loginStateDidChangePublisher

    private fun notifyLoginStateDidChange() {
        loginStateDidChangePublisher.onNext(Unit)
    }
}

private const val PREFS_TOKEN_GATEWAY_PREFS = "prefs_token_gateway_prefs"

private const val KEY_EMAIL = "suomalainen_email"

private const val KEY_USERNAME = "username"

private const val KEY_ALPO_TOKEN = "alpo_token"

private const val KEY_RESPONSE_JSON = "response_json"
