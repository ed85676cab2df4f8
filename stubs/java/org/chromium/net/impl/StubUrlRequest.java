// Stand-in for Cronet's UrlRequest: one request over HttpURLConnection. Network work runs on a
// thread of its own, every callback on the executor the caller gave, one at a time, in Cronet's order:
// onRedirectReceived* -> onResponseStarted -> onReadCompleted* -> onSucceeded, or onFailed /
// onCanceled, exactly one of the three last.
package org.chromium.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class StubUrlRequest extends ExperimentalUrlRequest {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cronet-stub-network");
        thread.setDaemon(true);
        return thread;
    });

    private final StubCronetEngine engine;
    private final UrlRequest.Callback callback;
    private final Executor executor;
    private final String method;
    private final List<Map.Entry<String, String>> headers;
    private final UploadDataProvider uploadDataProvider;
    private final List<String> urlChain = new ArrayList<>();
    private String currentUrl;
    private volatile HttpURLConnection connection;
    private InputStream body;
    private Info info;
    private long expectedLength = -1;
    private volatile boolean done;
    private volatile boolean canceled;

    StubUrlRequest(Builder builder) {
        engine = builder.engine;
        callback = builder.callback;
        executor = new SerialExecutor(builder.executor);
        method = builder.method;
        headers = builder.headers;
        uploadDataProvider = builder.uploadDataProvider;
        currentUrl = builder.url;
        if (callback == null || executor == null) {
            throw new NullPointerException("Callback and executor are required");
        }
    }

    /**
     * No state is checked. Cronet throws IllegalStateException on a second start, or on
     * followRedirect when no redirect is pending; here each call just queues another connect.
     */
    @Override
    public void start() {
        NETWORK.execute(this::connect);
    }

    @Override
    public void followRedirect() {
        NETWORK.execute(this::connect);
    }

    @Override
    public void read(ByteBuffer buffer) {
        // Cronet throws IllegalArgumentException for a buffer that is not direct or has no room
        // left. Any buffer is taken here: a full one yields a zero-byte onReadCompleted, and one
        // read fills at most 64 KiB.
        NETWORK.execute(() -> {
            try {
                byte[] chunk = new byte[Math.min(buffer.remaining(), 65536)];
                int count = body == null ? -1 : body.read(chunk);
                if (count < 0 && info.received < expectedLength) {
                    // Cronet fails a body cut short of its Content-Length; HttpURLConnection does not.
                    fail(new IOException("Response body ended after " + info.received + " of " + expectedLength + " bytes"));
                } else if (count < 0) {
                    finish(() -> callback.onSucceeded(this, info));
                } else {
                    buffer.put(chunk, 0, count);
                    info.received += count;
                    post(() -> callback.onReadCompleted(this, info, buffer));
                }
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    @Override
    public void cancel() {
        if (done) return;
        canceled = true;
        HttpURLConnection current = connection;
        // disconnect waits for a read in progress, so it must not hold up the caller.
        if (current != null) NETWORK.execute(current::disconnect);
        finish(() -> callback.onCanceled(this, info));
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * Cronet calls the listener on the request's executor and reports finer states, such as
     * connecting or reading the response. Here the listener runs at once on the calling thread and
     * sees only IDLE, or INVALID once the request is done.
     */
    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        listener.onStatus(done ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE);
    }

    private void connect() {
        if (canceled) return;
        try {
            URL url = new URL(currentUrl);
            urlChain.add(currentUrl);
            HttpURLConnection http = (HttpURLConnection) StubCronetEngine.connectUrl(url).openConnection();
            connection = http;
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setRequestMethod(method != null ? method : (uploadDataProvider != null ? "POST" : "GET"));
            if (engine.userAgent() != null) http.setRequestProperty("User-Agent", engine.userAgent());
            for (Map.Entry<String, String> header : headers) {
                http.addRequestProperty(header.getKey(), header.getValue());
            }
            if (uploadDataProvider != null) upload(http);
            int status = http.getResponseCode();
            info = new Info(currentUrl, new ArrayList<>(urlChain), status, http);
            String location = http.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                currentUrl = new URL(url, location).toString();
                http.disconnect();
                post(() -> callback.onRedirectReceived(this, info, currentUrl));
                return;
            }
            body = status >= 400 ? http.getErrorStream() : http.getInputStream();
            boolean bodyless = "HEAD".equals(http.getRequestMethod()) || status == 204 || status == 304;
            expectedLength = bodyless || body == null ? -1 : http.getContentLengthLong();
            post(() -> callback.onResponseStarted(this, info));
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Reads the whole body from the provider through a sink, then writes it. */
    private void upload(HttpURLConnection http) throws IOException {
        long length = uploadDataProvider.getLength();
        if (length >= 0) http.setFixedLengthStreamingMode(length);
        http.setDoOutput(true);
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        UploadDataSink sink = new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                results.add(finalChunk);
            }

            @Override
            public void onReadError(Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRewindSucceeded() {}

            @Override
            public void onRewindError(Exception exception) {}
        };
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        long written = 0;
        try (OutputStream out = http.getOutputStream()) {
            while (length < 0 || written < length) {
                buffer.clear();
                uploadDataProvider.read(sink, buffer);
                Object result = results.take();
                if (result instanceof Exception) throw new IOException((Exception) result);
                buffer.flip();
                written += buffer.remaining();
                out.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
                if (Boolean.TRUE.equals(result)) break;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void fail(IOException e) {
        if (canceled) return;
        CronetException error = e instanceof CronetException ? (CronetException) e : new StubNetworkException(e);
        finish(() -> callback.onFailed(this, info, error));
    }

    /** Reports the one terminal callback. */
    private synchronized void finish(Runnable terminal) {
        if (done) return;
        done = true;
        HttpURLConnection current = connection;
        if (current != null && !canceled) current.disconnect();
        executor.execute(terminal);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a callback; one that throws fails the request, as in Cronet. */
    private void post(Step step) {
        executor.execute(() -> {
            if (done) return;
            try {
                step.run();
            } catch (Exception e) {
                fail(e instanceof IOException ? (IOException) e : new IOException(e));
            }
        });
    }

    /** Hands one request's callbacks to the caller's executor in turn: the next starts when the last has returned. */
    private static final class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private final Executor target;
        private Runnable active;

        SerialExecutor(Executor target) {
            this.target = target;
        }

        @Override
        public synchronized void execute(Runnable task) {
            tasks.add(() -> {
                try {
                    task.run();
                } finally {
                    next();
                }
            });
            if (active == null) next();
        }

        private synchronized void next() {
            active = tasks.poll();
            if (active != null) target.execute(active);
        }
    }

    static class StubNetworkException extends NetworkException {
        private final int errorCode;

        StubNetworkException(IOException cause) {
            super("Exception in stand-in Cronet request: " + cause, cause);
            if (cause instanceof UnknownHostException) errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            else if (cause instanceof ConnectException) errorCode = ERROR_CONNECTION_REFUSED;
            else if (cause instanceof SocketTimeoutException) errorCode = ERROR_TIMED_OUT;
            else errorCode = ERROR_OTHER;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        /**
         * These values are fixed here. Cronet fills in its internal error code, and
         * immediatelyRetryable is true for some error codes, such as a network change.
         */
        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return false;
        }
    }

    static class Info extends UrlResponseInfo {
        private final String url;
        private final List<String> chain;
        private final int status;
        private final String statusText;
        private final List<Map.Entry<String, String>> headerList = new ArrayList<>();
        private final Map<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long received;

        Info(String url, List<String> chain, int status, HttpURLConnection http) throws IOException {
            this.url = url;
            this.chain = chain;
            this.status = status;
            this.statusText = http.getResponseMessage() != null ? http.getResponseMessage() : "";
            for (Map.Entry<String, List<String>> field : http.getHeaderFields().entrySet()) {
                if (field.getKey() == null) continue;
                for (String value : field.getValue()) {
                    headerList.add(new AbstractMap.SimpleImmutableEntry<>(field.getKey(), value));
                    headerMap.computeIfAbsent(field.getKey(), key -> new ArrayList<>()).add(value);
                }
            }
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public List<String> getUrlChain() {
            return chain;
        }

        @Override
        public int getHttpStatusCode() {
            return status;
        }

        @Override
        public String getHttpStatusText() {
            return statusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            return Collections.unmodifiableList(headerList);
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return Collections.unmodifiableMap(headerMap);
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        /**
         * This value is fixed; Cronet reports the protocol it actually negotiated, such as h2.
         */
        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return "";
        }

        @Override
        public long getReceivedByteCount() {
            return received;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo[" + url + ": " + status + " " + statusText + "]";
        }
    }

    static class Builder extends ExperimentalUrlRequest.Builder {
        private final StubCronetEngine engine;
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider uploadDataProvider;

        Builder(StubCronetEngine engine, String url, UrlRequest.Callback callback, Executor executor) {
            this.engine = engine;
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public Builder addHeader(String name, String value) {
            headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        /**
         * The cache and priority settings have no effect here; every connection is opened with
         * caches off.
         */
        @Override
        public Builder disableCache() {
            return this;
        }

        @Override
        public Builder setPriority(int priority) {
            return this;
        }

        /**
         * The provider's executor is dropped, so the provider is called on the network thread
         * rather than on that executor as in Cronet. No Content-Type header is required either,
         * though Cronet's start throws IllegalArgumentException for an upload without one.
         */
        @Override
        public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.uploadDataProvider = provider;
            return this;
        }

        @Override
        public Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public StubUrlRequest build() {
            return new StubUrlRequest(this);
        }
    }
}
