/*
 * Builds the related-items view model for a book from its composition members. Recommendation rows
 * come from an on-disk cache or from the network, book-list rows come from the supplied lists, and
 * every guid is resolved against the book library. process picks the source; the network path
 * reads stored etags, fetches, writes successful results and etags to per-book cache files, then
 * reads that cache back, so both paths end in loadCachedRecommendations. Disk work runs on
 * backgroundExecutor and view-model assembly on mainExecutor. Cache files sit in one directory per
 * book guid under cacheDir, which removeCachedEntries deletes.
 */
package fi.selbenix.booklibraryui

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.RecommendationsDeserializer
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.booklibraryui.metadata.RelatedBookList
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.Recommendations
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.networking.EtagDownload
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executor

class RelatedItemsProcessor(
    private val recommendationsFetch: CompositionRecommendationsFetch,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
) {

    private val gson: Gson

    /**
     * mkdirs is queued on backgroundExecutor rather than run on the constructing thread, and the
     * Gson copy registers RecommendationsDeserializer for RecommendationsRequests; this one
     * instance both writes and reads the cache files.
     */
    init {
        backgroundExecutor.execute { cacheDir.mkdirs() }

        val builder: GsonBuilder = GsonProvider.getDefaultGson().newBuilder()
        builder.registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
        gson = builder.create()
    }

    // Null when no book library is available.
    private val bookLibrary: BookLibrary?
        get() = BookLibraryHolder.bookLibrary

    /**
     * Fails with an error when there are no members or no book library. With DISK, only cached
     * data is used and any load error fails the Single. With NETWORK, materialize turns a fetch
     * error into a notification whose value is null, so a view model is still built, but members
     * with recommendations drop out and only book-list rows remain.
     */
    fun process(
        bookGuid: Guid, related: Related?, recommendationsSource: RecommendationsSource
    ): Single<RelatedViewModel> {
        val members: List<CompositionMember>? = related?.members
        val bookLists: Map<String, RelatedBookList>? = related?.bookLists
        val bookLibrary: BookLibrary? = bookLibrary

        return if (members.isNullOrEmpty() || bookLibrary == null) {
            Single.error(Exception("cannot create view model"))
        } else when (recommendationsSource) {
            RecommendationsSource.DISK ->
                loadCachedRecommendations(bookGuid, members)
                    .observeOn(Schedulers.from(mainExecutor))
                    .map { recommendations: Map<CompositionMember, List<Recommendations>> ->
                        createViewModel(members, bookLists, bookLibrary, recommendations)
                    }
            RecommendationsSource.NETWORK ->
                fetchAndSaveRecommendations(bookGuid, members)
                    .observeOn(Schedulers.from(mainExecutor))
                    .materialize()
                    .map { notification: Notification<Map<CompositionMember, List<Recommendations>>> ->
                        notification.error?.let(Log::error) // log, but don't fail entirely
                        createViewModel(members, bookLists, bookLibrary, notification.value)
                    }
        }
    }

    /**
     * Guids are collected on the calling thread; the directory deletions run later on
     * backgroundExecutor, and the method returns before they finish.
     */
    fun removeCachedEntries(entriesToDelete: List<BookLibraryEntry>) {
        val guids: List<Guid> = entriesToDelete.map { it.guid }
        backgroundExecutor.execute { guids.forEach { Helpers.deleteDirectory(bookDir(it)) } }
    }

    /**
     * Must run on mainExecutor, as asserted below. Members become rows in their own order; a
     * member that is neither HORIZONTAL nor has recommendations yields nothing, and a member with
     * recommendations can yield several rows, one per Recommendations entry.
     */
    private fun createViewModel(
        members: List<CompositionMember>,
        bookLists: Map<String, RelatedBookList>?,
        bookLibrary: BookLibrary,
        recommendations: Map<CompositionMember, List<Recommendations>>? = null,
    ): RelatedViewModel {
        Assertions.assertMainThread()

        val relatedItems: MutableList<RelatedViewModel.Item> = ArrayList()

        for (member in members) {
            // Show recommendations if the member has them, otherwise its book list
            if (member.style == CompositionMember.Style.HORIZONTAL || member.hasRecommendations) {
                if (member.hasRecommendations) {
                    val memberRecommendations: List<Recommendations> =
                        recommendations?.get(member)
                            ?: continue  // no recommendations for this member
                    for (data: Recommendations in memberRecommendations) {
                        // Guids missing from the library are dropped: a row listing three books of
                        // which two are in the library shows those two, and a row with none found
                        // is left out.
                        val bookEntries: List<BookLibraryEntry> =
                            data.recommendations.mapNotNull { bookLibrary.book(it) }
                        if (bookEntries.isNotEmpty()) {
                            relatedItems.add(RelatedViewModel.Item(data.title, bookEntries))
                        }
                    }
                } else {
                    // A book-list member needs both a list name and a matching entry in bookLists,
                    // otherwise it is skipped without a row.
                    val name: String = member.bookListName ?: continue  // no book list name
                    val bookList: RelatedBookList = bookLists?.get(name) ?: continue
                    val bookEntries: List<BookLibraryEntry> =
                        bookList.books.mapNotNull { bookLibrary.book(it) }
                    if (bookEntries.isNotEmpty()) {
                        relatedItems.add(RelatedViewModel.Item(bookList.displayName, bookEntries))
                    }
                }
            }
        }

        return RelatedViewModel(relatedItems)
    }

    /**
     * Only members with recommendations are requested, and the stored etags are handed to
     * fetchRecommendations. Only SUCCESS results overwrite the cache; other results leave earlier
     * files as they are. The value emitted comes from re-reading the cache after the writes, so it
     * reflects whatever is on disk for requestMembers.
     */
    private fun fetchAndSaveRecommendations(
        bookGuid: Guid, members: List<CompositionMember>,
    ): Single<Map<CompositionMember, List<Recommendations>>> {
        val requestMembers: List<CompositionMember> = members.filter { it.hasRecommendations }
        return loadEtags(bookGuid, requestMembers)
            .observeOn(Schedulers.from(mainExecutor))
            .flatMap { recommendationsFetch.fetchRecommendations(requestMembers, it) }
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { results: Map<CompositionMember, RecommendationsResult> ->
                results.forEach { (member: CompositionMember, result: RecommendationsResult) ->
                    member.recommendations?.let { requests: RecommendationsRequests ->
                        if (result.etagResult === EtagDownload.Result.SUCCESS) {
                            // A failed write is only logged; the later cache read then returns
                            // whatever the files still hold.
                            try {
                                val cachedRecommendations = CachedRecommendations(result.recommendations)
                                val json: String = gson.toJson(cachedRecommendations)
                                Helpers.saveStringToDisk(recommendationsFile(bookGuid, requests), json)

                                // The etag file is kept in step with the data file: a result
                                // without an etag deletes the old one, so loadEtags will not send
                                // a stale etag next time.
                                val etagFile: File = recommendationsEtagFile(bookGuid, requests)
                                result.etag?.let { Helpers.saveStringToDisk(etagFile, it) }
                                    ?: etagFile.delete() // no etag, delete etag file
                            } catch (e: Exception) {
                                Log.warn(e) // don't let a disk failure kill this subscription
                            }
                        }
                    }
                }
                results.mapValues { it.value.recommendations }
            }
            .flatMap { loadCachedRecommendations(bookGuid, requestMembers) }
    }

    /**
     * Returns a map holding only members with a non-blank stored etag; a member with no
     * recommendations or no etag file maps to an empty string and is removed.
     */
    private fun loadEtags(
        bookGuid: Guid, requestMembers: List<CompositionMember>
    ): Single<Map<CompositionMember, String>> {
        return Single.just(requestMembers)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { members ->
                members.associateWith { member ->
                    member.recommendations?.let { requests ->
                        Helpers.loadStringFromDisk(recommendationsEtagFile(bookGuid, requests))
                    }.orEmpty()
                }.filterNot { it.value.isBlank() }
            }
    }

    /**
     * Reads each recommendation member's cache file on backgroundExecutor. Missing files and JSON
     * that fails to parse both end as empty lists, which are filtered out, so keys exist only for
     * members with at least one cached Recommendations.
     */
    private fun loadCachedRecommendations(
        bookGuid: Guid, members: List<CompositionMember>
    ): Single<Map<CompositionMember, List<Recommendations>>> {
        return Single.just(members)
            .observeOn(Schedulers.from(backgroundExecutor))
            .map { members ->
                members.filter { it.hasRecommendations }.associateWith { member ->
                    member.recommendations?.let { requests ->
                        Helpers.loadStringFromDisk(recommendationsFile(bookGuid, requests))?.let { json ->
                            try {
                                gson.fromJson(json, CachedRecommendations::class.java).recommendations
                            } catch (e: Exception) {
                                Log.warn(e) // empty lists are filtered out below
                                emptyList()
                            }
                        }
                    }.orEmpty()
                }.filterNot { it.value.isEmpty() }
            }
    }

    /* Disk utils */

    private fun recommendationsFile(guid: Guid, requests: RecommendationsRequests): File =
        File(bookDir(guid), "rec-${Helpers.sha256Hash(requests.body)}")

    /**
     * File names derive from the SHA-256 of the request body, so members with identical bodies
     * share one data file and one etag file within a book directory.
     */
    private fun recommendationsEtagFile(guid: Guid, requests: RecommendationsRequests): File =
        File(bookDir(guid), "rec-etag-${Helpers.sha256Hash(requests.body)}")

    /**
     * Everything cached for a book sits in a directory named by the guid's string form, which is
     * what removeCachedEntries deletes.
     */
    private fun bookDir(guid: Guid): File = File(cacheDir, guid.toString())
}
