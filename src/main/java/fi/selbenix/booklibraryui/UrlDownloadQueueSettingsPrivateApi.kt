/*
 * Uses reflection to call the setErrorReportingDisabled setter on UrlDownloadQueueSettings, found
 * by class name, from outside its declared visibility. The instance is read first from the static
 * INSTANCE field, then the method is looked up on that instance's class and invoked, and a failed
 * lookup surfaces as IllegalStateException wrapping the cause.
 */
package fi.selbenix.booklibraryui

import java.lang.reflect.Method

object UrlDownloadQueueSettingsPrivateApi {
    fun setErrorReportingDisabledMethod(isDisabled: Boolean) {
        val urlDownloadQueueSettingsInstance = getUrlDownloadQueueSettingsInstance()
        val setMethod = getSetErrorReportingDisabledMethod(urlDownloadQueueSettingsInstance)
        setMethod.invoke(urlDownloadQueueSettingsInstance, isDisabled)
    }

    fun getSetErrorReportingDisabledMethod(instance: Any): Method {
        try {
            return instance::class.java.getDeclaredMethod(
                "setErrorReportingDisabled",
                Boolean::class.java
            ).apply {
                isAccessible = true
            }
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getUrlDownloadQueueSettingsInstance(): Any {

        try {
            val classUrlDownloadQueueSettings = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
            val field = classUrlDownloadQueueSettings.getField("INSTANCE")
            // This throw happens inside the try, so the catch below wraps it in a second
            // IllegalStateException.
            if (!field.isEnumConstant) {
                throw IllegalStateException("INSTANCE is not enum constant")
            }

            field.isAccessible = true
            return field[classUrlDownloadQueueSettings]!!
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }
}
