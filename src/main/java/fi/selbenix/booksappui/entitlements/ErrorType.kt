/*
 * Failure categories used in EntitlementsException across entitlement and email-verification
 * flows.
 */
package fi.selbenix.booksappui.entitlements

enum class ErrorType {
    NETWORK,
    ENTITLEMENTS,
    NO_TOKEN,
    PARSE_ERROR,
    OTHER,
    INVALID_EMAIL,
    INVALID_CODE,
    CANCELED,
    NO_ACCOUNT_FOUND
}
