/*
 * Runs each issue from a download request to a state where it can be read, keeping at most one
 * DownloadTask per issue in mTasks. download registers a task built from catalog metadata, and
 * submitDownload then picks a LibraryIssue: the cached one, one loaded from an existing directory,
 * or a newly created one. onLibraryIssue attaches a load delegate and, from the issue's state,
 * chooses the next step: fetch download info and start or continue, resume processing, prepare for
 * presentation, or report ready. Progress, completion, errors and pauses go out as local
 * broadcasts, as DownloadCallbacks calls and as EventListener events. configure must run before
 * download, and the public entry points assert the main thread.
 */
package fi.selbenix.editions.internal.service;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.R;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfo;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.internal.util.LoadDelegateSupport;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.editions.internal.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A single-constant enum, so INSTANCE is the one shared downloader; its field initializers,
 * including the state-change Handler, run when INSTANCE is first touched.
 */
public enum IssueDownloader {
    INSTANCE;

    /**
     * Values stored in DownloadTask.processState: QUEUED on submit, DOWNLOADING and COMPLETING
     * while loading, READY when prepared, and PAUSED or UNKNOWN after a cancel that keeps or drops
     * the data.
     */
    public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
    public static final String PROCESS_STATE_PAUSED      = "PAUSED";
    public static final String PROCESS_STATE_QUEUED      = "QUEUED";
    public static final String PROCESS_STATE_COMPLETING  = "COMPLETING";
    public static final String PROCESS_STATE_READY       = "READY";
    public static final String PROCESS_STATE_UNKNOWN     = "UNKNOWN";

    /**
     * Every broadcast below goes through LocalBroadcastManager and carries EXTRA_UUID, so
     * receivers can filter by issue.
     */
    public static final String ACTION_ISSUE_READY =
            "fi.selbenix.maggio.library.intent.action.ISSUE_READY";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE =
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_DOWNLOAD_COMPLETED =
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED";
    public static final String ACTION_DOWNLOAD_STARTING =
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING";
    public static final String ACTION_PAUSE =
            "fi.selbenix.maggio.library.intent.action.PAUSE";
    /**
     * Sent for load failures, preparation failures and cancels that inform listeners; only the
     * notifyError path also adds EXTRA_MESSAGE.
     */
    public static final String ACTION_ERROR =
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED";

    /**
     * Holds the issue UUID in its toString() form, not as a UUID object.
     */
    public static final String EXTRA_UUID =
            "fi.selbenix.maggio.library.intent.extra.UUID";
    /**
     * An int percentage from 0 to 100, or NO_PROGRESS (-1) when the expected size is unknown or
     * the download is only starting.
     */
    public static final String EXTRA_PROGRESS =
            "fi.selbenix.maggio.library.intent.extra.PROGRESS";
    /**
     * Both byte-count extras are put as floats, because postDownloadProgressBroadcast takes float
     * parameters, so receivers must read them as floats.
     */
    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES =
            "fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES =
            "fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES";
    /**
     * Formatted by getDownloadSpeedString; empty when the speed is zero or negative.
     */
    public static final String EXTRA_DOWNLOAD_SPEED_STRING =
            "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING";
    public static final String EXTRA_MESSAGE =
            "fi.selbenix.maggio.library.intent.extra.MESSAGE";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION =
            "fi.selbenix.maggio.library.intent.extra.PREPARED_FOR_PRESENTATION";

    /**
     * The only message code handled by ProcessStateChangeHandler.
     */
    private static final int MSG_CHANGE_PROCESS_STATE = 1;
    /**
     * Milliseconds that deferred state changes wait before they are applied.
     */
    private static final long DEFAULT_PROCESS_STATE_CHANGE_DELAY = 500;

    /**
     * Created in the field initializer, so it binds to the looper of the thread that first touches
     * INSTANCE.
     */
    private Handler mProcessStateChangeHandler = new ProcessStateChangeHandler(this);

    // used to notify broadcasts
    private LocalBroadcastManager mBroadcastManager;
    private AsyncQueryHandler mQueryHandler;
    /**
     * Base storage choice passed to every DataStorage.issueDownloadDir call.
     */
    private StorageOption mStorageLocation;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;
    /**
     * Supplies issue metadata for new tasks and records whether an issue's data is on disk.
     */
    IssueCatalog mIssueCatalog;
    /**
     * Holds one task per issue, from startDownload until notifyIssueReady, handleIssueOpeningError
     * or a UUID-based cancel removes it. Whether an issue is "downloading" is decided only by
     * presence in this map.
     */
    private final ConcurrentHashMap<UUID,DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Time of the last progress broadcast per issue; removed on ready and on cancel, so the next
     * progress update for that issue posts at once.
     */
    private Map<UUID,Long> mLastNotificationPostDates = new HashMap<>();
    /**
     * These collaborators are set only by configure; download and the callbacks dereference them,
     * so configure has to run first.
     */
    ConfigProvider mConfigProvider;
    MaggioConfigurator mMaggioConfigurator;
    EventListener mEventListener;
    /**
     * Assigned in the constructor rather than in configure; it runs LibraryIssue deletion and ad
     * cleanup.
     */
    Executor mMainThreadExecutor;
    /**
     * Cache of LibraryIssue objects per issue, so later tasks reuse them; filled in
     * onLibraryIssue, pruned by deleteLibraryIssue and emptied by deleteAllIssues.
     */
    private Map<UUID, LibraryIssue> mIssues = new HashMap<>();
    /**
     * Issues with a download-info request outstanding; removing an id here makes the response for
     * it be ignored when it arrives.
     */
    private Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();
    /**
     * Fetched lazily on the first download call; if it is still null, the private download cancels
     * the task with an error.
     */
    private DistDownloadInfoProvider mDownloadInfoProvider;
    private Context mContext;
    ErrorHandler mErrorHandler;

    private static final int NO_PROGRESS = -1;

    IssueDownloader() {
        mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();
    }

    //region Init

    public void configure(
            Context context,
            StorageOption storageLocation,
            IssueCatalog issueCatalog,
            ConfigProvider configProvider,
            EventListener eventListener,
            ErrorHandler errorHandler,
            MaggioConfigurator maggioConfigurator) {
        // Replaces every collaborator on each call, including a new broadcast manager and query
        // handler for the given context.
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mQueryHandler = new DownloadServiceAsyncQueryHandler(context.getContentResolver());
        mStorageLocation = storageLocation;
        mIssueCatalog = issueCatalog;
        mConfigProvider = configProvider;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = maggioConfigurator;
    }

    //endregion

    //region General methods

    public void deleteAllIssues() {
        // Calls Maggio on the caller's thread, unlike deleteLibraryIssue, and leaves mTasks
        // untouched, so running tasks stay registered.
        for (UUID issueId : mIssues.keySet()) {
            mIssuesWaitingForDownloadInformation.remove(issueId);
            LibraryIssue libraryIssue = mIssues.get(issueId);
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        }
        mIssues.clear();
    }

    /**
     * A task that stopped through handleIssueOpeningError is removed from mTasks, so this returns
     * false for it.
     */
    public boolean isIssueDownloading(final UUID issueId) {
        Assertions.assertMainThread();

        return mTasks.get(issueId) != null;
    }

    /**
     * Call to start download using this service.
     * @param issueId The UUID of the Issue.
     * @param listener DownloadCallbacks to be notified about the issue state
     */
    public void download(final UUID issueId, final DownloadCallbacks listener) {
        // Public entry point; it runs on the main thread, and any later work done on other threads
        // comes back through Maggio or provider callbacks.
        Assertions.assertMainThread();

        // Lets Maggio be set up before startDownload and submitDownload call Maggio.getInstance().
        mMaggioConfigurator.ensureMaggio();

        if (mDownloadInfoProvider == null) {
            mDownloadInfoProvider = DistDownloadInfoProviderHolder
                    .INSTANCE.getDownloadInfoProvider();
        }

        Log.debug("uri: " + issueId + ", listener: " + listener);
        DownloadTask task = mTasks.get(issueId);
        // Presence in mTasks is the only duplicate check; on a repeat request the passed listener
        // is neither registered nor called, and the failure goes to the listeners of the running
        // task, which keeps going.
        if (task == null) {
            startDownload(issueId, listener);
        } else {
            Log.warn("Issue is already downloading: " + issueId);
            onDownloadProcessFinished(task, false, new Exception("Issue " +
                    "already being downloaded/processed"));
        }
    }

    /**
     * Can be used for interrupting or canceling an ongoing download.
     * @param deleteData Set to true to also delete the issue data; false keeps the data and
     *                   leaves the download paused.
     */
    public void cancelDownload(UUID issueId, boolean deleteData) {
        Assertions.assertMainThread();

        cancelDownload(issueId, deleteData, false);
    }

    /**
     * With informListeners, listeners get ACTION_ERROR and a failed finish callback; otherwise
     * they get the success callback below. With deleteData false, the data is kept and the
     * state becomes PAUSED.
     */
    private void cancelDownload(UUID issueId, boolean deleteData, boolean informListeners) {
        Assertions.assertMainThread();

        // Resets the progress throttle so a restarted download posts its first progress update
        // immediately.
        mLastNotificationPostDates.remove(issueId);

        final DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            // Keeping the data maps to PAUSED and deleting it maps to UNKNOWN through the
            // keepBaseCanvas flag.
            cancelDownloadTaskAndNotify(issueId, task, !deleteData);
            // The task is already out of mTasks here, so deleteIssue finds no task and only
            // updates the catalog and drops the cached LibraryIssue.
            if (deleteData) {
                deleteIssue(issueId);
                mEventListener.onDownloadCancelled(task.issueValues);
            } else {
                mEventListener.onProcessingStopped(task.issueValues);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + issueId);
        }
        if (informListeners) {
            notifyDownloadError(issueId);
            onDownloadProcessFinished(task, false,
                    new Exception("Download cancelled because an error."));
        } else {
            // When no task was found it does nothing, because
            // onDownloadProcessFinished returns on null.
            onDownloadProcessFinished(task, true, null);
        }
    }

    /**
     * Only the first listener of the old task carries over to the new one; if it was already
     * released, no new download is started. The old DownloadTask
     * object keeps its listener list after it leaves mTasks, which is why it can still be read
     * after the cancel.
     */
    public void cancelAndRestartDownload(UUID issueId) {
        Assertions.assertMainThread();

        // Drop any pending download info request so that its response is ignored
        mIssuesWaitingForDownloadInformation.remove(issueId);

        DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            // Deletes the issue data and, because informListeners is false, sends the old
            // listeners a successful finish before the new task starts.
            cancelDownload(issueId, true, false);
            // Only the DownloadTask constructor calls addListener, so the list holds exactly one
            // entry and index 0 is always present.
            DownloadCallbacks listener = task.listeners.get(0).get();
            if (listener != null) {
                startDownload(issueId, listener);
            }
        }
    }

    /**
     * Marks the issue as not on disk first, then cancels any running task with state UNKNOWN and
     * releases the cached LibraryIssue.
     */
    public void deleteIssue(UUID issueId) {
        mIssueCatalog.updateOnDiskStateForIssue(issueId, false, false, null);
        // If issue is still downloading - cancel the download task
        final DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            cancelDownloadTaskAndNotify(issueId, task, false);
        }
        deleteLibraryIssue(issueId);
    }

    /**
     * The Maggio deletion is posted to the UI executor, but the cache entry is removed at once, so
     * a following submitDownload will not reuse this LibraryIssue.
     */
    private void deleteLibraryIssue(final UUID issueId) {
        mIssuesWaitingForDownloadInformation.remove(issueId);
        LibraryIssue libraryIssue = mIssues.get(issueId);
        if (libraryIssue != null) {
            mMainThreadExecutor.execute(() -> Maggio.getInstance().deleteLibraryIssue(libraryIssue));
            mIssues.remove(issueId);
        }
    }

    /**
     * Deletes the issue directory in the background when it exists; otherwise the completion
     * listener is called right away on this thread.
     */
    public void cleanIssueDownloadDir(Context context, String issueGuid, AdManager adManager,
            final IOUtils.DeleteCompletion listener) {
        File dir = DataStorage.issueDownloadDir(context, mStorageLocation, issueGuid);
        if (dir != null && dir.exists()) {
            IOUtils.deleteDirQuietlyInBackground(dir, listener);
        } else if (listener != null) {
            listener.onDeletionCompleted();
        }
        // Delete unused ads
        File adsDirectory = new File(dir, "ads");
        // The ads subdirectory path is derived from the download directory and handed to adManager
        // on the UI executor, whether or not that directory existed.
        mMainThreadExecutor.execute(() -> adManager.deleteContainer(adsDirectory));
    }

    /**
     * Clearing the waiting flag first makes any pending download-info response be dropped; the
     * PAUSE broadcast goes out even when the data is being deleted, and the task leaves mTasks
     * last.
     */
    private void cancelDownloadTaskAndNotify(UUID issueId, DownloadTask task, boolean cancel) {
        mIssuesWaitingForDownloadInformation.remove(issueId);
        cancelDownload(task, cancel);
        notifyDownloadPaused(issueId);
        mTasks.remove(issueId);
    }

    /**
     * A failing LibraryIssue.cancel is only logged, so the state change below still happens.
     */
    private void cancelDownload(final DownloadTask task, final boolean keepBaseCanvas) {
        if (task.mLibraryIssue != null) {
            try {
                task.mLibraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }

        setIssueProcessState(task, keepBaseCanvas ? PROCESS_STATE_PAUSED : PROCESS_STATE_UNKNOWN);
    }

    //endregion

    //region Download start methods

    private void startDownload(UUID issueUri, DownloadCallbacks listener) {
        // Builds the ContentValues that later steps read back, notably "guid" and
        // "is_available_free", and that EventListener receives with each event.
        ContentValues value = new ContentValues();
        MaggioIssue maggioIssue = mIssueCatalog.issue(issueUri);
        boolean notFound = maggioIssue == null;

        // Sent before the catalog lookup, so even an unknown issue produces a STARTING broadcast.
        notifyDownloadStarting(issueUri);

        if (!notFound) {
            value.put("package_version",
                    maggioIssue.getPackageVersion());
            value.put("metadata_version",
                    maggioIssue.getMetadataVersion());
            value.put("name", maggioIssue.getName());
            value.put("product_name", maggioIssue.getProductName());
            value.put("guid", issueUri.toString());
            value.put("is_available_free", maggioIssue.isAvailableFree());
            value.put("product_tag", maggioIssue.getProductTag());
            value.put("product", maggioIssue.getProduct());
            value.put("organization_tag",
                    maggioIssue.getOrganizationTag());

            DownloadTask task = new DownloadTask(
                    issueUri, value, listener);

            // The task must be in mTasks before submitDownload, because onLibraryIssue looks it up
            // there and stops when it is missing.
            mTasks.put(issueUri, task);

            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + issueUri);
            // No task is registered on this path, so only the passed listener hears of the
            // failure.
            listener.onDownloadProcessFinished(issueUri, false, new Exception("Issue not found"));
        }
    }

    //endregion

    //region Broadcast sending helpers

    private void notifyDownloadStarting(UUID issueUri) {
        // Progress is NO_PROGRESS because no byte counts exist yet.
        Intent intent = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_UUID, issueUri.toString())
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadPaused(UUID issueUri) {
        Intent intent = new Intent(ACTION_PAUSE)
                .putExtra(EXTRA_UUID, issueUri.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadError(UUID issueUri) {
        Intent broadcast = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_UUID, issueUri.toString());
        mBroadcastManager.sendBroadcast(broadcast);
    }

    //endregion

    //region Download submission

    private void submitDownload(DownloadTask task) {
        final UUID issueUri = task.issueId;
        final ContentValues values = task.issueValues;
        // The "guid" value was set from issueUri.toString(), so this is the same id in string
        // form, as Maggio expects.
        final String issueId = values.getAsString("guid");

        final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueUri.toString());

        // Increment number of times started
        task.timesStarted++;

        // Set immediately, with no delay, so the task is QUEUED before any LibraryIssue work
        // starts.
        setIssueProcessState(task, PROCESS_STATE_QUEUED);

        LibraryIssue libraryIssue = mIssues.get(issueUri);

        // Four cases: directory and cached issue mean reuse; directory without cache means loading
        // asynchronously; no directory with a cached issue means recreating the directory and
        // reusing it; anything else means creating a new LibraryIssue.
        if (issueDownloadDir != null && issueDownloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");

            if (libraryIssue != null) {
                // Library issue already in memory
                onLibraryIssue(issueUri, libraryIssue, values);
            } else {
                // Directory for issue already exists, so this means we have downloaded already
                // or started downloading it
                Maggio.getInstance().loadLibraryIssue(issueId,
                        issueDownloadDir, new LoadMaggioIssueListener(
                                task, issueUri, issueId, values, issueDownloadDir));
            }
        } else {
            Log.debug("no previous issue directory, create");

            if (libraryIssue != null && issueDownloadDir != null) {
                // download this issue
                if (!issueDownloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + issueDownloadDir);
                }

                onLibraryIssue(issueUri, libraryIssue, values);
            } else {
                downloadNewIssue(issueDownloadDir, issueUri, issueId, values);
            }
        }
    }

    /**
     * Receives the result of loading an issue from an existing directory and keeps what is needed
     * to fall back to a fresh download.
     */
    private class LoadMaggioIssueListener implements Maggio.LibraryIssueAdditionListener {

        private final DownloadTask mTask;
        private final UUID mIssueId;
        private final String mIssueGuid;
        private final ContentValues mIssueValues;
        private final File mIssueDownloadDir;

        LoadMaggioIssueListener(DownloadTask task, UUID issueId, String issueGuid,
                                ContentValues issueValues, File issueDownloadDir) {
            this.mTask = task;
            this.mIssueId = issueId;
            this.mIssueGuid = issueGuid;
            this.mIssueValues = issueValues;
            this.mIssueDownloadDir = issueDownloadDir;
        }

        /**
         * Continues exactly as if the LibraryIssue had been cached.
         */
        public void onLoadedLibraryIssue(Maggio library, LibraryIssue libraryIssue,
                                         File filePath) {
            // Existing library issue data could be loaded
            onLibraryIssue(mIssueId, libraryIssue, mIssueValues);
        }

        /**
         * Drops the unloadable LibraryIssue and starts a fresh one in the same directory under the
         * same task.
         */
        public void onFailedLoadingLibraryIssue(Maggio library,
                                                String issueId, File filePath, Exception exception) {
            Log.error("issueID: " + issueId + ", filePath: " + filePath,
                    exception);

            // Delete directory and download issue
            deleteIssueDirAndDownload(
                    mIssueDownloadDir, mIssueId, mIssueGuid, mIssueValues);

            // The failure event and failed finish go out while the fresh download already
            // continues, so listeners can see a failure for a task that is still in mTasks.
            mEventListener.onDownloadFailed(mTask.issueValues);
            onDownloadProcessFinished(mTask, false, exception);
        }
    }

    /**
     * Drops the cached LibraryIssue and the waiting flag, then creates a new LibraryIssue for the
     * same directory through downloadNewIssue.
     */
    private void deleteIssueDirAndDownload(
            File issueDownloadDir, UUID issueUri, String issueId, ContentValues values) {

        deleteLibraryIssue(issueUri);

        downloadNewIssue(issueDownloadDir, issueUri, issueId, values);
    }

    /**
     * mkdirs also returns false when the directory already exists, so the warning alone does not
     * stop the download.
     */
    private void downloadNewIssue(File issueDownloadDir, UUID issueUri, String issueId, ContentValues values) {

        if (!issueDownloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + issueDownloadDir);
        }

        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(
                issueId,
                issueDownloadDir);

        onLibraryIssue(issueUri, libraryIssue, values);
    }

    //endregion

    //region State helpers

    private void setIssueProcessState(final DownloadTask task, final String newState) {
        // Writes and logs only on a real change; no broadcast is sent for state changes.
        if (!newState.equals(task.processState)) {
            task.processState = newState;
            Log.debug("process state updated to: " + newState + " for " + task.issueId);
        }
    }
    /**
     * Returns early if the task is already in newState; otherwise the change is applied
     * delayInMills later through the handler.
     */
    private void setIssueProcessState(final DownloadTask task, final String newState,
                                      long delayInMills) {
        if (newState.equals(task.processState)) {
            return;
        }
        ChangeStateData changeStateInfo = new ChangeStateData(task, newState);
        // Removes every pending change, whatever task it was for, so repeated calls within the
        // delay keep postponing it; with progress every 100 ms, the change lands 500 ms after the
        // last call.
        mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
        mProcessStateChangeHandler.sendMessageDelayed(
                mProcessStateChangeHandler.obtainMessage(
                        MSG_CHANGE_PROCESS_STATE, changeStateInfo), delayInMills);
    }

    /**
     * Carries a deferred state change from setIssueProcessState to the handler.
     */
    private static final class ChangeStateData {

        final DownloadTask task;
        final String newState;

        private ChangeStateData(DownloadTask task, String newState) {
            this.task = task;
            this.newState = newState;
        }

        /**
         * Equality and hash code use only newState, so two changes with the same state count as
         * equal even for different tasks.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChangeStateData that = (ChangeStateData) o;
            return newState != null
                    ? newState.equals(that.newState)
                    : that.newState == null;
        }

        @Override
        public int hashCode() {
            return newState != null ? newState.hashCode() : 0;
        }
    }

    /**
     * Holds the downloader weakly and applies deferred state changes on its looper.
     */
    private static class ProcessStateChangeHandler extends Handler {
        private final WeakReference<IssueDownloader> mService;

        ProcessStateChangeHandler(IssueDownloader service) {
            // requireNonNull throws if the initializing thread has no Looper, so INSTANCE must
            // first be touched on a looper thread.
            super(Objects.requireNonNull(Looper.myLooper()));
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_PROCESS_STATE:
                    ChangeStateData data = (ChangeStateData) msg.obj;
                    // Goes through the immediate overload, which does nothing if the task already
                    // reached that state.
                    mService.get().setIssueProcessState(data.task, data.newState);
                    break;
                default:
                    break;
            }
        }
    }

    //endregion

    //region Download progress callback handling

    private void notifyIssueReady(final UUID issueUri,
                                  final LibraryIssue libraryIssue) {
        // Finishes a task: records the event, sets READY, marks the issue as on disk, broadcasts,
        // calls every live listener and finally drops the task from mTasks.
        Log.debug("notifyIssueReady for " + issueUri);

        mLastNotificationPostDates.remove(issueUri);
        final DownloadTask task = mTasks.get(issueUri);

        if (task != null) {
            writeEventIssueReady(task.issueValues);

            // Drops pending deferred changes so that a delayed DOWNLOADING or COMPLETING cannot
            // later overwrite READY.
            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);

            IssueDownloader.this.setIssueProcessState(task, PROCESS_STATE_READY);

            // Applied again here because this path is also reached directly from onLibraryIssue
            // without startPreparingForPresentation.
            libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

            Log.debug("notifying " + task.listeners.size() + " listeners");

            // The catalog is updated before the broadcast, so receivers already see the issue as
            // on disk.
            mIssueCatalog.updateOnDiskStateForIssue(issueUri, true, true, new Date());

            final Intent intent = new Intent(ACTION_ISSUE_READY).putExtra(
                    EXTRA_UUID, task.issueId.toString());
            mBroadcastManager.sendBroadcast(intent);

            for (WeakReference<DownloadCallbacks> listenerRef : task.listeners) {
                DownloadCallbacks listener = listenerRef.get();

                if (listener != null) {
                    // Each listener gets onIssueReady and then onDownloadProcessFinished, with
                    // success true and a null throwable.
                    listener.onIssueReady(issueUri,
                            libraryIssue.intentForReadingActivity(
                                    mContext, mAnalyticsListener));

                    // Notify download task is finished.
                    listener.onDownloadProcessFinished(issueUri, true, null);
                } else {
                    Log.warn("not notifying about issue ready, listener already released");
                }
            }

            // notification is done, no longer need to report this status
            mTasks.remove(issueUri);
        } else {
            Log.warn("there was no task for uri: " + issueUri);
        }
    }

    /**
     * Turns raw byte counts from the load delegate into throttled progress broadcasts and a
     * deferred DOWNLOADING state.
     */
    private void notifyDownloadProgressed(final UUID issueUri,
                                          final long downloadedBytes,
                                          final long expectedBytes,
                                          final double bytesPerSec,
                                          final boolean preparedForPresentation) {
        // Updates arriving after the task was finished or cancelled are dropped.
        final DownloadTask task = mTasks.get(issueUri);

        if (task == null) {
            return;
        }

        // estimated sizes are tricky; let the readers show indeterminate progress for files
        // without expected file size.
        final boolean expectedFilesize = expectedBytes > 0;

        // Deferred by 500 ms, so a burst of progress updates changes the state once rather than on
        // each update.
        setIssueProcessState(task, PROCESS_STATE_DOWNLOADING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);
        // Throttle progress broadcasts to at most one per 250 ms per issue.
        long lastPostTimestamp = 0;

        // With no stored time the timestamp stays 0, so the first update for an issue always
        // posts.
        if (mLastNotificationPostDates.containsKey(issueUri)) {
            lastPostTimestamp = mLastNotificationPostDates.get(issueUri);
        }

        final long now = System.currentTimeMillis();
        // With a last post at 1000 ms, an update at 1200 ms is skipped and one at 1250 ms is
        // posted and recorded.
        final boolean moreThan250MillisAgo = now - lastPostTimestamp >= 250;

        if (moreThan250MillisAgo) {
            postDownloadProgressBroadcast(issueUri, downloadedBytes, expectedBytes,
                    bytesPerSec, preparedForPresentation, expectedFilesize);

            mLastNotificationPostDates.put(issueUri, now);
        }
    }

    /**
     * Byte counts are passed as floats so the percentage below uses floating-point division.
     */
    private void postDownloadProgressBroadcast(UUID issueUri, float downloadedBytes,
                                               float expectedBytes, double bytesPerSecond, boolean preparedForPresentation,
                                               boolean expectedFilesize) {
        final Intent progressIntent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        // For 512000 of 2048000 bytes, 512000 / 2048000 * 100 = 25.0, cast to 25; with no expected
        // size it is -1.
        progressIntent.putExtra(EXTRA_PROGRESS, expectedFilesize ?
                (int) (downloadedBytes / expectedBytes * 100) : NO_PROGRESS);
        progressIntent.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
        progressIntent.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
        progressIntent.putExtra(EXTRA_UUID, issueUri.toString());
        progressIntent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING,
                getDownloadSpeedString(bytesPerSecond));
        progressIntent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION,
                preparedForPresentation);
        mBroadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * 2621440 B/s is 2560 kB/s, which is above 1024, so it shows as "2.5 MB/s"; 512000 B/s is 500
     * kB/s and shows as "500 kB/s"; zero gives "".
     */
    private static String getDownloadSpeedString(double bytesPerSecond) {
        String speedString = "";

        if (bytesPerSecond > 0) {
            double speedKbps = bytesPerSecond / 1024;

            if (speedKbps > 1024) {
                speedString = String.format(
                        Locale.US, "%.1f", speedKbps / 1024) + " MB/s";
            } else {
                speedString = String.format(
                        Locale.US, "%.0f", speedKbps) + " kB/s";
            }
        }

        return speedString;
    }

    /**
     * Reports the end of downloading, before processing or preparation finish, and moves the task
     * to COMPLETING after the delay.
     */
    private void notifyDownloadCompleted(UUID issueUri) {
        Log.debug("download completed for: " + issueUri);
        DownloadTask task = mTasks.get(issueUri);
        // Elapsed time counts from DownloadTask construction, so it includes queueing and the
        // download-info request.
        writeEventDownloadCompleted(task);

        setIssueProcessState(task, PROCESS_STATE_COMPLETING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);
        Intent progressIntent = new Intent(
                ACTION_DOWNLOAD_COMPLETED)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * The exception text appears only when isDebug is true; a null exception gives an empty
     * detail, and the generic message is used as is.
     */
    private void notifyError(
            final DownloadTask task, final Exception exception) {

        String detailString = "";
        if (mConfigProvider.isDebug() && exception != null) {
            detailString = " (" + exception.toString() + ")";
        }

        String message = mLocaleContext.getString(
                R.string.ui_error_generic_issue_open_error, detailString);

        notifyError(task, message);
    }

    /**
     * Broadcasts ACTION_ERROR with the ready-made message; the task is only read, not removed.
     */
    private void notifyError(final DownloadTask task, final String message) {
        Intent intent = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts asynchronously preparing the given {@link LibraryIssue} for presentation.
     */
    private void startPreparingForPresentation(
            final DownloadTask task,
            final UUID issueUri,
            final LibraryIssue libraryIssue) {

        Log.verbose("startPreparingForPresentation, uri: " + issueUri);

        // Deferred like the download state, so a short preparation may reach READY before
        // COMPLETING would apply; notifyIssueReady then cancels that pending change.
        setIssueProcessState(task, PROCESS_STATE_COMPLETING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

        // Success ends in notifyIssueReady; failure reports to ErrorHandler, broadcasts the error
        // and cancels with data deleted and listeners informed.
        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                notifyIssueReady(issueUri, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(
                    LibraryIssue libraryIssue, Exception exception) {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: "
                                + libraryIssue, exception);

                notifyError(task, exception);
                cancelDownload(issueUri, true, true);
            }
        });
    }

    //endregion

    //region Maggio library issue handling

    private void onLibraryIssue(
            final UUID issueUri,
            final LibraryIssue libraryIssue,
            final ContentValues values) {
        // Central dispatcher: binds the LibraryIssue to the task, installs the load delegate that
        // reports back here, then picks the next step from the issue's state.
        Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + values);
        final DownloadTask task = mTasks.get(issueUri);
        // The task may have been cancelled while a LibraryIssue was loading asynchronously; the
        // result is then ignored.
        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: "
                            + issueUri);
            return;
        }

        // Remember the libraryIssue so that later download tasks for this issue can reuse it
        if (!mIssues.containsKey(issueUri)) {
            // The first LibraryIssue stored for an issue stays in the cache; a later one is not
            // put into mIssues, though it is still used for this task.
            mIssues.put(issueUri, libraryIssue);
        }

        // Kept on the task so that cancel and the download starters act on this LibraryIssue.
        task.mLibraryIssue = libraryIssue;

        String issue = issueUri.toString();
        final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issue);

        // The delegate's callbacks capture this task directly, so they keep using it even after it
        // leaves mTasks.
        libraryIssue.setLoadDelegate(new LoadDelegateSupport() {
            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean isArchive) {
                // Without download info, data passes through undecrypted.
                if (task.downloadInfo == null) {
                    return NoOpDataProcessor.INSTANCE;
                }

                String dataEncryptionIv = task.downloadInfo.getIv();
                String dataEncryptionKey = task.downloadInfo.getDecryptKey();

                // The text "null" counts as missing, like an empty string. With no IV in the
                // download info, the data IV (from the info or config) is used with the key as
                // given.
                if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
                    dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);

                    if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
                        throw new IllegalStateException(
                                "no dataEncryptionIV in who-am-i data");
                    }

                    return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, dataEncryptionKey);
                } else {
                    // When both key and IV are present, the hex key is decrypted with the
                    // configured key and the info IV, re-encoded as hex, and paired with the data
                    // IV.
                    if (!TextUtils.isEmpty(dataEncryptionKey) && !TextUtils.isEmpty(dataEncryptionIv)) {
                        String productsEncryptionKey = getDataEncryptionKey();
                        String productsEncryptionIv = getDataEncryptionIv(task.downloadInfo);

                        if (TextUtils.isEmpty(productsEncryptionIv) || TextUtils.isEmpty(productsEncryptionKey)) {
                            throw new IllegalStateException(
                                    "no encryption keys in who-am-i data");
                        }

                        byte[] decodedRawEncryptionKey =
                                StringUtils.decryptBytes(StringUtils.hexStringToByteArray(dataEncryptionKey),
                                        productsEncryptionKey, dataEncryptionIv);

                        String encryptionKey = StringUtils.byteArrayToHexString(decodedRawEncryptionKey);
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(
                                productsEncryptionIv, encryptionKey);
                    } else {
                        // With no usable key, only a preview configuration may read plain data;
                        // any other configuration fails with an exception.
                        if (mConfigProvider.isPreview()) {
                            return NoOpDataProcessor.INSTANCE;
                        }
                        else {
                            throw new IllegalStateException(
                                    "no encryption keys in issue data for non preview app");
                        }
                    }
                }
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                notifyDownloadCompleted(issueUri);
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long byteCount,
                                                       long expectedByteCount) {
                // Speed and preparation flags are read from the LibraryIssue at callback time and
                // passed along with the counts.
                notifyDownloadProgressed(issueUri, byteCount, expectedByteCount,
                        libraryIssue.getLoadState().getCurrentDownloadSpeed(),
                        libraryIssue.isPreparedForPresentation());
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue,
                                               Exception error) {
                // The exception may be passed with NULL value.
                if (error != null && error.getCause() instanceof FileNotFoundException) {

                    // A missing file below the error leads to a fresh download in the same
                    // directory under the same task, with no error broadcast.
                    deleteIssueDirAndDownload(
                            issueDownloadDir, issueUri, issue, values);
                } else {
                    // If loading did not finish downloading, the task is cancelled; otherwise it
                    // is cancelled with data kept and listeners told of failure.
                    if (libraryIssue.getLoadState() != null &&
                            !libraryIssue.getLoadState().isDoneDownloading()) {

                        Log.error(
                                "libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " +
                                        libraryIssue + ", " + error);
                        // A DownloadErrorException keeps the data, leaving the issue PAUSED; any
                        // other error deletes it, leaving it UNKNOWN.
                        boolean deleteData = !(error instanceof DownloadErrorException);
                        cancelDownload(issueUri, deleteData, false);
                    } else {
                        Log.warn("libraryIssueLoadFailed, already downloaded, ignoring " +
                                        "error, libraryIssue: " + libraryIssue, error);
                        cancelDownload(issueUri, false, true);
                    }

                    // Sent after the cancel, using the captured task, which is already out of
                    // mTasks at this point.
                    notifyError(task, error);
                }
            }

            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");
                // Set immediately, without the delay the progress path uses.
                setIssueProcessState(task, PROCESS_STATE_DOWNLOADING);
                mEventListener.onDownloadBegan(task.issueValues);
            }

            @Override public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
                setIssueProcessState(task, PROCESS_STATE_DOWNLOADING);
                mEventListener.onDownloadResumed(task.issueValues);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(
                    LibraryIssue libraryIssue) {
                // Marks the data as on disk as soon as it can be prepared, before preparation
                // succeeds.
                mIssueCatalog.updateOnDiskStateForIssue(issueUri, true, true, new Date());
                startPreparingForPresentation(task, issueUri, libraryIssue);
            }

            @Override public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
                mEventListener.onProcessingCompleted(task.issueValues);
            }
        });

        // Checked in this order: already prepared, ready to prepare, then idle states (start,
        // continue download, continue processing); a LibraryIssue that is still loading counts as
        // an error.
        if (libraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(issueUri, libraryIssue);
        } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, issueUri, libraryIssue);
        } else if (!libraryIssue.isLoading()) {
            // An issue that is idle and not startable, continuable or resumable ends up in
            // handleIssueOpeningError.
            if (libraryIssue.isDownloadStartable()) {
                startDownload(task);
            } else if (libraryIssue.isDownloadContinuable()) {
                continueDownload(task);
            } else if (libraryIssue.isProcessingContinuable()) {
                libraryIssue.continueProcessing();
                mEventListener.onProcessingResumed(task.issueValues);
            } else {
                Log.error("no options to process libraryIssue: " + libraryIssue);
                // Leaves the task PAUSED, so the data is kept and a later download can try again.
                handleIssueOpeningError(task);
            }
        } else {
            Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
            handleIssueOpeningError(task);
        }
    }

    /**
     * The task-level cancel sets PAUSED, and the task is then removed from mTasks, so a later
     * download() for this issue can start again.
     */
    private void handleIssueOpeningError(final DownloadTask task) {
        // A null exception gives the generic error message without details.
        notifyError(task, (Exception) null);
        cancelDownload(task, true);
        mTasks.remove(task.issueId);
    }

    private String getDataEncryptionKey() {
        return mConfigProvider.dataEncryptionKey();
    }

    /**
     * The download info's data IV wins; the configured IV is the fallback when it is empty.
     */
    private String getDataEncryptionIv(DistDownloadInfo downloadInfo) {
        String ivValue = downloadInfo.getDataIv();

        if (TextUtils.isEmpty(ivValue)) {
            ivValue = mConfigProvider.dataEncryptionIv();
        }

        return ivValue;
    }

    //endregion

    //region Download starters

    private void startDownload(final DownloadTask task) {
        // Both starters defer to download(task, continue), which first fetches download info.
        download(task, false);
    }

    private void continueDownload(final DownloadTask task) {
        download(task, true);
    }

    /**
     * Requests download info asynchronously and starts or continues the LibraryIssue only if the
     * request is still wanted when the answer arrives.
     */
    private void download(final DownloadTask task, final boolean continueDownload) {
        final ContentValues values = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;

        if (mDownloadInfoProvider != null) {
            final String issueGuid = values.getAsString("guid");
            // A missing "is_available_free" counts as false instead of throwing on unboxing.
            boolean isAvailableFree = values.get("is_available_free") != null
                    && values.getAsBoolean("is_available_free");

            // Marks the request as outstanding; a cancel or deletion that clears this mark makes
            // the response be dropped.
            mIssuesWaitingForDownloadInformation.add(task.issueId);
            mDownloadInfoProvider.downloadInfo(issueGuid, isAvailableFree, (downloadInfo, error, errorCode) -> {
                // Drops responses for requests cleared by cancel, delete or restart in the
                // meantime.
                if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
                    return;
                }

                mIssuesWaitingForDownloadInformation.remove(task.issueId);

                if (downloadInfo != null) {
                    // Stored before the download starts, since the load delegate's data processor
                    // reads it for decryption.
                    task.downloadInfo = downloadInfo;

                    if (continueDownload) {
                        // Continuing passes nulls, reusing what the LibraryIssue already holds;
                        // only a fresh start passes the URLs and versions from the info.
                        libraryIssue.continueDownload(null, null);
                    } else {
                        libraryIssue.startDownload(
                                downloadInfo.getArchiveUrl(),
                                downloadInfo.getMetadataUrl(),
                                downloadInfo.getArchiveVersion(),
                                downloadInfo.getMetadataVersion(),
                                downloadInfo.getVariantName(),
                                null,
                                null,
                                true
                        );
                    }
                } else {
                    // Deletes the data and sends listeners a failed finish and an ACTION_ERROR
                    // broadcast before the branches below.
                    cancelDownload(task.issueId, true, true);
                    // Missing entitlements get their own callback on each live listener, in
                    // addition to the failed finish already sent.
                    if (errorCode == DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS) {
                        for (WeakReference<DownloadCallbacks> listenerRef : task.listeners) {
                            DownloadCallbacks listener = listenerRef.get();

                            if (listener != null) {
                                listener.onIssueDownloadFailedWithNoEntitlements(task.issueId);
                            } else {
                                Log.warn("not notifying about issue ready, listener already released");
                            }
                        }
                    } else {
                        // The listeners already got a failed finish from the cancel above; this
                        // second one carries the error code in its message.
                        onDownloadProcessFinished(task,false, new Exception("Unable to get download info" +
                                        errorCode));
                    }
                }
            });
        } else {
            Log.error("download info provider not set!");
            cancelDownload(task.issueId, true, true);
        }
    }

    //endregion

    //region Event listening and processing

    private void writeEventDownloadCompleted(DownloadTask task) {
        // Elapsed milliseconds since the task object was created.
        long millisSinceStart = System.currentTimeMillis() - task.startMillis;
        mEventListener.onDownloadCompleted(task.issueValues, millisSinceStart);
    }

    private void writeEventIssueReady(ContentValues values) {
        mEventListener.onDownloadedIssueIsReadyToRead(values);
    }

    /**
     * Does nothing for a null task, so callers may pass the result of a lookup in mTasks directly;
     * cleared weak listeners are skipped with a warning.
     */
    private void onDownloadProcessFinished(DownloadTask task, Boolean success, Throwable throwable) {
        if (task == null) {
            return;
        }
        for (WeakReference<DownloadCallbacks> listenerRef : task.listeners) {
            DownloadCallbacks listener = listenerRef.get();

            if (listener != null) {
                listener.onDownloadProcessFinished(task.issueId, success, throwable);
            } else {
                Log.warn("not notifying about issue ready, listener already released");
            }
        }
    }

    //endregion

    //region Inner helper types

    public interface DownloadCallbacks {
        /**
         * The intent comes from LibraryIssue.intentForReadingActivity and is delivered just before
         * a successful onDownloadProcessFinished.
         */
        void onIssueReady(UUID id, Intent intent);
        /**
         * Called only when the download-info request fails with NO_ENTITLEMENTS, after the task
         * was already cancelled.
         */
        void onIssueDownloadFailedWithNoEntitlements(UUID issueId);
        /**
         * success is true for ready and for plain cancels, and false with a throwable for failures
         * and duplicate requests.
         */
        void onDownloadProcessFinished(UUID id, Boolean success, Throwable throwable);
    }

    /**
     * Per-issue state shared by the download steps from startDownload until the task is removed
     * from mTasks.
     */
    private static class DownloadTask {
        String processState;
        UUID issueId;
        ContentValues issueValues;
        String notificationTag;
        /**
         * Weak references, so a registered caller such as a screen is not kept alive by a long
         * download.
         */
        ArrayList<WeakReference<DownloadCallbacks>> listeners = new ArrayList<>();
        /**
         * Set when the task is constructed, used for the completion duration.
         */
        long startMillis = System.currentTimeMillis();
        LibraryIssue mLibraryIssue;
        /**
         * Null until the download-info response arrives; the data processor treats null as no
         * encryption.
         */
        DistDownloadInfo downloadInfo;
        int timesStarted;

        DownloadTask(UUID issueId, ContentValues issueValues,
                     DownloadCallbacks listener) {
            this.issueId = issueId;
            this.issueValues = issueValues;
            addListener(listener);
        }

        /**
         * Null throws; while scanning, cleared entries are pruned, and an identical listener
         * already present is not added twice.
         */
        void addListener(final DownloadCallbacks listener) {
            if (listener == null) throw new IllegalArgumentException("listener must be non null");

            Iterator<WeakReference<DownloadCallbacks>> iter = listeners.iterator();
            while (iter.hasNext()) {
                DownloadCallbacks existing = iter.next().get();
                if (existing == null) {
                    Log.warn("existing listener already detached, removing entry");
                    iter.remove();
                } else if (existing == listener) {
                    Log.debug("listener already registered: " + listener);
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    private static class DownloadServiceAsyncQueryHandler extends AsyncQueryHandler {

        DownloadServiceAsyncQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }
    }

    /**
     * Configuration read during downloads: isDebug adds exception text to error messages,
     * isPreview allows reading without keys, the key and IV take part in decryption, and the zoom
     * factor is set on each LibraryIssue.
     */
    public interface ConfigProvider {
        boolean isDebug();

        boolean isPreview();

        String dataEncryptionKey();

        String dataEncryptionIv();

        float issueMaxZoomFactor();
    }

    /**
     * Lifecycle events, each given the task's issue ContentValues; onDownloadCompleted also gets
     * the milliseconds since the task was created.
     */
    public interface EventListener {

        void onDownloadBegan(final ContentValues issueValues);
        void onDownloadCompleted(final ContentValues issueValues, long millisSinceDownloadBegan);

        void onDownloadResumed(final ContentValues issueValues);

        void onDownloadCancelled(final ContentValues issueValues);

        void onDownloadedIssueIsReadyToRead(final ContentValues issueValues);

        void onDownloadFailed(final ContentValues issueValues);

        void onProcessingCompleted(ContentValues issueValues);

        void onProcessingStopped(final ContentValues issueValues);

        void onProcessingResumed(ContentValues issueValues);
    }

    /**
     * Called at the start of every public download request, before Maggio is used.
     */
    public interface MaggioConfigurator {
        void ensureMaggio();
    }

    /**
     * Receives only presentation-preparation failures, with a message naming the LibraryIssue.
     */
    public interface ErrorHandler {
        void onIssuePreparationFailed(String errorMessage, Throwable exception);
    }

    //endregion
}
