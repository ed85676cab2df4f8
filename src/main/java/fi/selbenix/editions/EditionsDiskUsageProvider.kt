package fi.selbenix.editions

interface EditionsDiskUsageProvider {
    /**
     * Bytes used by downloaded editions. The completion runs on the main thread.
     */
    fun diskUsage(completion: (bytes: Long) -> Unit)
}
