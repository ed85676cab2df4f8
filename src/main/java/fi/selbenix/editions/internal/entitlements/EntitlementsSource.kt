package fi.selbenix.editions.internal.entitlements

/**
 * Where an IssueAccessInformationProvider's access information comes from.
 */
enum class EntitlementsSource {
    LOGIN,
    IN_APP_PURCHASE,
}
