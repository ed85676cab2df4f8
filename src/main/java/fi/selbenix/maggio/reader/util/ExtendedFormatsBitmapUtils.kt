/*
 * Routes bitmap decoding by file extension: paths ending in ".avif" go to the native functions
 * declared as external, and all other paths go to BitmapUtils. Size probing and sampled decoding
 * use the same check, so a given path always takes the same branch. A native library providing
 * these functions has to be loaded before an AVIF path is decoded.
 */
@file:JvmName("ExtendedFormatsBitmapUtils")

package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.cache.BitmapUtils
import fi.selbenix.maggio.reader.cache.ImageCache

import java.io.IOException

@Throws(IOException::class)
fun decodeSizeFromBitmapFile(filePath: String): IntSize {
    return if (isAvif(filePath)) {
        decodeAVIFSize(filePath)
    } else {
        BitmapUtils.decodeSizeFromBitmapFile(filePath)
    }
}

fun decodeSampledBitmapFromFile(
    filePath: String,
    reqWidth: Int,
    reqHeight: Int,
    cache: ImageCache,
    optionsTemplate: BitmapFactory.Options?,
): Bitmap? {
    return if (isAvif(filePath)) {
        // With no template the default is RGB_565. The config reaches native code only as its enum
        // ordinal, so the native side has to agree with the Bitmap.Config declaration order.
        val colorConfig = optionsTemplate?.inPreferredConfig ?: Bitmap.Config.RGB_565
        decodeAVIF(filePath, reqWidth, reqHeight, colorConfig.ordinal)
    } else {
        BitmapUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, cache, optionsTemplate)
    }
}

fun isAvif(filePath: String): Boolean {
    // The match is case-sensitive, so "page.AVIF" goes to BitmapUtils.
    return filePath.endsWith(".avif")
}

external fun decodeAVIF(filePath: String, width: Int, height: Int, colorConfig: Int): Bitmap?

external fun decodeAVIFSize(filePath: String): IntSize
