// Stand-in for the e-book reader SDK's ad placement: an ad at a share (0..1) of the book.
package fi.selbenix.booklibraryui.books;

class AdPlacement {
    final double position;
    final RichieAd ad;

    AdPlacement(double position, RichieAd ad) {
        this.position = position;
        this.ad = ad;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdPlacement)) return false;
        AdPlacement that = (AdPlacement) o;
        return Double.compare(that.position, position) == 0 && ad.equals(that.ad);
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(position).hashCode() + ad.hashCode();
    }
}
