/*
 * Decodes an image file on the background executor, blurs it in place with a RenderScript
 * intrinsic blur, then hands the bitmap to the callback through the main-thread executor. Call
 * configure before blurImage: both executors are lateinit, so using one before it is set throws
 * UninitializedPropertyAccessException.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import java.io.File
import java.util.concurrent.Executor

object Blur {
    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    /**
     * @param mainThreadExecutor
     * is responsible for dispatching onComplete callback of [blurImage] method
     */
    fun configure(
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor
    ) {
        this.mainThreadExecutor = mainThreadExecutor
        this.backgroundExecutor = backgroundExecutor
    }

    fun blurImage(
        context: Context,
        file: File,
        completion: (Bitmap) -> Unit
    ) {
        // All decoding and RenderScript work runs on the background executor, so blurImage returns
        // at once.
        backgroundExecutor.execute {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
                // These are nullable and declared outside the try so that finally can destroy
                // whatever objects were created before any step threw.
                var rs: RenderScript? = null
                var allocIn: Allocation? = null
                var allocOut: Allocation? = null
                var blur: ScriptIntrinsicBlur? = null
                try {
                    rs = RenderScript.create(context)
                    rs.messageHandler = RenderScript.RSMessageHandler()
                    allocIn = Allocation.createFromBitmap(
                        rs,
                        bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE,
                        Allocation.USAGE_SCRIPT
                    )
                    // The output allocation reuses the input's type, so its size and format match
                    // the bitmap it is later copied back into.
                    allocOut = Allocation.createTyped(rs, allocIn.type)
                    blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                    blur.setInput(allocIn)
                    // 25 is the largest radius ScriptIntrinsicBlur accepts.
                    blur.setRadius(25f)
                    blur.forEach(allocOut)
                    // The blurred pixels overwrite the decoded bitmap, so no second bitmap is
                    // allocated.
                    allocOut.copyTo(bitmap)
                } finally {
                    rs?.destroy()
                    allocIn?.destroy()
                    allocOut?.destroy()
                    blur?.destroy()
                }
            }
            mainThreadExecutor.execute {
                completion(bitmap)
            }
        }
    }
}
