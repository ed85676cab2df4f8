package fi.selbenix.booklibraryui

/**
 * Opens an article of the host app, e.g. a book review.
 */
interface ArticleOpener {
    fun openArticle(id: String)
}
