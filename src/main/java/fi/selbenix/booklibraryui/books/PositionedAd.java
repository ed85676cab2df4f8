/*
 * Pairs an ad with the marker for where it sits in a book, with equality and hashing over both
 * fields.
 */
package fi.selbenix.booklibraryui.books;

class PositionedAd {
    final RichieAd ad;
    final PositionMarker positionMarker;

    PositionedAd(RichieAd ad, PositionMarker positionMarker) {
        this.ad = ad;
        this.positionMarker = positionMarker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PositionedAd that = (PositionedAd) o;
        // Both fields are dereferenced here and in hashCode, so neither field may be null.
        if (!ad.equals(that.ad)) return false;
        return positionMarker.equals(that.positionMarker);
    }

    @Override
    public int hashCode() {
        int result = ad.hashCode();
        // The first hash is multiplied by 31 before the second is added, so swapping the two
        // hashes gives a different result.
        result = 31 * result + positionMarker.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PositionedAd{" +
                "ad=" + ad +
                ", positionMarker=" + positionMarker +
                '}';
    }
}
