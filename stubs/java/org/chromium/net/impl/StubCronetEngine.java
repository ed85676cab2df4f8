// Stand-in for Cronet's engine: requests run over HttpURLConnection (see StubUrlRequest). The
// system property cronet.stub.hostmap ("host=127.0.0.1:PORT,other=...") sends the named hosts to
// local servers over plain HTTP.
package org.chromium.net.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executor;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

public class StubCronetEngine extends ExperimentalCronetEngine {
    public static final String HOST_MAP_PROPERTY = "cronet.stub.hostmap";

    private final String userAgent;

    StubCronetEngine(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The URL actually connected to: a mapped host becomes http://127.0.0.1:PORT. */
    static URL connectUrl(URL url) throws MalformedURLException {
        String map = System.getProperty(HOST_MAP_PROPERTY, "");
        for (String entry : map.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(url.getHost())) {
                String target = entry.substring(eq + 1).trim();
                int colon = target.lastIndexOf(':');
                String host = colon > 0 ? target.substring(0, colon) : target;
                int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 80;
                return new URL("http", host, port, url.getFile());
            }
        }
        return url;
    }

    String userAgent() {
        return userAgent;
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new StubUrlRequest.Builder(this, url, callback, executor);
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = connectUrl(url).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("No bidirectional streams in the stand-in engine");
    }

    /**
     * Cronet returns a factory whose handlers send http and https through the engine; this one
     * only throws.
     */
    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("No URL stream handlers in the stand-in engine");
    }

    @Override
    public String getVersionString() {
        return "Cronet/98.0.4758.101@stub";
    }

    /**
     * Does nothing, whereas Cronet's shutdown throws IllegalStateException while requests are
     * still running.
     */
    @Override
    public void shutdown() {}

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {}

    @Override
    public void stopNetLog() {}

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    /** Keeps only the user agent; every other option is accepted and has no effect. */
    static class Builder extends ICronetEngineBuilder {
        private String userAgent;

        @Override
        public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
            return this;
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            return System.getProperty("http.agent", "Cronet stand-in");
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new StubCronetEngine(userAgent);
        }
    }
}
