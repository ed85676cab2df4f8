/*
 * Builds a sorted list of positioned ads from a book's ad placements and tells listeners, held
 * weakly, when the placements change. Placements are fetched lazily through the
 * AdPlacementsProvider. positionedAds() starts a fetch and returns an empty list until a non-null
 * result has been cached. Each new result that differs from the cache replaces it, and every live
 * listener then gets a rebuilt list. Each placement's position is mapped against the Toc, and
 * placements whose position cannot be mapped are left out.
 */
package fi.selbenix.booklibraryui.books;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class PositionedAdProvider {
    interface AdPlacementsProvider {
        void adPlacements(AdPlacementProvider.Completion completion);
    }

    interface Listener {
        void onDidChangePositionedAds(List<PositionedAd> positionedAds);
    }

    private final AdPlacementsProvider mAdPlacementsProvider;
    private final Toc mToc;
    /**
     * Weak references keep the provider from holding listeners alive. Cleared references are
     * skipped when notifying but are never removed from the list.
     */
    private final List<WeakReference<Listener>> mListeners = new ArrayList<>();

    /**
     * Stops overlapping fetches. It is cleared in the completion whether or not the fetch
     * succeeded.
     */
    private boolean mIsFetchingAdPlacements;
    private List<AdPlacement> mAdPlacements;

    PositionedAdProvider(AdPlacementsProvider adPlacementsProvider, Toc toc) {
        mAdPlacementsProvider = adPlacementsProvider;
        mToc = toc;
    }

    void addListener(Listener listener) {
        boolean alreadyHasListener = false;
        for (WeakReference<Listener> weakReference : mListeners) {
            Listener existingListener = weakReference.get();
            // Listeners are compared by identity, so adding the same object twice does nothing.
            if (existingListener != null && existingListener == listener) {
                alreadyHasListener = true;
                break;
            }
        }

        if (!alreadyHasListener) {
            mListeners.add(new WeakReference<Listener>(listener));
        }
    }

    void startUpdating() {
        if (mIsFetchingAdPlacements) {
            return;
        }

        mIsFetchingAdPlacements = true;

        mAdPlacementsProvider.adPlacements(new AdPlacementProvider.Completion() {
            @Override
            public void onCompletion(List<AdPlacement> adPlacements, Exception exception) {
                mIsFetchingAdPlacements = false;

                // A failed fetch, with a null list, keeps any earlier cached placements and
                // ignores the exception. While nothing is cached, the next positionedAds() call
                // tries again.
                if (adPlacements != null) {
                    onDidReceiveAdPlacements(adPlacements);
                }
            }
        });
    }

    List<PositionedAd> positionedAds() {
        if (mAdPlacements == null) {
            startUpdating();
            // The caller learns about the real ads later, through onDidChangePositionedAds.
            return new ArrayList<>();
        } else {
            // The list is rebuilt on every call, and the result is not cached.
            return createPositionedAds(mToc, mAdPlacements);
        }
    }

    private void onDidReceiveAdPlacements(List<AdPlacement> adPlacements) {
        // If the fetched list equals the cached one, listeners are not notified again.
        if (mAdPlacements != null && mAdPlacements.equals(adPlacements)) {
            return;
        }
        // The cache must be set before notifying, because each listener is sent positionedAds(),
        // which would otherwise start another fetch and return an empty list.
        mAdPlacements = adPlacements;
        notifyListenersReceivedAdPlacements();
    }

    private static List<PositionedAd> createPositionedAds(Toc toc, List<AdPlacement> adPlacements) {
        List<PositionedAd> positionedAds = new ArrayList<>();

        for (AdPlacement adPlacement : adPlacements) {
            PositionMarker positionMarker = AdPositionConverter.positionMarker(adPlacement.position, toc);
            if (positionMarker == null) {
                continue;
            }

            positionedAds.add(new PositionedAd(adPlacement.ad, positionMarker));
        }

        // The result is sorted in ascending PositionMarker order, whatever order the placements
        // arrived in.
        Collections.sort(positionedAds, new Comparator<PositionedAd>() {
            @Override
            public int compare(PositionedAd o1, PositionedAd o2) {
                return o1.positionMarker.compareTo(o2.positionMarker);
            }
        });

        return positionedAds;
    }

    private void notifyListenersReceivedAdPlacements() {
        for (WeakReference<Listener> existingListener : mListeners) {
            Listener listener = existingListener.get();
            if (listener == null) {
                continue;
            }

            // Each listener gets its own newly built list.
            listener.onDidChangePositionedAds(positionedAds());
        }
    }
}
