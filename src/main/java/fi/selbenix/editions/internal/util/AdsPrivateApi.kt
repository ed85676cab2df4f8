/*
 * Calls private members of AdManager and reads the UserAgent singleton through Java reflection, so
 * this package can create an ad manager, invalidate it and read its MRAID file, user token and
 * networking object. Each Method property looks its member up again on every read, and each
 * wrapper makes it accessible before invoking it. Failures are only logged by invalidate; every
 * other wrapper rethrows them as IllegalStateException, keeping the original exception, such as an
 * InvocationTargetException, as the cause.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader.TokenListener
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUserAgent
import java.io.File
import java.lang.reflect.Method

object AdsPrivateApi {

    val invalidateMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("invalidate")

    /**
     * Any lookup or invocation error is only logged, so the caller cannot tell whether
     * invalidation happened.
     */
    fun invalidate(adManager: AdManager) {
        try {
            invalidateMethod.apply {
                isAccessible = true
            }.invoke(adManager)
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Boolean's primitive type is used so the lookup matches a parameter declared as a primitive
     * boolean rather than a boxed one.
     */
    val adManagerFactory: Method
        get() = AdManager::class.java.getDeclaredMethod(
            "create",
            Application::class.java,
            String::class.java,
            StorageOption::class.java,
            IAppdataNetworking::class.java,
            Boolean::class.javaPrimitiveType)

    fun createAdManager(application: Application,
                        applicationIdentifier: String,
                        dataDirLocation: StorageOption,
                        appdataNetworking: IAppdataNetworking,
                        isAdInventoryAnalyticsEnabled: Boolean): AdManager {
        return try {
            // The receiver is null because create is invoked as a static method, and the arguments
            // must follow the declared parameter order above.
            adManagerFactory.apply {
                isAccessible = true
            }.invoke(null,
                     application,
                     applicationIdentifier,
                     dataDirLocation,
                     appdataNetworking,
                     isAdInventoryAnalyticsEnabled) as AdManager
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    val userAgentInstance: IUserAgent
        get() = try {
            val userAgentClass = Class.forName("fi.selbenix.common.UserAgent")
            val userAgentInstanceField = userAgentClass.getField("INSTANCE")
            // An INSTANCE field that is not an enum constant is rejected here even if its value
            // implements IUserAgent.
            if (!userAgentInstanceField.isEnumConstant) {
                throw IllegalStateException("INSTANCE is not enum constant")
            }
            // For a static field the argument to get is ignored, so passing the class object reads
            // the same value as passing null.
            userAgentInstanceField.apply {
                isAccessible = true
            }.get(userAgentClass) as IUserAgent
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }

    val getMraidFileMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getMraidFile")

    /**
     * A null manager returns null without any reflection; otherwise the private getter's result is
     * cast to File.
     */
    fun getMraidFile(adManager: AdManager?): File? = adManager?.run {
        try {
            getMraidFileMethod.apply {
                isAccessible = true
            }.invoke(this) as File
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    val getUserTokenMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getUserToken", TokenListener::class.java)

    fun getUserToken(adManager: AdManager, tokenListener: TokenListener) {
        try {
            getUserTokenMethod.apply {
                isAccessible = true
            }.invoke(adManager, tokenListener)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    val appdataNetworkingMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    fun appdataNetworking(adManager: AdManager) : IAppdataNetworking {
        return try {
            appdataNetworkingMethod.apply {
                isAccessible = true
            }.invoke(adManager) as IAppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }
}
