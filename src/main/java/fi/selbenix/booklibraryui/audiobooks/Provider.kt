/*
 * Holds process-wide ProviderSingleWrapper slots, one for each dependency the audiobook code looks
 * up, such as the cache data source factory, the token provider and the offline license store. The
 * internal slots are visible only inside this module.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.android.exoplayer2.upstream.DataSource
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

object Provider {
    val cacheDataSourceFactory: ProviderSingleWrapper<DataSource.Factory> = ProviderSingleWrapper()
    internal val mediaItemProvider: ProviderSingleWrapper<MediaItemProvider> = ProviderSingleWrapper()
    val tokenProvider: ProviderSingleWrapper<TokenProvider> = ProviderSingleWrapper()
    val offlineLicenseStore: ProviderSingleWrapper<OfflineLicenseStore> = ProviderSingleWrapper()
    internal val drmSessionManagerFactory: ProviderSingleWrapper<DrmSessionManagerFactory> = ProviderSingleWrapper()
    val coverImageStore: ProviderSingleWrapper<CoverImageStore> = ProviderSingleWrapper()
}
