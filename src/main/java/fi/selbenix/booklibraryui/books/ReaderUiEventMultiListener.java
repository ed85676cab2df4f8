/*
 * Acts as a single ReaderUiEventListener that passes every reader UI event on to the listeners
 * registered with it, in the order they were added. Each dispatch loops over a snapshot of the
 * list, so listeners added or removed during an event only take effect from the next event. A
 * listener that is equal to one already registered is not added again.
 */
package fi.selbenix.booklibraryui.books;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ReaderUiEventMultiListener implements ReaderUiEventListener {
    private final ArrayList<ReaderUiEventListener> mReaderUiEventListeners = new ArrayList<>();

    void addListener(ReaderUiEventListener listener) {
        // contains and remove use equals, so duplicates are judged by equality rather than by
        // identity.
        if (mReaderUiEventListeners.contains(listener)) {
            return;
        }

        mReaderUiEventListeners.add(listener);
    }

    void removeListener(ReaderUiEventListener listener) {
        // Removes the first equal listener, and does nothing if there is none.
        mReaderUiEventListeners.remove(listener);
    }

    /**
     * Only listeners that are BillingAnalyticsLogger instances get the attributes. The others are
     * skipped, and the same map is passed to each logger.
     */
    void setAnalyticsExtraAttributes(Map<String, Object> extraAttributes) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            if (listener instanceof BillingAnalyticsLogger) {
                BillingAnalyticsLogger logger = (BillingAnalyticsLogger) listener;
                logger.setExtraAttributes(extraAttributes);
            }
        }
    }

    @Override
    public void onPresented(Book book, String theme, Orientation orientation) {
        // Every event method below follows this pattern, passing the same arguments to each
        // listener in the snapshot. An exception from one listener stops delivery to the listeners
        // after it.
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onPresented(book, theme, orientation);
        }
    }

    @Override
    public void onDismissed(Book book) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onDismissed(book);
        }
    }

    @Override
    public void onNavigatedToPage(Activity activity, Book book, int page, int numberOfPages) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onNavigatedToPage(activity, book, page, numberOfPages);
        }
    }

    @Override
    public void onLayoutChanged(Book book, Orientation orientation, int viewWidthPixels, int viewHeightPixels) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onLayoutChanged(book, orientation, viewWidthPixels, viewHeightPixels);
        }
    }

    @Override
    public void onFontSizeChanged(Book book, int newSize) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onFontSizeChanged(book, newSize);
        }
    }

    @Override
    public void onThemeChanged(Book book, String newTheme) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onThemeChanged(book, newTheme);
        }
    }

    @Override
    public void onTocOpened(Book book) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onTocOpened(book);
        }
    }

    @Override
    public void onTocClosed(Book book) {
        for (ReaderUiEventListener listener : getListenersCopy()) {
            listener.onTocClosed(book);
        }
    }

    // Return a copy in case of `ReaderUiEventListener` makes its own changes to the listeners list.
    private List<ReaderUiEventListener> getListenersCopy() {
        // The copy is shallow, so the listener objects themselves are shared with the live list.
        return new ArrayList<ReaderUiEventListener>(mReaderUiEventListeners);
    }
}
