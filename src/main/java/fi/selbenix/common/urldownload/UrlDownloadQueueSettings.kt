package fi.selbenix.common.urldownload

/**
 * Settings of every download queue. An enum singleton, as it is also set by reflection.
 */
enum class UrlDownloadQueueSettings {
    INSTANCE;

    companion object {
        @JvmStatic
        var isErrorReportingDisabled: Boolean = false
    }
}
