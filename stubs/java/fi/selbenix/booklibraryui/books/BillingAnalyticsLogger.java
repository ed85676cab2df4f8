// Stand-in for the e-book reader SDK's billing logger: logs each page view with the extra attributes.
package fi.selbenix.booklibraryui.books;

import android.app.Activity;

import java.util.Map;

import fi.selbenix.common.Log;

class BillingAnalyticsLogger implements ReaderUiEventListener {
    private Map<String, Object> mExtraAttributes;

    void setExtraAttributes(Map<String, Object> extraAttributes) {
        mExtraAttributes = extraAttributes;
    }

    @Override
    public void onNavigatedToPage(Activity activity, Book book, int pageNumber, int pageCount) {
        Log.debug("Page view " + book.getGuid() + " " + pageNumber + "/" + pageCount + " " + mExtraAttributes);
    }

    @Override public void onPresented(Book book, String themeIdentifier, Orientation orientation) {}
    @Override public void onDismissed(Book book) {}
    @Override public void onLayoutChanged(Book book, Orientation orientation, int pageNumber, int pageCount) {}
    @Override public void onFontSizeChanged(Book book, int fontSize) {}
    @Override public void onThemeChanged(Book book, String themeIdentifier) {}
    @Override public void onTocOpened(Book book) {}
    @Override public void onTocClosed(Book book) {}
}
