/*
 * Static helpers for fragment-manager and drawable lookups, plus a Resources extension that uses
 * the same drawable lookup.
 */
package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /** The fragment's own manager, or null when it is not attached. */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.parentFragmentManager else null

    /**
     * Loads with a null theme, so theme attributes inside the drawable are not resolved.
     */
    @JvmStatic
    fun getDrawableCompat(resources: Resources, @DrawableRes id: Int): Drawable? =
        ResourcesCompat.getDrawable(resources, id, null)
}

/**
 * The same lookup, callable directly on a Resources instance.
 */
fun Resources.getDrawableCompat(@DrawableRes id: Int): Drawable? = CompatUtils.getDrawableCompat(this, id)
