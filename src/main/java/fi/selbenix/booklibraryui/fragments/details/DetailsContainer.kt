/*
 * Rebuilds a container of label/value rows describing a book or one of its audio tracks. It pairs
 * localized labels with metadata values and drops pairs whose value is null or empty. The
 * remaining pairs are grouped two per row unless the mode is SINGLE, and one detail item layout is
 * inflated for each row.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.extensions.formatDuration
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid

internal fun populateDetails(
    detailsContainer: ViewGroup,
    book: BookMetadata,
    trackGuid: Guid?,
    mode: DetailListMode,
) {
    // Clearing first keeps repeated calls from stacking rows; with a null context the container is
    // simply left empty.
    detailsContainer.removeAllViews()
    val context = detailsContainer.context ?: return

    // The published-year slot prefers publicationDate, formatted in the context's short date
    // format, and falls back to extraMetadata.publishedYear only when that date is null.
    val details = listOfNotNull(
        context.getString(R.string.booklibraryui_publisher) to book.publisherName,
        context.getString(R.string.booklibraryui_language) to book.extraMetadata?.language,
        context.getString(R.string.booklibraryui_page_count) to book.extraMetadata?.pageCount,
        context.getString(R.string.booklibraryui_published_year) to
            if (book.publicationDate != null) DateFormat.getDateFormat(context).format(book.publicationDate) else book.extraMetadata?.publishedYear,
        context.getString(R.string.booklibraryui_category) to book.extraMetadata?.category,
        context.getString(R.string.booklibraryui_audiobook_narrator) to book.extraMetadata?.audiobookNarrator,
        context.getString(R.string.booklibraryui_audiobook_length) to
            if (trackGuid != null) {
                // A selected track shows that track's own duration, or whatever formatDuration
                // gives for null if no item matches; without a trackGuid the whole book's
                // audioDuration is used.
                DurationFormatter.formatDuration(context, book.audioItems?.firstOrNull { it.guid == trackGuid }?.duration)
            } else {
                DurationFormatter.formatDuration(context, book.audioDuration)
            },
        context.getString(R.string.booklibraryui_track_composed_by) to
            book.audioItems?.firstOrNull { it.guid == trackGuid }?.composedBy,
        context.getString(R.string.booklibraryui_track_lyrics_by) to
            book.audioItems?.firstOrNull { it.guid == trackGuid }?.lyricsBy,
        context.getString(R.string.booklibraryui_track_arranged_by) to
            book.audioItems?.firstOrNull { it.guid == trackGuid }?.arrangedBy,
    ).filter { it.second != null && it.second?.isNotEmpty() == true }

    // Unless in single mode, details are paired two per row
    val detailItems = details.fold(mutableListOf<Pair<Pair<String, String?>, Pair<String, String?>?>>()) { acc, value ->
        val last = acc.lastOrNull()
        // A new row starts when there is none yet, when the last row already has a right cell, or
        // in SINGLE mode; otherwise the value fills the last row's right cell. For example,
        // details A to E in paired mode give rows (A,B), (C,D), (E,null).
        if (last == null || last.second != null || mode == DetailListMode.SINGLE) {
            acc.add(value to null)
        } else {
            acc[acc.lastIndex] = last.first to value
        }
        return@fold acc
    }

    val inflater = LayoutInflater.from(context) ?: return

    detailItems.forEach { detail ->
        val detailView = inflater.inflate(R.layout.booklibraryui_book_detail_item, null)
        detailView.findViewById<TextView>(R.id.bookDetailLeftTitle).text = detail.first.first
        detailView.findViewById<TextView>(R.id.bookDetailLeftDescription).text = detail.first.second

        detail.second?.let {
            detailView.findViewById<TextView>(R.id.bookDetailRightTitle).text = it.first
            detailView.findViewById<TextView>(R.id.bookDetailRightDescription).text = it.second
        } ?: run {
            // A row with no right detail hides the whole right container, so only the left pair
            // shows.
            detailView.findViewById<LinearLayout>(R.id.bookDetailContainerRight).setVisibility(View.GONE)
        }

        detailsContainer.addView(detailView)
    }
}
