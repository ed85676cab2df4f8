/*
 * Turns one composition from the book library into a flat, ordered list of display items. The
 * name-based fromLibrary finds the composition and passes it to the main builder with no
 * recommendations. The builder can first add a header item, then walks the members in order.
 * Inline members become a title item plus one item for each book. Link members become title or
 * link items, recommendation members expand into one item per result, and any other member goes
 * through itemFromMember. Item never stores its kind; it works out its Type from which fields are
 * set, so the builder picks the kind by the fields it fills.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.graphics.Color
import androidx.annotation.ColorInt
import fi.selbenix.booklibraryui.extensions.bookList
import fi.selbenix.booklibraryui.feed.CompositionDescription
import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionMember.Style
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.recommendations.RecommendationsResult
import java.net.URL

public data class CompositionViewModel(
    public val composition: CompositionDescription,
    public val items: List<Item>
) {
    public data class Item(
        public val title: String? = null,
        public val bookListTitle: String? = null,
        public val description: String? = null,
        public val imageUrl: URL? = null,
        @ColorInt public val color: Int? = null,
        @ColorInt public val textColor: Int? = null,
        public val bookList: List<BookLibraryEntry>? = null,
        public val book: BookLibraryEntry? = null,
        public val style: Style? = null,
        public val linkIcon: String? = null,
        public val inlineListPosition: Int? = null,
        private val isPodcastItemEnabled: Boolean? = null,
        private val isHeader: Boolean? = null
    ) {
        public enum class Type { FEATURE_BOOK, FEATURE, PODCAST, LIST, LINK, TITLE, INLINE_BOOK, HEADER }

        /**
         * True only for a non-empty list where every entry is flagged as a podcast; the any()
         * check stops an empty list from passing, since all() on an empty list is true.
         */
        private val allEntriesArePodcasts =
            bookList != null && bookList.any() &&
                    bookList.all { it.remoteBook.extraMetadata?.isPodcast == true }

        /**
         * The order of checks decides the kind: style wins over everything, then a featured book,
         * then a podcast list, then a bare list. The header item has only isHeader set, so it
         * falls through to the description and image check and becomes HEADER; a styleless member
         * with a description becomes FEATURE.
         */
        val type: Type =
            when {
                style != null -> when (style) {
                    Style.HORIZONTAL -> Type.LIST
                    // A link with a blank list name is shown as a section title; the builder
                    // creates such items for link members that have no list name.
                    Style.LINK -> if (bookListTitle.isNullOrBlank()) Type.TITLE else Type.LINK
                    // Inline members produce two item kinds: the one without a book is the section
                    // title, the ones with a book are book rows.
                    Style.INLINE -> if (book != null) Type.INLINE_BOOK else Type.TITLE
                }
                book != null -> Type.FEATURE_BOOK
                isPodcastItemEnabled == true && allEntriesArePodcasts -> Type.PODCAST
                description.isNullOrBlank() && imageUrl == null -> if (isHeader == true) Type.HEADER else Type.LIST
                else -> Type.FEATURE
            }

        /**
         * Example: title "Top picks" and list name "top" gives true; the same text in both, or
         * either one blank, gives false.
         */
        val hasBothTitles = !title.isNullOrBlank() && !bookListTitle.isNullOrBlank() && title != bookListTitle
    }

    public companion object {
        internal fun fromLibrary(
            bookLibrary: BookLibrary,
            name: String?,
            isPodcastItemEnabled: Boolean,
            addHeaderItem: Boolean
        ): CompositionViewModel? {
            // Returns null when the library has no composition model or no composition has this
            // name; a null name only matches compositions whose name is null.
            val composition =
                bookLibrary.compositionModel?.compositions?.firstOrNull { it.name == name }
                    ?: return null
            return this.fromLibrary(
                bookLibrary = bookLibrary,
                composition = composition,
                isPodcastItemEnabled = isPodcastItemEnabled,
                addHeaderItem = addHeaderItem,
                recommendations = null
            )
        }

        internal fun fromLibrary(
            bookLibrary: BookLibrary,
            composition: CompositionDescription,
            recommendations: Map<CompositionMember, RecommendationsResult>?,
            isPodcastItemEnabled: Boolean,
            addHeaderItem: Boolean
        ): CompositionViewModel {
            val entries = mutableListOf<Item>()

            if (addHeaderItem) {
                entries.add(
                    Item(
                        isHeader = true
                    )
                )
            }

            // Running position shared by inline books and consecutive link items;
            // most other member kinds restart it at zero.
            var position = 0

            for (member in composition.members) {
                when {
                    member.style == Style.INLINE -> {
                        // An inline member whose list cannot be found is skipped completely: no
                        // title item is added and position keeps its value.
                        val inlineShelf = bookLibrary.bookList(member.bookListName) ?: continue
                        entries.add(
                            Item(
                                title = member.title,
                                style = member.style
                            )
                        )
                        // The inline books are numbered from zero; a shelf of three books gets
                        // positions 0, 1, 2 and leaves position at 3 until the next member resets
                        // or continues it.
                        position = 0
                        for (book in inlineShelf) {
                            entries.add(
                                Item(
                                    book = book,
                                    style = member.style,
                                    inlineListPosition = position
                                )
                            )
                            position++
                        }
                    }
                    member.style == Style.LINK -> {
                        // A link with no list name acts as a title and restarts the count, so for
                        // title, link A, link B, A gets 0 and B gets 1.
                        if (member.bookListName.isNullOrBlank()) {
                            entries.add(
                                Item(
                                    title = member.title,
                                    style = member.style
                                )
                            )
                            position = 0
                        } else {
                            entries.add(
                                Item(
                                    title = member.title,
                                    bookListTitle = member.bookListName,
                                    style = member.style,
                                    inlineListPosition = position
                                )
                            )
                            position++
                        }
                    }
                    member.hasRecommendations -> {
                        // Each recommendation result becomes one list item. Guids the library
                        // cannot resolve are dropped by mapNotNull, so a list can come out shorter
                        // or empty. With no map, or no entry for this member, nothing is added,
                        // but position is still reset.
                        val entryResults: List<Item>? =
                            recommendations?.get(member)?.recommendations?.map {
                                Item(
                                    bookListTitle = it.title,
                                    bookList = it.recommendations.mapNotNull {
                                        bookLibrary.book(
                                            guid = it
                                        )
                                    }
                                )
                            }
                        entries.addAll(entryResults.orEmpty())
                        position = 0
                    }
                    else -> {
                        val result = itemFromMember(member, bookLibrary, isPodcastItemEnabled)
                        // A member with nothing to show adds no item and leaves position
                        // unchanged, so link numbering continues across it.
                        if (result != null) {
                            entries.add(result)
                            position = 0
                        }
                    }
                }
            }
            return CompositionViewModel(composition, entries)
        }
    }
}

/**
 * The item of a plain member: its texts, image, colours, book list and featured book. Null when
 * the member has nothing to show: no book, no books in its list, no description and no image.
 */
private fun itemFromMember(
    member: CompositionMember,
    bookLibrary: BookLibrary,
    isPodcastItemEnabled: Boolean
): CompositionViewModel.Item? {
    // A blank list name skips the lookup. A list that is found but empty still counts as showing
    // nothing in the check below.
    val bookList = if (member.bookListName.isNullOrBlank()) null else bookLibrary.bookList(member.bookListName)
    val book = member.bookId?.let { bookLibrary.book(guid = it) }
    if (book == null && bookList.isNullOrEmpty() && member.description.isNullOrBlank() && member.imageUrl == null) {
        return null
    }
    // isPodcastItemEnabled is passed through so Item can pick PODCAST; isHeader is never set here,
    // so these items never become HEADER.
    return CompositionViewModel.Item(
        title = member.title,
        bookListTitle = member.bookListName,
        description = member.description,
        imageUrl = member.imageUrl,
        color = parseColor(member.color),
        textColor = parseColor(member.textColor),
        bookList = bookList,
        book = book,
        style = member.style,
        linkIcon = member.linkIcon,
        isPodcastItemEnabled = isPodcastItemEnabled
    )
}

/**
 * "#RRGGBB", "#AARRGGBB" or the same without "#"; anything else gives null.
 */
@ColorInt
private fun parseColor(color: String?): Int? {
    if (color.isNullOrBlank()) {
        return null
    }
    return try {
        // Adds the missing "#" so bare hex such as "FF0000" parses; Color.parseColor throws
        // IllegalArgumentException on input it rejects, and the catch turns that into null.
        Color.parseColor(if (color.startsWith("#")) color else "#$color")
    } catch (e: IllegalArgumentException) {
        null
    }
}
