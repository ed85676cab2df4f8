/*
 * Supplies an authorization blob asynchronously as a nullable blob and a nullable error.
 */
package fi.selbenix.editions.internal.entitlements

interface AuthorizationBlobProvider {
    fun authorizationBlob(completion: (blob: String?, error: Exception?) -> Unit)
}
