package fi.selbenix.editions.internal.provider

import io.reactivex.Single

/**
 * Updates the stored issues feed; the Single tells whether the feed file changed.
 */
interface EditionsProvider {
    fun update(): Single<Boolean>
}
