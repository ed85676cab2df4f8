/*
 * An exception carrying an entitlements ErrorType, which its message also names.
 */
package fi.selbenix.booksappui.entitlements

class EntitlementsException(val errorType: ErrorType) : Exception("Entitlements error: $errorType")
