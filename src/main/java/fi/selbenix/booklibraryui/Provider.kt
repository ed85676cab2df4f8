/*
 * Holds the shared dependencies of the book library UI in one process-wide object. The host calls
 * configure to supply its collaborators, and the lateinit ones must be set there before anything
 * reads them, or Kotlin throws UninitializedPropertyAccessException. The wrapper fields are
 * created empty along with the object and are read through their own API. For example,
 * RelatedItemsHelper reads relatedItemsProcessor.single. Every setter is private, so configure is
 * the only way to change the plain fields, and each call replaces all seven of them.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.LibraryEntryProvider
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

public object Provider {
    /**
     * Only configure can assign these lateinit fields. Reading one before configure has run throws
     * instead of returning null.
     */
    internal lateinit var tokenProvider: TokenProvider
        private set
    internal lateinit var analyticsLogger: AnalyticsLogger
        private set
    internal lateinit var bookLoadingController: BookLoadingController
        private set
    internal lateinit var articleOpener: ArticleOpener
        private set
    /**
     * These optional collaborators start as null, and null means the host supplied none. Since
     * configure assigns them on every call, a later call that omits one resets it to null.
     */
    internal var navigationDelegate: LibraryNavigationDelegate? = null
        private set
    internal var coverOverlayProvider: BookCoverOverlayProvider? = null
        private set
    internal var categoryListIconProvider: CategoryListIconProvider? = null
        private set

    /**
     * Each wrapper is a single instance created with the object, so every reader shares it. An
     * Optional payload may be empty. RelatedItemsHelper, for one, treats a null value inside it as
     * an error.
     */
    internal val bookPositions: ProviderSingleWrapper<BookPositions> = ProviderSingleWrapper()
    internal val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = ProviderSingleWrapper()
    internal val bookEventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = ProviderSingleWrapper()
    internal val readingListController: ProviderSingleWrapper<ReadingListController> = ProviderSingleWrapper()
    internal val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>> = ProviderSingleWrapper()
    internal val lastAccessedStore: ProviderSingleWrapper<LastAccessedStore> = ProviderSingleWrapper()
    internal val positionSyncService: ProviderSingleWrapper<Optional<PositionSyncService>> = ProviderSingleWrapper()
    internal val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> = ProviderSingleWrapper()
    internal val recommendationsFetch: ProviderSingleWrapper<Optional<CompositionRecommendationsFetch>> = ProviderSingleWrapper()
    internal val libraryFilterController: ProviderSingleWrapper<LibraryFilterController> = ProviderSingleWrapper()
    /**
     * This is the only entry held in a ProviderCurrentValueWrapper rather than a
     * ProviderSingleWrapper.
     */
    internal val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> = ProviderCurrentValueWrapper()
    internal val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> = ProviderSingleWrapper()
    internal val bookMetadataProvider: ProviderSingleWrapper<BookMetadataProvider> = ProviderSingleWrapper()
    internal val relatedItemsProcessor: ProviderSingleWrapper<Optional<RelatedItemsProcessor>> = ProviderSingleWrapper()
    internal val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>> = ProviderSingleWrapper()
    internal val coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider> = ProviderSingleWrapper()
    internal val libraryEntryProvider: ProviderSingleWrapper<LibraryEntryProvider> = ProviderSingleWrapper()
    internal val bookOpening: ProviderSingleWrapper<Optional<BookOpening>> = ProviderSingleWrapper()
    internal val reviewPrompt: ProviderSingleWrapper<Optional<ReviewPrompt>> = ProviderSingleWrapper()

    /**
     * Three arguments are required and four are optional. It can be called more than once; each
     * call overwrites all seven fields, not just the ones passed.
     */
    public fun configure(
        tokenProvider: TokenProvider,
        analyticsLogger: AnalyticsLogger,
        bookLoadingController: BookLoadingController,
        articleOpener: ArticleOpener? = null,
        navigationDelegate: LibraryNavigationDelegate? = null,
        coverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
    ) {
        this.tokenProvider = tokenProvider
        this.analyticsLogger = analyticsLogger
        this.bookLoadingController = bookLoadingController
        // articleOpener is lateinit and non-null, so a missing opener is replaced with the logging
        // fallback. That way articleOpener is always readable after configure.
        this.articleOpener = articleOpener ?: defaultArticleOpener()
        this.navigationDelegate = navigationDelegate
        this.coverOverlayProvider = coverOverlayProvider
        this.categoryListIconProvider = categoryListIconProvider
    }

    // Used when the host app has not supplied an opener; only logs the attempt.
    private fun defaultArticleOpener() = object : ArticleOpener {
        // Does nothing but log the id, so opening an article without a host opener fails silently
        // apart from the debug line.
        override fun openArticle(id: String) {
            Log.debug { "Attempted to open article with id '$id', but no article opener has been set." }
        }
    }
}
