/*
 * Tells whether recommendations came from the network or from disk.
 */
package fi.selbenix.booklibraryui

enum class RecommendationsSource {
    NETWORK,
    DISK,
}
