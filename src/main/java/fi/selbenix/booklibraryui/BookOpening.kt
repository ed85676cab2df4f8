package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.Book

/**
 * Lets the host app decide whether a book opens, and tells it when one did.
 */
interface BookOpening {
    fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit)
    fun onDidOpenBook(book: Book, bookType: BookType)
}

/**
 * Used when the host app has none: the policy passes unchanged.
 */
class BookOpeningImpl : BookOpening {
    override fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit) {
        callback(currentPolicy)
    }

    override fun onDidOpenBook(book: Book, bookType: BookType) {}
}

/**
 * ALLOW or DENY; a denial may carry its reason. Policies compare equal by allow/deny alone.
 */
class BookOpeningPolicy private constructor(
    private val isAllowed: Boolean,
    val denialReason: DenialReason?,
) {
    enum class DenialReason {
        NO_ACCESS,
        NO_ENTITLEMENTS,
        NETWORK_ERROR,
    }

    override fun equals(other: Any?): Boolean = other is BookOpeningPolicy && other.isAllowed == isAllowed

    override fun hashCode(): Int = isAllowed.hashCode()

    override fun toString(): String = if (isAllowed) "ALLOW" else "DENY($denialReason)"

    companion object {
        val ALLOW = BookOpeningPolicy(true, null)
        val DENY = BookOpeningPolicy(false, null)

        fun deny(reason: DenialReason): BookOpeningPolicy = BookOpeningPolicy(false, reason)
    }
}

enum class BookType {
    EPUB,
    AUDIOBOOK,
    EDITION,
}
