/*
 * Feeds table-of-contents entries into a list view, one row per entry, with title and optional
 * page number. getView inflates or recycles a row layout and caches its two labels in a holder
 * kept in the view's tag. It then indents and styles the title by nesting level and colours both
 * labels from the current theme. setTocEntries and setTheme each call notifyDataSetChanged, so
 * visible rows redraw with the new data or colours.
 */
package fi.selbenix.booklibraryui.books;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

class TocViewAdapter extends BaseAdapter {
    private static class TocEntryViewHolder {
        TextView titleLabel;
        TextView pageNumberLabel;
    }

    private List<TocViewEntry> mTocEntries;
    private final LayoutInflater mLayoutInflater;
    private Theme mTheme;
    /**
     * Pixel width of one nesting level, computed from 20 dp once at construction.
     */
    private final int mIndentationWidth;

    TocViewAdapter(LayoutInflater layoutInflater) {
        super();
        mLayoutInflater = layoutInflater;
        mTheme = Theme.getDefaultTheme(layoutInflater.getContext().getResources());
        mIndentationWidth = (int) Helpers.convertDpToPixels(layoutInflater.getContext(), 20);
    }

    void setTheme(Theme theme) {
        mTheme = theme;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before setTocEntries is called the list is empty rather than failing.
        if (mTocEntries != null) {
            return mTocEntries.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (mTocEntries != null) {
            return mTocEntries.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Positions double as IDs, so IDs are stable only while the entry list is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The fresh holder is discarded when a recycled view supplies its own cached holder.
        TocEntryViewHolder holder = new TocEntryViewHolder();
        if (view == null) {
            // The layout for the row.
            view = mLayoutInflater.inflate(R.layout.toc_entry, viewGroup, false);

            // Save the views in the view's tag, so that they don't need to be queried every time.
            holder.titleLabel = (TextView) view.findViewById(R.id.tocEntryTitleLabel);
            holder.pageNumberLabel = (TextView) view.findViewById(R.id.tocEntryPageNumberLabel);
            view.setTag(holder);
        } else {
            holder = (TocEntryViewHolder) view.getTag();
        }

        // getView is reached only when getCount is positive, which requires a non-null list.
        Assertions.assertTrue(mTocEntries != null);
        final TocViewEntry entry = mTocEntries.get(i);
        holder.titleLabel.setText(entry.getTitle());
        // The params object is edited in place; the cast assumes the title's parent in the row
        // layout is a LinearLayout.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.titleLabel.getLayoutParams();

        // Both branches set typeface and margin because recycled rows keep whatever the previous
        // entry left there.
        if (entry.getIndentationLevel() == 0) {
            holder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            layoutParams.leftMargin = 0;
        } else {
            holder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // For example, level 2 gives a left margin of 2 × the 20 dp width, i.e. 40 dp in
            // pixels.
            layoutParams.leftMargin = entry.getIndentationLevel() * mIndentationWidth;
        }

        if (entry.getPageNumber() != null) {
            holder.pageNumberLabel.setText(Integer.toString(entry.getPageNumber()));
        } else {
            // Clearing the text keeps a recycled row from showing the previous entry's page
            // number.
            holder.pageNumberLabel.setText(null);
        }

        holder.titleLabel.setTextColor(mTheme.getTocEntryTitleColor());
        // The mask keeps the RGB channels and ANDs the alpha with 0x66, so fully opaque text
        // colour becomes about 40% opaque (102 of 255).
        holder.pageNumberLabel.setTextColor((mTheme.getTextColor() & 0x66ffffff));

        return view;
    }

    void setTocEntries(List<TocViewEntry> tocEntries) {
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }
}
