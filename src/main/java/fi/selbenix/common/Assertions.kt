/*
 * Thread and condition checks routed to RAssert, so a failure is logged, and thrown only when hard
 * assertions are on.
 */
package fi.selbenix.common

import android.os.Looper

object Assertions {
    @JvmStatic
    fun assertMainThread() {
        RAssert.assert(Looper.myLooper() == Looper.getMainLooper())
    }

    @JvmStatic
    fun assertNotMainThread() {
        RAssert.assert(Looper.myLooper() != Looper.getMainLooper())
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        RAssert.assert(condition)
    }
}
