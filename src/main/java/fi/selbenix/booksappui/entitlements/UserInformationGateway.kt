package fi.selbenix.booksappui.entitlements

/**
 * The signed-in user's email, and sign-out.
 */
interface UserInformationGateway {
    val email: String?

    fun clear()
}
