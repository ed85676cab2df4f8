/*
 * Builds the app's Picasso instance in the background and publishes it through a SingleSubject.
 * Loads that subscribe before configure finishes wait for it, and later subscribers get the cached
 * instance. Until configure is called, picasso never emits.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

internal object PicassoHolder {
    /**
     * A SingleSubject keeps only its first success, so if configure runs again, the Picasso
     * instance it builds is ignored.
     */
    private val _picasso = SingleSubject.create<Picasso>()
    val picasso: Single<Picasso> = _picasso

    fun configure(
        context: Context,
        networkStateProvider: NetworkStateProvider,
    ) {
        // The cache deletion and downloader creation run on the io scheduler, and the Picasso
        // builder then runs on the UI executor.
        Single
            .just(Unit)
            .observeOn(Schedulers.io())
            .map {
                // Delete legacy cache
                PicassoCronetDownloader.deleteLegacyPicassoCache(context)
                PicassoCronetDownloader.create(context, networkStateProvider)
            }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .map { downloader ->
                val cacheBytes = 15 * 1024 * 1024
                Picasso
                    .Builder(context)
                    .downloader(downloader)
                    .memoryCache(LruCache(cacheBytes))
                    .build()
            }.subscribeBy(
                onSuccess = { _picasso.onSuccess(it) },
            )
    }
}
