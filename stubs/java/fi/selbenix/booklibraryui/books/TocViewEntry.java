// Stand-in for the e-book reader SDK's table of contents row.
package fi.selbenix.booklibraryui.books;

class TocViewEntry {
    private final String mTitle;
    private final int mIndentationLevel;
    private final Integer mPageNumber;

    TocViewEntry(String title, int indentationLevel, Integer pageNumber) {
        mTitle = title;
        mIndentationLevel = indentationLevel;
        mPageNumber = pageNumber;
    }

    String getTitle() { return mTitle; }
    int getIndentationLevel() { return mIndentationLevel; }
    Integer getPageNumber() { return mPageNumber; }
}
