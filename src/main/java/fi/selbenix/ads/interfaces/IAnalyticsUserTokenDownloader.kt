package fi.selbenix.ads.interfaces

interface IAnalyticsUserTokenDownloader {
    /**
     * Gets the analytics user token, or null when there is none.
     */
    interface TokenListener {
        fun onToken(token: String?)
    }
}
