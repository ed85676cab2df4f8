/*
 * Keeps each book's ad placement list in a JSON file whose location the PathProvider gives for the
 * book id. Loading reads the file on the file-system executor and then hands the result to the
 * main-thread executor, so the Completion runs through that executor. Storing turns the placements
 * into JSON on the caller's thread, and only the disk write is queued. When loading fails, the
 * list and date stay null and the exception says whether the file was missing or unreadable.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;

class PerBookAdPlacementsStore {
    interface Completion {
        void onCompletion(List<AdPlacement> adPlacements, Date lastUpdatedDate, Exception exception);
    }

    interface PathProvider {
        File adPlacementsPath(Guid bookIdentifier);
    }

    private final Executor mFileSystemExecutor;
    private final Executor mMainThreadExecutor;
    private final PathProvider mPathProvider;

    PerBookAdPlacementsStore(Executor mainThreadExecutor, Executor fileSystemExecutor, PathProvider pathProvider) {
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadExecutor = mainThreadExecutor;
        mPathProvider = pathProvider;
    }

    void loadAdPlacements(final Guid bookId, final Completion completion) {
        // The path is resolved on the calling thread before the read is queued, so the
        // PathProvider is never called from the file-system executor.
        final File path = mPathProvider.adPlacementsPath(bookId);
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<AdPlacement> adPlacements = null;
                Date lastUpdatedDate = null;
                Exception exception = null;

                if (path.exists()) {
                    final JSONArray json = Helpers.loadJsonArray(path);
                    if (json != null) {
                        adPlacements = AdPlacementsSerialization.adPlacementsFromJson(json);
                        // The file's modification time is reported as the date the placements were
                        // last updated.
                        lastUpdatedDate = new Date(path.lastModified());
                    } else {
                        exception = new Exception("Could not load JSON from disk.");
                    }
                } else {
                    exception = new Exception("Path does not exist.");
                }

                // These copies exist because the inner Runnable can only capture final locals, and
                // the three variables above are reassigned.
                final List<AdPlacement> adPlacementsFinal = adPlacements;
                final Date lastUpdatedDateFinal = lastUpdatedDate;
                final Exception exceptionFinal = exception;

                mMainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onCompletion(adPlacementsFinal, lastUpdatedDateFinal, exceptionFinal);
                    }
                });
            }
        });
    }

    void storeAdPlacements(List<AdPlacement> adPlacements, final Guid bookId) {
        final JSONArray json = AdPlacementsSerialization.jsonFromAdPlacements(adPlacements);
        // If serialization fails, the failure is only logged and the file on disk is left
        // unchanged.
        if (json == null) {
            Log.error("Could not create JSON.");
            return;
        }
        final File path = mPathProvider.adPlacementsPath(bookId);
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The caller gets no completion and is not told whether the write worked.
                Helpers.saveStringToDisk(path, json.toString());
            }
        });
    }
}
