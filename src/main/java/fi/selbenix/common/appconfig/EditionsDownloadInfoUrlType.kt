package fi.selbenix.common.appconfig

/** Which service the download info of an issue is asked from. */
enum class EditionsDownloadInfoUrlType {
    DIST, EDITIONS
}
