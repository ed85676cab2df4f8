// Stand-in for the e-paper reader library's library issue: one issue's download, unpacking and
// preparation in its own folder, plus the intent of its reading activity (ReaderActivity).
//
// What it downloads, for the stand-in server:
// - startDownload gets an archive URL and a metadata URL (plain GET over HttpURLConnection, 2xx).
// - Each file is passed through the DataProcessor the load delegate hands out for it, then read
//   as a zip archive and unpacked into the issue's folder (entry names are paths in that folder).
//   The app's processor for encrypted issues is AES/CBC/NoPadding (CryptorDataProcessor): the
//   zip's bytes are padded with zero bytes to a multiple of 16 and encrypted with the issue key
//   and data IV, both hex strings (a 16-byte IV: 32 hex digits; a 16-, 24- or 32-byte key). The
//   download info's "key" is the issue key, itself AES/CBC/NoPadding-encrypted with the appconfig
//   "key" and the download info's "iv" (all hex); with no "iv", "key" is the issue key as it is.
//   The data IV is the download info's "data_iv", else the appconfig "iv".
// - Together the two archives hold "issue.json":
//     {"title": "...", "pages": [{"image": "pages/1.png", "width": 600, "height": 800,
//                                "crosswords": "crosswords/1.json"}, ...]}
//   width and height are the page's size in page units (crossword coordinates use the same
//   units); "crosswords" is optional. Images: PNG or JPEG (AVIF needs a native decoder).
// - A crosswords file: {"crosswords": [{"id": "cw1", "x": 40, "y": 500, "boxSize": 30,
//   "rows": ["..#.", "...."]}]}: a grid from (x, y) in page units, each '.' a box of boxSize and
//   any other character no box; ids are unique on the page.
// - A crossword page's storage: ReaderActivity keeps each puzzle's state in
//   "crosswords-state/<page number>/<crossword id>" in the issue's folder.
// In the folder it keeps "download.json" (the download's URLs and state) while loading, and writes
// the marker file "readyToBePreparedForPresentation" once the issue is unpacked.
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.reader.analytics.ReaderAnalyticsListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibraryIssue {
    public static final String READY_MARKER = "readyToBePreparedForPresentation";
    /** The reading activity and its intent extras. */
    public static final String READER_ACTIVITY = "fi.selbenix.maggio.reader.ReaderActivity";
    public static final String EXTRA_ISSUE_ID = "fi.selbenix.maggio.reader.extra.ISSUE_ID";
    public static final String EXTRA_ISSUE_DIR = "fi.selbenix.maggio.reader.extra.ISSUE_DIR";
    static final String STATE_FILE = "download.json";
    private static final String[] PARTS = {"metadata.download", "archive.download"};

    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception exception);
    }

    /** Told about the issue's loading, on the main thread (dataProcessorForLibraryIssue on the loading thread). */
    public interface LoadDelegate {
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean isArchive);

        void libraryIssueStartedDownload(LibraryIssue libraryIssue);

        void libraryIssueResumedDownload(LibraryIssue libraryIssue);

        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long byteCount, long expectedByteCount);

        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);

        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);

        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error);
    }

    public static class LoadState {
        volatile double currentDownloadSpeed;
        volatile boolean doneDownloading;

        /** Bytes a second of the download in progress, 0 when none runs. */
        public double getCurrentDownloadSpeed() {
            return currentDownloadSpeed;
        }

        public boolean isDoneDownloading() {
            return doneDownloading;
        }
    }

    private final String issueId;
    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LoadState loadState = new LoadState();
    private volatile LoadDelegate loadDelegate;
    /** The stored download (URLs, versions, variant, done flag); null before the first start. */
    private volatile JSONObject download;
    private volatile boolean loading;
    private volatile boolean prepared;
    /** Bumped by cancel(): a loading thread of an older generation stops and reports nothing. */
    private volatile int generation;
    private float customMaximumZoomFactor = 1f;

    LibraryIssue(String issueId, File dir, JSONObject download) {
        this.issueId = issueId;
        this.dir = dir;
        this.download = download;
        loadState.doneDownloading = download != null && download.optBoolean("downloaded");
    }

    public String getIssueId() {
        return issueId;
    }

    public File getDirectory() {
        return dir;
    }

    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    public LoadState getLoadState() {
        return loadState;
    }

    public void setCustomMaximumZoomFactor(float factor) {
        customMaximumZoomFactor = factor;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReadyToBePreparedForPresentation() {
        return !loading && new File(dir, READY_MARKER).exists();
    }

    public boolean isPreparedForPresentation() {
        return prepared && isReadyToBePreparedForPresentation();
    }

    public boolean isDownloadStartable() {
        return download == null;
    }

    public boolean isDownloadContinuable() {
        return download != null && !loadState.doneDownloading;
    }

    public boolean isProcessingContinuable() {
        return download != null && loadState.doneDownloading && !new File(dir, READY_MARKER).exists();
    }

    /**
     * Downloads both files (the archive and the metadata, each sent with its request headers, which
     * may be null) and, with processWhenDownloaded, unpacks them; otherwise continueProcessing does.
     */
    public void startDownload(String archiveUrl, String metadataUrl, int archiveVersion, int metadataVersion,
                              String variantName, Map<String, String> archiveHeaders,
                              Map<String, String> metadataHeaders, boolean processWhenDownloaded) {
        try {
            JSONObject d = new JSONObject();
            d.put("archive_url", archiveUrl);
            d.put("metadata_url", metadataUrl);
            d.put("archive_version", archiveVersion);
            d.put("metadata_version", metadataVersion);
            d.put("variant", variantName);
            d.put("process", processWhenDownloaded);
            d.put("downloaded", false);
            download = d;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        load(false, archiveHeaders, metadataHeaders);
    }

    /** Downloads again, from the start, the files of the stored download. */
    public void continueDownload(Map<String, String> archiveHeaders, Map<String, String> metadataHeaders) {
        if (download == null) throw new IllegalStateException("no download to continue: " + issueId);
        loadState.doneDownloading = false;
        load(true, archiveHeaders, metadataHeaders);
    }

    public void continueProcessing() {
        if (!isProcessingContinuable()) throw new IllegalStateException("nothing to process: " + issueId);
        final int gen = generation;
        loading = true;
        new Thread(() -> {
            try {
                process(gen);
            } catch (Exception e) {
                fail(gen, e);
            }
        }, "LibraryIssue process " + issueId).start();
    }

    /** Stops loading; what is on disk stays. No delegate callback follows. */
    public void cancel() {
        generation++;
        loading = false;
        loadState.currentDownloadSpeed = 0;
    }

    /** Reads the unpacked issue on a background thread; the listener is called on the main thread. */
    public void startPreparingForPresentation(final PreparationListener listener) {
        new Thread(() -> {
            try {
                if (!new File(dir, READY_MARKER).exists()) throw new IllegalStateException("issue not unpacked: " + issueId);
                IssueContent.read(dir);
                prepared = true;
                mainHandler.post(() -> listener.onLibraryIssuePrepared(this));
            } catch (Exception e) {
                prepared = false;
                mainHandler.post(() -> listener.onLibraryIssuePreparationFailed(this, e));
            }
        }, "LibraryIssue prepare " + issueId).start();
    }

    /**
     * The intent of the reading activity for this issue; null until it is prepared. The activity
     * reports to analyticsListener.
     */
    public Intent intentForReadingActivity(Context context, ReaderAnalyticsListener analyticsListener) {
        if (!isPreparedForPresentation()) return null;
        Maggio.setReaderAnalyticsListener(issueId, analyticsListener);
        return new Intent().setClassName(context, READER_ACTIVITY)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_ISSUE_DIR, dir.getAbsolutePath());
    }

    static JSONObject readState(File dir) throws IOException, JSONException {
        File file = new File(dir, STATE_FILE);
        if (!file.exists()) return null;
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "LibraryIssue(" + issueId + ", " + dir + ")";
    }

    // Loading

    private void load(final boolean resumed, final Map<String, String> archiveHeaders,
                      final Map<String, String> metadataHeaders) {
        final int gen = generation;
        final JSONObject d = download;
        loading = true;
        new Thread(() -> {
            try {
                dir.mkdirs();
                saveState(d);
                post(gen, delegate -> {
                    if (resumed) delegate.libraryIssueResumedDownload(this);
                    else delegate.libraryIssueStartedDownload(this);
                });
                downloadFiles(gen, d, archiveHeaders, metadataHeaders);
                if (gen != generation) return;
                d.put("downloaded", true);
                saveState(d);
                loadState.doneDownloading = true;
                loadState.currentDownloadSpeed = 0;
                post(gen, delegate -> delegate.libraryIssueDownloadCompleted(this));
                if (d.optBoolean("process", true)) {
                    process(gen);
                } else if (gen == generation) {
                    loading = false;
                }
            } catch (Exception e) {
                fail(gen, e);
            }
        }, "LibraryIssue download " + issueId).start();
    }

    private void downloadFiles(int gen, JSONObject d, Map<String, String> archiveHeaders,
                               Map<String, String> metadataHeaders) throws Exception {
        HttpURLConnection[] connections = {
                open(d.getString("metadata_url"), metadataHeaders),
                open(d.getString("archive_url"), archiveHeaders)
        };
        try {
            long expected = 0;
            for (HttpURLConnection c : connections) {
                long length = c.getContentLengthLong();
                expected = expected < 0 || length < 0 ? -1 : expected + length;
            }
            long done = 0;
            long start = System.currentTimeMillis();
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < connections.length; i++) {
                try (InputStream in = connections[i].getInputStream();
                     OutputStream out = new FileOutputStream(new File(dir, PARTS[i]))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (gen != generation) return;
                        out.write(buffer, 0, n);
                        done += n;
                        long elapsed = Math.max(1, System.currentTimeMillis() - start);
                        loadState.currentDownloadSpeed = done * 1000.0 / elapsed;
                        final long bytes = done;
                        final long total = expected;
                        post(gen, delegate -> delegate.libraryIssueDownloadProgressed(this, bytes, total));
                    }
                } catch (IOException e) {
                    throw new DownloadErrorException("download failed: " + connections[i].getURL(), e);
                }
            }
        } finally {
            for (HttpURLConnection c : connections) c.disconnect();
        }
    }

    /** A 4xx answer fails the download for good; a network error or 5xx keeps it continuable. */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c;
        int status;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            throw new DownloadErrorException("could not connect: " + url, e);
        }
        if (status / 100 == 2) return c;
        c.disconnect();
        String message = "HTTP " + status + " for " + url;
        if (status >= 500) throw new DownloadErrorException(message);
        throw new IOException(message);
    }

    private void process(int gen) throws Exception {
        for (int i = 0; i < PARTS.length; i++) {
            if (gen != generation) return;
            boolean isArchive = i == 1;
            LoadDelegate delegate = loadDelegate;
            if (delegate == null) throw new IllegalStateException("no load delegate: " + issueId);
            DataProcessor processor = delegate.dataProcessorForLibraryIssue(this, isArchive);
            unzip(processor.process(new FileInputStream(new File(dir, PARTS[i]))));
        }
        if (gen != generation) return;
        IssueContent.read(dir);
        for (String part : PARTS) new File(dir, part).delete();
        if (!new File(dir, READY_MARKER).createNewFile() && !new File(dir, READY_MARKER).exists()) {
            throw new IOException("could not write " + READY_MARKER);
        }
        new File(dir, STATE_FILE).delete();
        if (gen != generation) return;
        loading = false;
        post(gen, delegate -> delegate.libraryIssueFinishedProcessing(this));
        post(gen, delegate -> delegate.libraryIssueReadyForPresentationPreparation(this));
    }

    private void unzip(InputStream input) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) throw new IOException("bad entry: " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
        }
    }

    private void saveState(JSONObject d) throws IOException {
        Files.write(new File(dir, STATE_FILE).toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void fail(int gen, Exception e) {
        if (gen != generation) return;
        loading = false;
        loadState.currentDownloadSpeed = 0;
        post(gen, delegate -> delegate.libraryIssueLoadFailed(this, e));
    }

    /** Runs on the main thread, unless the issue was cancelled or has no delegate by then. */
    private void post(final int gen, final Consumer<LoadDelegate> call) {
        mainHandler.post(() -> {
            LoadDelegate delegate = loadDelegate;
            if (gen == generation && delegate != null) call.accept(delegate);
        });
    }
}
