/*
 * Defines the six tabs of the book library UI and maps each one, through exhaustive when
 * expressions, to the fragment it shows, its navigation view id, and a title string and icon
 * drawable packed into its identifier info. The companion turns a navigation id back into a tab,
 * so id and fromId form a round trip, and it lists the four tabs shown by default.
 */
package fi.selbenix.booklibraryui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import fi.selbenix.booklibraryui.fragments.AllBooksFragment
import fi.selbenix.booklibraryui.fragments.CompositionFragment
import fi.selbenix.booklibraryui.fragments.LibraryFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment
import fi.selbenix.common.ui.tabbar.ITab

/**
 * Each enum constant is a single instance shared by the whole process, so the localInfo var below
 * holds one value per tab and is not kept per screen.
 */
enum class Tab : ITab {
    FEATURED,
    LIBRARY,
    PODCASTS,
    ALL_BOOKS,
    SEARCH,
    MUSIC;

    private var localInfo: ITab.LocalInfo? = null

    /**
     * LIBRARY and ALL_BOOKS construct a new fragment on each call, while the other four delegate
     * to factory methods, three of them on CompositionFragment.
     */
    override fun fragment(): Fragment {
        return when (this) {
            FEATURED -> CompositionFragment.createFeaturedFragment()
            LIBRARY -> LibraryFragment()
            PODCASTS -> CompositionFragment.createPodcastsFragment()
            ALL_BOOKS -> AllBooksFragment()
            SEARCH -> SearchFragment.topLevelFragment()
            MUSIC -> CompositionFragment.createMusicFragment()
        }
    }

    /**
     * Every id here needs a matching branch in fromId below, or fromId throws
     * IllegalArgumentException when handed that id.
     */
    override val id: Int
        get() {
            return when (this) {
                FEATURED -> R.id.booklibraryui_navigation_featured
                LIBRARY -> R.id.booklibraryui_navigation_library
                PODCASTS -> R.id.booklibraryui_navigation_podcasts
                ALL_BOOKS -> R.id.booklibraryui_navigation_all_books
                SEARCH -> R.id.booklibraryui_navigation_search
                MUSIC -> R.id.booklibraryui_navigation_music
            }
        }

    /**
     * Rebuilt on every read from the private titleId and iconId, so those two getters are the only
     * place a tab's title and icon are chosen.
     */
    override val identifierInfo: ITab.IdentifierInfo
        get() = ITab.IdentifierInfo(titleId, iconId)

    @get:StringRes
    private val titleId: Int
        get() {
            return when (this) {
                FEATURED -> R.string.booklibraryui_title_featured
                LIBRARY -> R.string.booklibraryui_title_library
                PODCASTS -> R.string.booklibraryui_title_podcasts
                ALL_BOOKS -> R.string.booklibraryui_title_all_books
                SEARCH -> R.string.booklibraryui_title_search
                MUSIC -> R.string.booklibraryui_title_music
            }
        }

    @get:DrawableRes
    private val iconId: Int
        get() {
            return when (this) {
                FEATURED -> R.drawable.booklibraryui_tab_featured
                LIBRARY -> R.drawable.booklibraryui_tab_library
                PODCASTS -> R.drawable.booklibraryui_tab_podcasts
                ALL_BOOKS -> R.drawable.booklibraryui_tab_all_books
                SEARCH -> R.drawable.booklibraryui_tab_search
                MUSIC -> R.drawable.booklibraryui_tab_music
            }
        }

    override fun getLocalInfo(): ITab.LocalInfo? {
        return localInfo
    }

    companion object {
        /**
         * SEARCH and MUSIC are left out, so they appear only when a caller asks for them; each
         * access returns a new list.
         */
        val defaultTabs: List<Tab>
            get() = listOf(FEATURED, LIBRARY, PODCASTS, ALL_BOOKS)

        /**
         * Inverse of id: fromId(R.id.booklibraryui_navigation_search) gives SEARCH, and an id
         * outside the six throws rather than returning null.
         */
        internal fun fromId(id: Int): Tab {
            return when (id) {
                R.id.booklibraryui_navigation_featured -> FEATURED
                R.id.booklibraryui_navigation_library -> LIBRARY
                R.id.booklibraryui_navigation_podcasts -> PODCASTS
                R.id.booklibraryui_navigation_all_books -> ALL_BOOKS
                R.id.booklibraryui_navigation_search -> SEARCH
                R.id.booklibraryui_navigation_music -> MUSIC
                else -> throw IllegalArgumentException("unknown id $id")
            }
        }
    }
}
