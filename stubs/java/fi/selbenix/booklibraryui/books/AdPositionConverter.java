// Stand-in for the e-book reader SDK's conversion of an ad position to a page of the book.
package fi.selbenix.booklibraryui.books;

class AdPositionConverter {
    /**
     * Null when the book has no pages or the position lies outside it.
     */
    static PositionMarker positionMarker(double position, Toc toc) {
        if (toc.pageCount <= 0 || position < 0.0 || position > 1.0) return null;
        int pageIndex = Math.min(toc.pageCount - 1, (int) (position * toc.pageCount));
        return new PositionMarker(pageIndex, position);
    }
}
