package fi.selbenix.booklibraryui.entitlements

/**
 * Why a book could not be downloaded or opened.
 */
sealed class FailureReason {
    object NoAccess : FailureReason()
    object NoEntitlements : FailureReason()
    object Network : FailureReason()
    object BookDownloadFailed : FailureReason()
    object NotFound : FailureReason()
    object Other : FailureReason()
    class MissingMetadata(val message: String) : FailureReason()
}
