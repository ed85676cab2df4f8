/*
 * Reaches a non-public AdManager method by reflection: it is looked up by name, made accessible
 * and invoked on the given instance.
 */
package fi.selbenix.booksappui

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        try {
            val getAppdataNetworkingMethod = getAppdataNetworkingMethod()
            getAppdataNetworkingMethod.setAccessible(true)
            return getAppdataNetworkingMethod.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            // Lookup, access, invocation and cast failures all surface as one unchecked
            // IllegalStateException wrapping the cause.
            throw IllegalStateException(e)
        }
    }

    @Throws(NoSuchMethodException::class)
    fun getAppdataNetworkingMethod(): Method {
        return AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
    }
}
