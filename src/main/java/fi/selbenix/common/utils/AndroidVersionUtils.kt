package fi.selbenix.common.utils

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display

/** Calls whose form differs between Android versions. */
object AndroidVersionUtils {
    /** The app's default preferences file, where older versions kept everything. */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

    /** A handler on this thread's looper, or on the main looper if this thread has none. */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @JvmStatic
    fun immutableFlag(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    @JvmStatic
    fun display(context: Context): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager)?.defaultDisplay
        }
}
