package fi.selbenix.common.extensions

import android.net.Uri

fun String?.ifNotNullOrBlank(block: (String) -> Unit) = this?.ifNotNullOrBlank()?.also(block)

fun String?.ifNotNullOrBlank(): String? {
    return if (this.isNullOrBlank()) null else this
}

/**
 * Encodes this String for use in a URL query component.
 */
fun String.encodeUrlQueryAllowed(): String {
    // Characters listed here stay as they are; all others are percent-encoded, so a space becomes
    // %20.
    return Uri.encode(this, "!\$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~")
}
