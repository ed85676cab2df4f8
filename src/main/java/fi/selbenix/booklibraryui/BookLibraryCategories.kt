/*
 * Builds a map from category display name to category description for a book library UI, and
 * signals subscribers each time the map is rebuilt. Whenever the app config provider emits a
 * present value, update recomputes the map and then emits on categoriesDidUpdate. When the
 * composition model holds exactly one "_categories" composition, the map comes from that
 * composition. Otherwise books are grouped by their extra-metadata category. Both paths add an
 * "all books" entry, and in the composition path a boolean resource decides whether it is inserted
 * first or last.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.booklibraryui.feed.CompositionDescription
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class BookLibraryCategories(private val context: Context, private val bookLibrary: BookLibrary) {
    private val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>> =
        Provider.bookLibraryAppconfig

    /**
     * Replaced as a whole by update, so read it after categoriesDidUpdate fires rather than
     * keeping an old reference.
     */
    var booksInCategories: Map<String, CategoryDescription> = mapOf()
        private set
    private val categoriesDidUpdateSubject = PublishSubject.create<Unit>()
    val categoriesDidUpdate: Observable<Unit> = categoriesDidUpdateSubject
        get() = field

    init {
        // Empty Optionals are ignored, so the map stays empty until a config value is present.
        bookLibraryAppconfig.getObservable().subscribe { configuration ->
            configuration.value?.let {
                update()
            }
        }
    }

    fun update() {
        // The map is assigned before the emit, so subscribers that read booksInCategories see the
        // new map.
        booksInCategories = booksInCategories(context)
        categoriesDidUpdateSubject.onNext(Unit)
    }

    private fun booksInCategories(context: Context): Map<String, CategoryDescription> {
        val categoriesFromComposition = booksInCategoriesFromComposition(context)
        if (categoriesFromComposition != null) {
            return categoriesFromComposition
        }

        return booksInCategoriesFromExtraMetadata(context)
    }

    /**
     * Returns null when there is no single "_categories" composition. Otherwise it returns the
     * display names, falling back to the list name, of the member book lists that contain guid;
     * this list may be empty.
     */
    fun categoriesForBook(guid: Guid): List<String>? {
        val categoriesComposition = categoriesComposition() ?: return null
        val rv = mutableListOf<String>()

        for (categoryDescription in categoriesComposition.members) {
            val bookListName = categoryDescription.bookListName ?: continue
            val bookList = bookLibrary.compositionModel?.bookLists?.find { it.name == bookListName }
            if (bookList?.books?.contains(guid) == true) {
                rv.add(bookList.displayName ?: bookList.name)
            }
        }
        return rv
    }

    /* Looks up the "_categories" composition from composition model.
     * The composition must exist in the model and it must be the only one called "_categories".
     */
    private fun categoriesComposition(): CompositionDescription? {
        val model = bookLibrary.compositionModel
        val categories = model?.compositions?.filter { it.name == "_categories" }
        // Zero matches and several matches both give null, which sends booksInCategories to the
        // extra-metadata fallback.
        if (categories == null || categories.size != 1) return null
        return categories[0]
    }

    private fun booksInCategoriesFromComposition(context: Context): Map<String, CategoryDescription>? {
        val categoriesComposition = categoriesComposition() ?: return null

        val rv: MutableMap<String, CategoryDescription> = mutableMapOf()

        // mutableMapOf keeps insertion order, so inserting the all-books entry first or last
        // decides where it appears when the map is iterated.
        val allBooksFullListOnTop = context.resources.getBoolean(R.bool.booklibraryui_all_books_full_list_on_top)
        if (allBooksFullListOnTop) {
            insertAllBooksList(context, rv, this@BookLibraryCategories)
        }

        val model = bookLibrary.compositionModel
        val compositions = model?.compositions

        for (categoryDescription in categoriesComposition.members) {
            val bookListName = categoryDescription.bookListName ?: continue
            // Skips members with no list name, and members whose list is not found in the model.
            val bookList = model?.bookLists?.find { it.name == bookListName } ?: continue

            val displayName = bookList.displayName ?: bookList.name
            // A list named "fiction" becomes a CompositionCategory if a composition named
            // "_fiction" exists. Otherwise it becomes a BookListCategory of its resolved books,
            // and guids that bookLibrary.book returns null for are dropped.
            val compositionId = "_${bookList.name}"
            val hasComposition =
                    compositions?.find { it.name == compositionId } != null
            val categoryDescription =
                    if (hasComposition)
                        CompositionCategory(displayName, compositionId)
                    else
                        BookListCategory(
                                displayName,
                                bookList.books.mapNotNull { bookLibrary.book(it) })
            // The map is keyed by display name, so when two lists share a display name only the
            // later one remains.
            rv[displayName] = categoryDescription
        }

        // Extra categories from the config replace any earlier entry that has the same display
        // name.
        bookLibraryAppconfig.value?.value?.extraCategories?.let {
            for (category in it) {
                // Only categories that have a composition of the same name are added.
                compositions?.find { composition ->
                    composition.name == category.name
                }?.let { _ ->
                    rv[category.displayName] =
                            CompositionCategory(category.displayName, category.name)
                }
            }
        }

        if (!allBooksFullListOnTop) {
            insertAllBooksList(context, rv, this@BookLibraryCategories)
        }

        return rv
    }

    private fun insertAllBooksList(context: Context, rv: MutableMap<String, CategoryDescription>, bookLibraryCategories: BookLibraryCategories) {
        val actIsSearch = context.resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)
        val allBooksTitle = context.getString(R.string.booklibraryui_all_books)

        // In search mode the entry gets an empty book list and the search flag. It also overwrites
        // any category already titled with the all-books string.
        rv[allBooksTitle] = BookListCategory(allBooksTitle, if (!actIsSearch) bookLibraryCategories.bookLibrary.allEntries else listOf(), actIsSearch)
    }

    private fun booksInCategoriesFromExtraMetadata(context: Context): Map<String, CategoryDescription> {
        // A null extraMetadata makes the comparison false, so only entries explicitly marked as
        // non-podcast are grouped.
        val entries = bookLibrary.allEntries
                .filter { it.remoteBook.extraMetadata?.isPodcast == false }

        val categroies = entries.groupBy { it.remoteBook.extraMetadata?.category ?: "" }.mapValues {
            BookListCategory(it.key, it.value) }

        // Blank categories are dropped and the rest are sorted by name. The all-books entry is
        // then added last and holds every entry, podcasts included.
        return categroies.filterKeys { it.isNotBlank() }.toSortedMap().toMutableMap().apply {
            val allBooksTitle = context.getString(R.string.booklibraryui_all_books)
            put(allBooksTitle, BookListCategory(allBooksTitle, bookLibrary.allEntries)) }
    }
}
