// Stand-in for ExoPlayer's extension-cronet CronetEngineWrapper (the extension is not served):
// it only holds the engine.
package com.google.android.exoplayer2.ext.cronet;

import org.chromium.net.CronetEngine;

public final class CronetEngineWrapper {
    private final CronetEngine cronetEngine;

    public CronetEngineWrapper(CronetEngine cronetEngine) {
        this.cronetEngine = cronetEngine;
    }

    public CronetEngine getCronetEngine() {
        return cronetEngine;
    }
}
