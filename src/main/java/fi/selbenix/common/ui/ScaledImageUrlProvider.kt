package fi.selbenix.common.ui

import android.net.Uri

object ScaledImageUrlProvider {
    /**
     * The image at [url] asked for in the given size: width and height (0 leaves that side free)
     * and the pixel scale go in as query parameters.
     */
    fun scaledImageUrl(url: String, width: Int, height: Int, scale: Int): String {
        val builder = Uri.parse(url).buildUpon()
        if (width > 0) builder.appendQueryParameter("width", width.toString())
        if (height > 0) builder.appendQueryParameter("height", height.toString())
        builder.appendQueryParameter("scale", scale.toString())
        return builder.build().toString()
    }
}
