// Stand-in for Cronet's Java engine provider (no Java Cronet engine is served and the native one
// does not load under Robolectric). cronet-api's CronetProvider.getAllProviders loads this class
// by its name, so CronetEngine.Builder builds a StubCronetEngine, which runs requests over
// HttpURLConnection.
package org.chromium.net.impl;

import android.content.Context;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;

public class JavaCronetProvider extends CronetProvider {
    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new StubCronetEngine.Builder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return "98.0.4758.101";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
