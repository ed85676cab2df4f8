/*
 * Maps a few MIME types to an enum, and exposes Accept, Content-Type and If-None-Match as
 * URLDownload properties. These properties are backed by the download's request header map and are
 * read by case-insensitive name.
 */
package fi.selbenix.common.urldownload

enum class ContentType(val mimeType: String) {
    JSON("application/json"),
    TEXT("text/plain"),
    OCTET_STREAM("application/octet-stream"),
}

/**
 * Finds the header ignoring case. A value that equals no enum mime type exactly, such as
 * "application/json; charset=utf-8", reads as null.
 */
private fun URLDownload.contentTypeHeader(name: String): ContentType? =
    requestHeaders?.entries?.firstOrNull { it.key.equals(name, ignoreCase = true) }
        ?.let { header -> ContentType.values().firstOrNull { it.mimeType == header.value } }

/**
 * The Accept request header.
 */
var URLDownload.accept: ContentType?
    get() = contentTypeHeader("Accept")
    set(value) = setRequestHeader("Accept", value?.mimeType)

/**
 * The Content-Type request header.
 */
var URLDownload.contentType: ContentType?
    get() = contentTypeHeader("Content-Type")
    set(value) = setRequestHeader("Content-Type", value?.mimeType)

/**
 * The If-None-Match request header, for an etag.
 */
var URLDownload.ifNoneMatch: String?
    get() = requestHeaders?.entries?.firstOrNull { it.key.equals("If-None-Match", ignoreCase = true) }?.value
    set(value) = setRequestHeader("If-None-Match", value)
