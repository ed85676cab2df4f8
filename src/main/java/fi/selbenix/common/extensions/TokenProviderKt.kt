/*
 * Adapts the callback-based token request into an RxJava Single, wrapping the delivered token,
 * which may be null, in Optional and starting the request on the UI executor.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun TokenProvider.token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String?>> {
    return Single.create<Optional<String?>> { emitter ->
        token(reason, trigger) {
            emitter.onSuccess(Optional(it))
        }
    }.subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
