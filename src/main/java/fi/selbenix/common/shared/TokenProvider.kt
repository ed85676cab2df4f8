package fi.selbenix.common.shared

import java.util.UUID

/** Hands out the user's access token for requests that need one. */
interface TokenProvider {
    val hasToken: Boolean

    /** Asks for a token because of [reason] while doing [trigger]; [completion] gets null if there is none. */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    sealed class RequestReason {
        /** No token is at hand yet, e.g. before a download of the item [uuid]. */
        class NoToken(val uuid: UUID? = null) : RequestReason()

        /** The server refused the token given. */
        object NoAccess : RequestReason()

        /** The server says the token carries no entitlement for the item. */
        class NoEntitlements : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        PLAYLISTS,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        USER_RATINGS_GET,
        USER_RATINGS_POST
    }
}
