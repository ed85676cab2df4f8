package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * A connect, read or call timeout of the download ran out.
 */
class TimeoutException : CronetException("Request timed out", null)
