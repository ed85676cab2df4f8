// Stand-in for the e-book reader SDK's layout settings: font size steps 1..10 map to 12..30 sp.
package fi.selbenix.booklibraryui.books;

class BookLayoutSpec {
    static int fontSizeFromInt(int step) {
        int clamped = Math.max(1, Math.min(10, step));
        return 10 + 2 * clamped;
    }
}
