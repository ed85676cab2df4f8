// Stand-in for ExoPlayer's extension-cronet CronetDataSource (the extension is not served): its
// Factory hands every request on to ExoPlayer's DefaultHttpDataSource.
package com.google.android.exoplayer2.ext.cronet;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.util.Map;
import java.util.concurrent.Executor;

public final class CronetDataSource {
    private CronetDataSource() {}

    public static final class Factory implements HttpDataSource.Factory {
        private final DefaultHttpDataSource.Factory delegate =
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);

        /**
         * Both arguments are ignored: the public Factory sends requests through the Cronet engine,
         * while this one always uses DefaultHttpDataSource.
         */
        public Factory(CronetEngineWrapper cronetEngineWrapper, Executor executor) {}

        @Override
        public HttpDataSource createDataSource() {
            return delegate.createDataSource();
        }

        @Override
        public HttpDataSource.RequestProperties getDefaultRequestProperties() {
            return delegate.getDefaultRequestProperties();
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            delegate.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }
    }
}
