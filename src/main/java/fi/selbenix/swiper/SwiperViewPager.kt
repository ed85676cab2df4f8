/*
 * A ViewPager whose swiping can be switched off at runtime: while isSwipeEnabled is false, both
 * touch hooks return false, so the pager neither intercepts nor handles touches.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwiperViewPager(context: Context) : ViewPager(context) {
    /**
     * Takes effect on the next touch event.
     */
    var isSwipeEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isSwipeEnabled) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isSwipeEnabled) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }
}
