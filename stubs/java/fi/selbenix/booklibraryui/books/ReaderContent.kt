// Stand-in for the e-book reader SDK's renderer: turns a downloaded book (an EPUB archive or plain
// text, AES/CBC/PKCS5 encrypted when a key and iv are given, in hex or base64) into a title and pages
// of text.
package fi.selbenix.booklibraryui.books

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class ReaderContent(val title: String, val chapters: List<Chapter>) {
    class Chapter(val title: String, val firstPageIndex: Int)

    lateinit var pages: List<String>
        private set

    companion object {
        private const val PAGE_LENGTH = 1200

        fun load(file: File, key: String?, iv: String?): ReaderContent {
            val bytes = decrypt(file.readBytes(), key, iv)
            val isZip = bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
            return if (isZip) fromEpub(bytes) else fromText(String(bytes, Charsets.UTF_8))
        }

        private fun decrypt(bytes: ByteArray, key: String?, iv: String?): ByteArray {
            if (key.isNullOrEmpty() || iv.isNullOrEmpty()) return bytes
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(decode(key), "AES"),
                IvParameterSpec(decode(iv)),
            )
            return cipher.doFinal(bytes)
        }

        /** Key and iv come as hex or as base64. */
        private fun decode(value: String): ByteArray =
            if (value.length % 2 == 0 && value.all { it in "0123456789abcdefABCDEF" }) {
                ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            } else {
                Base64.decode(value, Base64.DEFAULT)
            }

        private fun fromText(text: String): ReaderContent {
            val lines = text.lines()
            val title = lines.firstOrNull { it.isNotBlank() }?.trim() ?: ""
            return build(title, listOf(title to text))
        }

        private fun fromEpub(bytes: ByteArray): ReaderContent {
            val entries = linkedMapOf<String, String>()
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) entries[entry.name] = String(zip.readBytes(), Charsets.UTF_8)
                }
            }
            val opfName = entries.keys.firstOrNull { it.endsWith(".opf") }
            val opf = opfName?.let { entries[it] } ?: ""
            val base = opfName?.substringBeforeLast('/', "")?.let { if (it.isEmpty()) "" else "$it/" } ?: ""
            val title = Regex("<dc:title[^>]*>(.*?)</dc:title>", RegexOption.DOT_MATCHES_ALL).find(opf)?.groupValues?.get(1)?.trim() ?: ""
            val manifest = Regex("<item\\b[^>]*>").findAll(opf).associate { item ->
                attribute(item.value, "id") to attribute(item.value, "href")
            }
            val spine = Regex("<itemref\\b[^>]*>").findAll(opf).map { attribute(it.value, "idref") }
                .mapNotNull { manifest[it] }.map { base + it }.toList()
            val documents = spine.ifEmpty { entries.keys.filter { it.endsWith(".xhtml") || it.endsWith(".html") }.sorted() }
            val chapters = documents.mapNotNull { name ->
                entries[name]?.let { html ->
                    val heading = (Regex("<(h1|h2)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).find(html)
                        ?: Regex("<(title)[^>]*>(.*?)</\\1>", RegexOption.DOT_MATCHES_ALL).find(html))?.groupValues?.get(2)
                    (stripTags(heading ?: "").ifBlank { name.substringAfterLast('/') }) to stripTags(html.substringAfter("<body", html))
                }
            }
            return build(title, chapters)
        }

        private fun attribute(tag: String, name: String): String =
            Regex("\\b$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1) ?: ""

        private fun stripTags(html: String): String =
            html.substringAfter('>', html)
                .replace(Regex("<(br|/p|/h[1-6]|/div)[^>]*>"), "\n")
                .replace(Regex("<[^>]*>"), "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .lines().joinToString("\n") { it.trim() }
                .replace(Regex("\n{3,}"), "\n\n")
                .trim()

        private fun build(title: String, chapterTexts: List<Pair<String, String>>): ReaderContent {
            val pages = mutableListOf<String>()
            val chapters = mutableListOf<Chapter>()
            for ((chapterTitle, text) in chapterTexts) {
                chapters.add(Chapter(chapterTitle, pages.size))
                val page = StringBuilder()
                for (paragraph in text.split("\n")) {
                    if (page.isNotEmpty() && page.length + paragraph.length > PAGE_LENGTH) {
                        pages.add(page.toString().trim())
                        page.setLength(0)
                    }
                    page.append(paragraph).append('\n')
                }
                if (page.isNotBlank()) pages.add(page.toString().trim())
            }
            if (pages.isEmpty()) pages.add("")
            return ReaderContent(title, chapters).also { it.pages = pages }
        }
    }
}
