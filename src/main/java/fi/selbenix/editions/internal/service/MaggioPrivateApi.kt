/*
 * Calls Maggio members that are not publicly exposed. Each get method looks one up by its exact
 * name and parameter types. Each invalidate or inject method makes it accessible and invokes it,
 * then logs and swallows any failure, so callers cannot tell whether the call took effect.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.lang.reflect.Method

// Reaches non-public Maggio members through reflection.
internal object MaggioPrivateApi {
    /**
     * getDeclaredMethod finds only methods declared on Maggio itself. When none matches, it throws
     * NoSuchMethodException, which is not caught here.
     */
    fun getInvalidateInstanceMethod(): Method {
        return Maggio::class.java.getDeclaredMethod(
            "invalidateInstance",
        )
    }

    fun invalidateInstance() {
        try {
            val method = getInvalidateInstanceMethod()
            method.isAccessible = true
            // A null receiver works only for a static method; otherwise invoke throws and the
            // catch logs it.
            method.invoke(null)
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    fun getSetBookmarksGatewayMethod(): Method {
        return Maggio::class.java.getDeclaredMethod(
            "setBookmarksGateway",
            BookmarksGateway::class.java,
        )
    }

    /**
     * Boolean::class.java is the primitive boolean type, so the target must take a primitive
     * boolean, not a boxed Boolean.
     */
    fun getSetDisablePreplacedAds(): Method {
        return Maggio::class.java.getDeclaredMethod(
            "setDisablePreplacedAds",
            Boolean::class.java,
        )
    }
    fun getSetEnableCrosswords(): Method {
        return Maggio::class.java.getDeclaredMethod(
            "setEnableCrosswords",
            Boolean::class.java,
        )
    }

    fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway?) {
        try {
            val method = getSetBookmarksGatewayMethod()
            method.isAccessible = true
            method.invoke(maggio, bookmarksGateway)
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
        try {
            val method = getSetDisablePreplacedAds()
            method.isAccessible = true
            method.invoke(maggio, disablePreplacedAds)
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    fun injectEnableCrosswords(maggio: Maggio, enableCrosswords: Boolean) {
        try {
            val method = getSetEnableCrosswords()
            method.isAccessible = true
            method.invoke(maggio, enableCrosswords)
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }
}
