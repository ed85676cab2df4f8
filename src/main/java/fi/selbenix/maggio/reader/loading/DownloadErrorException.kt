package fi.selbenix.maggio.reader.loading

/**
 * A download that failed on the way (network or server), not because of its data: the part that
 * was already downloaded is kept, and the download can be continued later.
 */
class DownloadErrorException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)
