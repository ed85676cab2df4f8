// Stand-in for the e-book reader SDK's ad model: an ad placed in a book, known by its identifier.
package fi.selbenix.booklibraryui.books;

class RichieAd {
    final String identifier;

    RichieAd(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RichieAd && ((RichieAd) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "RichieAd{" + identifier + "}";
    }
}
