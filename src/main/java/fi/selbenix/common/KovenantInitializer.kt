/*
 * Starts Kovenant for Android and logs a warning instead of failing when a promise is completed
 * more than once.
 */
package fi.selbenix.common

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant

object KovenantInitializer {
    fun configureKovenant() {
        startKovenant()
        Kovenant.context {
            multipleCompletion = { state, value ->
                Log.warn("Tried resolving with $value, but is $state")
            }
        }
    }
}
