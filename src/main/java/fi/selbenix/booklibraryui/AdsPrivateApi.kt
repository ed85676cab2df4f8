/*
 * Reaches AdManager's declared getAppdataNetworking method by reflection, makes it accessible and
 * invokes it on the given manager. Any failure, including a result that is not an
 * IAppdataNetworking, is rethrown as IllegalStateException wrapping the cause.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking

import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
        try {
            val getAppdataNetworkingMethod = getAppdataNetworkingMethod()
            getAppdataNetworkingMethod.isAccessible = true
            return getAppdataNetworkingMethod.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @Throws(NoSuchMethodException::class)
    fun getAppdataNetworkingMethod(): Method {
        return AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
    }
}
