// Stand-in for the e-paper reader library's entry point: one instance, configured by the app,
// that creates, loads and deletes the library issues (LibraryIssue) and carries the reader's
// settings. It places no ads (the ad manager is only kept) and keeps no bookmarks.
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.reader.analytics.ReaderAnalyticsListener;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Maggio {
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio library, LibraryIssue libraryIssue, File filePath);

        void onFailedLoadingLibraryIssue(Maggio library, String issueId, File filePath, Exception exception);
    }

    private static volatile Maggio instance;
    private static final Map<String, ReaderAnalyticsListener> readerAnalyticsListeners = new ConcurrentHashMap<>();
    /** The issue last created or loaded for each id, kept across instances. */
    private static final Map<String, LibraryIssue> issues = new ConcurrentHashMap<>();

    private final Context context;
    private final Object adManager;
    private final Display display;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BookmarksGateway bookmarksGateway;
    private boolean disablePreplacedAds;
    private boolean enableCrosswords;

    private Maggio(Object adManager, Display display, Context context) {
        this.adManager = adManager;
        this.display = display;
        this.context = context.getApplicationContext();
    }

    /** Replaces the instance; the settings start over, the issues stay. */
    public static void configureInstance(Object adManager, Display display, Context context) {
        instance = new Maggio(adManager, display, context);
    }

    public static Maggio getInstance() {
        Maggio maggio = instance;
        if (maggio == null) throw new IllegalStateException("Maggio.configureInstance has not been called");
        return maggio;
    }

    /** Whether the reader puts crosswords on pages; false while no instance is configured. */
    public static boolean crosswordsEnabled() {
        Maggio maggio = instance;
        return maggio != null && maggio.enableCrosswords;
    }

    private static void invalidateInstance() {
        instance = null;
    }

    private void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        this.bookmarksGateway = bookmarksGateway;
    }

    private void setDisablePreplacedAds(boolean disablePreplacedAds) {
        this.disablePreplacedAds = disablePreplacedAds;
    }

    private void setEnableCrosswords(boolean enableCrosswords) {
        this.enableCrosswords = enableCrosswords;
    }

    static void setReaderAnalyticsListener(String issueId, ReaderAnalyticsListener listener) {
        if (listener == null) readerAnalyticsListeners.remove(issueId);
        else readerAnalyticsListeners.put(issueId, listener);
    }

    public static ReaderAnalyticsListener readerAnalyticsListener(String issueId) {
        return readerAnalyticsListeners.get(issueId);
    }

    /** A new issue in dir; whatever dir held is deleted. */
    public LibraryIssue createLibraryIssue(String issueId, File dir) {
        Helpers.deleteDirectory(dir);
        dir.mkdirs();
        LibraryIssue issue = new LibraryIssue(issueId, dir, null);
        issues.put(issueId, issue);
        return issue;
    }

    /** Reads the issue kept in dir on a background thread; the listener is called on the main thread. */
    public void loadLibraryIssue(final String issueId, final File dir, final LibraryIssueAdditionListener listener) {
        new Thread(() -> {
            try {
                if (!dir.isDirectory()) throw new FileNotFoundException(dir.getPath());
                JSONObject state = LibraryIssue.readState(dir);
                LibraryIssue issue = new LibraryIssue(issueId, dir, state);
                issues.put(issueId, issue);
                mainHandler.post(() -> listener.onLoadedLibraryIssue(this, issue, dir));
            } catch (Exception e) {
                mainHandler.post(() -> listener.onFailedLoadingLibraryIssue(this, issueId, dir, e));
            }
        }, "Maggio load " + issueId).start();
    }

    /**
     * Stops the issue and deletes its folder, unless a newer issue was created or loaded in it
     * since.
     */
    public void deleteLibraryIssue(LibraryIssue issue) {
        if (issue == null) return;
        issue.cancel();
        if (issues.remove(issue.getIssueId(), issue)) {
            Helpers.deleteDirectory(issue.getDirectory());
        }
    }
}
