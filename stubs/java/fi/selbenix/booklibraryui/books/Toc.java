// Stand-in for the e-book reader SDK's table of contents: its entries and the book's page count.
package fi.selbenix.booklibraryui.books;

import java.util.List;

class Toc {
    final List<TocViewEntry> entries;
    final int pageCount;

    Toc(List<TocViewEntry> entries, int pageCount) {
        this.entries = entries;
        this.pageCount = pageCount;
    }
}
