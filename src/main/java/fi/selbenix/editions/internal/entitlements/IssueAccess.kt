/*
 * A three-valued access answer: UNKNOWN next to a definite yes or no.
 */
package fi.selbenix.editions.internal.entitlements

enum class IssueAccess {
    UNKNOWN,
    HAS_ACCESS,
    NO_ACCESS,
}
