// Stand-in for the e-book reader SDK's ad placement source.
package fi.selbenix.booklibraryui.books;

import java.util.List;

interface AdPlacementProvider {
    interface Completion {
        void onCompletion(List<AdPlacement> adPlacements, Exception exception);
    }

    void adPlacements(Completion completion);
}
