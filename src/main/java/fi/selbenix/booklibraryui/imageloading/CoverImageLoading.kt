/*
 * Loads book cover images into ImageViews using the shared Picasso instance from
 * PicassoHolder.picasso, which becomes available only after PicassoHolder.configure has run.
 * Remote cover URLs are first rewritten by ScaledImageUrlProvider for the requested width and
 * height. coverDimensions only computes a size and loads nothing.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.widget.ImageView
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import jp.wasabeef.picasso.transformations.BlurTransformation
import java.net.URL

public object CoverImageLoading {
    private val picasso = PicassoHolder.picasso

    public fun loadCover(
        imageUrl: URL?,
        view: ImageView,
        width: Int,
        height: Int,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
    ) {
        if (imageUrl != null) {
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl.toString(), width, height, scale = 1)
            picasso success {
                val creator = it.load(scaledImageUrl)
                // Resize only when both target dimensions are given
                if (targetWidth != null && targetHeight != null) {
                    creator.resize(targetWidth, targetHeight)
                }
                creator.into(view)
            }
        } else {
            // A null URL still fills the view, with the bundled missing-cover drawable, so a
            // recycled view never keeps an old cover.
            picasso success { it.load(R.drawable.booklibraryui_missing_cover).into(view) }
        }
    }

    public fun loadBlurredCover(
        context: Context?,
        imageUrl: URL?,
        view: ImageView,
        width: Int,
        height: Int,
    ) {
        // If either the context or the URL is null, nothing is loaded and the view keeps whatever
        // it showed before.
        if (context != null && imageUrl != null) {
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl.toString(), width, height, scale = 1)
            picasso success {
                it
                    .load(scaledImageUrl)
                    .transform(BlurTransformation(context))
                    .into(view)
            }
        }
    }

    public fun loadImage(
        imageUrl: String?,
        width: Int,
        view: ImageView,
    ) {
        imageUrl ?: return

        picasso success {
            // A height of 0 makes Picasso keep the image's aspect ratio while fitting the given
            // width.
            it.load(imageUrl).resize(width, 0).into(view)
        }
    }

    /**
     * The height is scaled by the same ratio as the width and the fraction is truncated, e.g.
     * target 200 with source 400x600 gives a ratio of 0.5 and a size of 200x300.
     */
    public fun coverDimensions(
        targetWidth: Int,
        sourceWidth: Int,
        sourceHeight: Int,
    ): IntSize =
        IntSize(
            width = targetWidth,
            height = (sourceHeight * (targetWidth.toFloat() / sourceWidth)).toInt(),
        )
}
