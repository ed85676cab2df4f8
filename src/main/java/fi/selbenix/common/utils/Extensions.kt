package fi.selbenix.common.utils

import android.os.Handler
import androidx.core.os.postAtTime as ktxPostAtTime
import androidx.core.os.postDelayed as ktxPostDelayed

/** HTTP header maps: the first entry whose key equals [key] ignoring case. */
fun <V> Map<String, V>.getCaseInsensitive(key: String): V? =
    get(key) ?: entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value

/** core-ktx's Handler.postDelayed. */
fun Handler.postDelayed(delayInMillis: Long, token: Any? = null, action: () -> Unit): Runnable =
    ktxPostDelayed(delayInMillis, token, action)

/** core-ktx's Handler.postAtTime. */
fun Handler.postAtTime(uptimeMillis: Long, token: Any? = null, action: () -> Unit): Runnable =
    ktxPostAtTime(uptimeMillis, token, action)
