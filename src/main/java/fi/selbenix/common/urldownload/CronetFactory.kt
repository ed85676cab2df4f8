package fi.selbenix.common.urldownload

import android.content.Context
import java.io.File
import org.chromium.net.CronetEngine

object CronetFactory {
    /**
     * An engine with a disk cache in [cacheDir] of at most [cacheSizeBytes]; [enableQuic] turns
     * QUIC on.
     */
    fun create(context: Context, enableQuic: Boolean, cacheDir: File, cacheSizeBytes: Long): CronetEngine {
        cacheDir.mkdirs()
        return CronetEngine.Builder(context)
            .setStoragePath(cacheDir.absolutePath)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheSizeBytes)
            .enableQuic(enableQuic)
            .enableHttp2(true)
            .build()
    }

    /**
     * An engine without a cache.
     */
    fun create(context: Context): CronetEngine = CronetEngine.Builder(context).enableHttp2(true).build()
}
