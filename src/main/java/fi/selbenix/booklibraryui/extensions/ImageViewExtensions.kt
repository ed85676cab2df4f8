/*
 * Tint helpers for an ImageView, applied through ImageViewCompat so they also work on older API
 * levels.
 */
package fi.selbenix.booklibraryui.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/**
 * Uses one colour value for every view state.
 */
fun ImageView.setTintColorFromInt(@ColorInt color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}

/**
 * A null colour clears the tint.
 */
fun ImageView.setTintColorFromResource(@ColorRes colorRes: Int?) {
    val tint = colorRes?.let { ColorStateList.valueOf(ContextCompat.getColor(context, it)) }
    ImageViewCompat.setImageTintList(this, tint)
}
