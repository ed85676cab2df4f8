package fi.selbenix.booklibraryui

import com.google.gson.Gson

/**
 * A loader of booklibraryui's appconfig from a raw JSON string
 */
internal class BookLibraryAppconfigLoader(
    private val gson: Gson,
    private val appconfigJson: String
) : Function0<BookLibraryAppconfig> {
    /**
     * The JSON is parsed again on every invoke. Malformed JSON makes Gson throw.
     */
    override fun invoke(): BookLibraryAppconfig =
        gson.fromJson(appconfigJson, BookLibraryAppconfig::class.java)
}
