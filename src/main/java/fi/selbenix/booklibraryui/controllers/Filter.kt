/*
 * Each filter pairs a drawable and a string resource, read through imageResourceId and
 * titleResourceId.
 */
package fi.selbenix.booklibraryui.controllers

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import fi.selbenix.booklibraryui.R

/**
 * The library filters. Ordinals are kept in fragment arguments, so the order is kept.
 */
enum class Filter(
    @DrawableRes val imageResourceId: Int,
    @StringRes val titleResourceId: Int,
) {
    /**
     * ALL has ordinal 0, and each entry after it takes the next number.
     */
    ALL(R.drawable.booklibraryui_filter_all, R.string.booklibraryui_filter_all),
    AUDIOBOOKS(R.drawable.booklibraryui_filter_audiobooks, R.string.booklibraryui_filter_audiobooks),
    EBOOKS(R.drawable.booklibraryui_filter_ebooks, R.string.booklibraryui_filter_ebooks),
    CURRENTLY_READING(R.drawable.booklibraryui_filter_currently_reading, R.string.booklibraryui_filter_currently_reading),
    COMPLETED(R.drawable.booklibraryui_filter_completed, R.string.booklibraryui_filter_completed),
    DOWNLOADED(R.drawable.booklibraryui_filter_downloaded, R.string.booklibraryui_filter_downloaded),
    MUSIC(R.drawable.booklibraryui_filter_music, R.string.booklibraryui_filter_music),
    PLAYLISTS(R.drawable.booklibraryui_filter_playlists, R.string.booklibraryui_filter_playlists),
    /**
     * New filters go after PODCASTS. Inserting one earlier would shift the ordinals after it: e.g.
     * a filter placed before ALL would make a stored 0 mean the new filter.
     */
    PODCASTS(R.drawable.booklibraryui_filter_podcasts, R.string.booklibraryui_filter_podcasts),
}
