/*
 * Keeps offline DRM licenses for audiobook tracks as one file per track guid in licenseDirectory.
 * downloadLicense loads the DASH manifest, takes the DRM init data from its first period and saves
 * the returned key set id bytes. keySetId first gets a token, then reads those bytes and renews
 * them on disk once license or playback time has run out. Network and disk work runs on
 * backgroundScheduler, and results are delivered on mainThreadScheduler. Each OfflineLicenseHelper
 * is built for a single operation and released in a finally block.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.net.Uri
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.upstream.HttpDataSource
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class OfflineLicenseStore internal constructor(
    private val licenseDirectory: File,
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val drmSessionManagerFactory: DrmSessionManagerFactory,
    private val tokenProvider: TokenProvider,
    private val backgroundExecutor: Executor,
    mainThreadExecutor: Executor
) {
    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainThreadScheduler = Schedulers.from(mainThreadExecutor)

    init {
        backgroundExecutor.execute {
            // Runs asynchronously on the background executor, and a failure is only logged.
            if (!licenseDirectory.exists() && !licenseDirectory.mkdirs()) {
                Log.warn { "Could not create license dir: $licenseDirectory" }
            }
        }
    }

    /**
     * Single.just evaluates offlineLicenseHelper on the caller's thread when this is called,
     * before subscribeOn applies. Only the manifest download and saving run in the background.
     */
    fun downloadLicense(track: Track, url: URL, token: String?): Single<Unit> =
        Single.just(offlineLicenseHelper(track.audioAsset, token)).map { drmHelper ->
            var bytes: ByteArray? = null
            var error: Throwable? = null
            try {
                val dataSource = httpDataSourceFactory.createDataSource()
                val dashManifest = DashUtil.loadManifest(dataSource, Uri.parse(url.toString()))

                drmHelper.apply {
                    // Only period 0 is used, and a null format leaves bytes null.
                    val format = DashUtil.loadFormatWithDrmInitData(dataSource, dashManifest.getPeriod(0))
                    bytes = format?.let { downloadLicense(it) }
                }
            } catch (e: Exception) {
                error = e
            } finally {
                drmHelper.release()
            }
            // Saved bytes yield Unit; otherwise the captured error is rethrown, or a generic
            // exception is thrown if nothing failed but no license came back.
            bytes?.let {
                Helpers.saveBytesToDisk(licenseFile(track.guid), it)
                Unit
            } ?: throw error ?: Exception("Could not get license")
        }.subscribeOn(backgroundScheduler).observeOn(mainThreadScheduler)

    @Suppress("FoldInitializerAndIfToElvis")
    fun keySetId(trackGuid: Guid, audioAsset: AudioAsset): Single<Optional<ByteArray?>> =
        tokenProvider.token(
            reason = TokenProvider.RequestReason.NoToken(),
            trigger = TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
        ).observeOn(backgroundScheduler).map {
            // A result with a null first and a null second means no license file is stored, which
            // is emitted as an Optional holding null.
            val result = keySetIdWithRenewal(trackGuid, audioAsset, it.value)
            if (result.second == null) {
                Optional<ByteArray?>(result.first)
            } else {
                throw result.second!!
            }
        }.observeOn(mainThreadScheduler)

    private fun keySetIdWithRenewal(
        trackGuid: Guid,
        audioAsset: AudioAsset,
        token: String?
    ): Pair<ByteArray?, Throwable?> {
        // Disk reads and license renewal block, so this must run off the main thread.
        Assertions.assertNotMainThread()
        var throwable: Throwable? = null
        var bytes = keySetIdBytes(trackGuid)
        if (bytes != null) {
            val drmHelper = offlineLicenseHelper(audioAsset, token)
            try {
                // The pair holds the remaining license seconds and the remaining playback seconds;
                // for example (3600, 0) means playback time is used up, and this triggers renewal.
                val licenseDurationRemainingSec = drmHelper.getLicenseDurationRemainingSec(bytes)
                Log.debug { "License duration remaining: ${licenseDurationRemainingSec.first} seconds" }
                Log.debug { "Playback duration remaining: ${licenseDurationRemainingSec.second} seconds" }
                if (licenseDurationRemainingSec.first <= 0 || licenseDurationRemainingSec.second <= 0) {
                    Log.debug { "Renewing license" }
                    // The renewed bytes are written to the license file only if reading their
                    // durations succeeds.
                    bytes = drmHelper.renewLicense(bytes)
                    val remainingSecAfterRenewal = drmHelper.getLicenseDurationRemainingSec(bytes)
                    Log.debug { "Updated license duration remaining: ${remainingSecAfterRenewal.first} seconds" }
                    Log.debug { "Updated playback duration remaining: ${remainingSecAfterRenewal.second} seconds" }
                    Helpers.saveBytesToDisk(licenseFile(trackGuid), bytes)
                }
            } catch (error: Exception) {
                // The error is returned rather than thrown, so drmHelper is still released in
                // finally.
                throwable = error
            } finally {
                drmHelper.release()
            }
        }
        return Pair(bytes, throwable)
    }

    fun removeLicense(trackGuid: Guid) {
        backgroundExecutor.execute {
            // The file is deleted only if its bytes can be loaded; otherwise a warning is logged.
            keySetIdBytes(trackGuid)?.let {
                licenseFile(trackGuid).delete()
            } ?: Log.warn { "No license found for track: $trackGuid" }
        }
    }

    private fun offlineLicenseHelper(audioAsset: AudioAsset, token: String?) =
        OfflineLicenseHelper(
            drmSessionManagerFactory.drmSessionManager(
                audioAsset,
                token,
                null
            ) as DefaultDrmSessionManager, DrmSessionEventListener.EventDispatcher()
        )

    private fun keySetIdBytes(trackGuid: Guid): ByteArray? =
        Helpers.loadBytesFromDisk(licenseFile(trackGuid))

    private fun licenseFile(trackGuid: Guid) =
        File(licenseDirectory, "$trackGuid.license")
}
