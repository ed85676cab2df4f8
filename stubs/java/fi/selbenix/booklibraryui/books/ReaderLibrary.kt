// Stand-in for the e-book reader SDK's library: the books stored under filesDir/richie-books, one
// directory per guid, their reading positions, and the listeners of the reading screen.
package fi.selbenix.booklibraryui.books

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Guid
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

internal class ReaderLibrary(val context: Context) : Library {
    private val directory = File(context.filesDir, "richie-books")
    private val booksByGuid = linkedMapOf<Guid, ReaderBook>()
    private val loadListeners = mutableListOf<() -> Unit>()
    private var isLoaded = false
    private var isLoading = false

    val mainHandler = Handler(Looper.getMainLooper())
    val executor = Executors.newSingleThreadExecutor()
    val uiEventListeners = ReaderUiEventMultiListener()
    var syncedReadingPositionProvider: SyncedReadingPositionProvider? = null
        private set
    var openActivity: WeakReference<Activity>? = null

    init {
        uiEventListeners.addListener(BillingAnalyticsLogger())
    }

    override val books: Collection<Book>
        get() = booksByGuid.values.toList()

    override var analyticsExtraAttributes: Map<String, Any>? = null
        set(value) {
            field = value
            uiEventListeners.setAnalyticsExtraAttributes(value)
        }

    override fun startLoadingBooksFromDisk() {
        if (isLoaded || isLoading) return
        isLoading = true
        executor.execute {
            val found = directory.listFiles()?.filter { it.isDirectory }?.mapNotNull { dir ->
                Guid.newGuid(dir.name)?.let { guid -> ReaderBook(this, guid, dir).also { it.loadFromDisk() } }
            } ?: emptyList()
            mainHandler.post {
                found.forEach { booksByGuid.putIfAbsent(it.guid, it) }
                isLoaded = true
                isLoading = false
                loadListeners.toList().forEach { it() }
                loadListeners.clear()
            }
        }
    }

    override fun addListener(listener: () -> Unit) {
        if (isLoaded) listener() else loadListeners.add(listener)
    }

    override fun addReadingUiEventListener(listener: ReaderUiEventListener) {
        uiEventListeners.addListener(listener)
    }

    override fun removeReadingUiEventListener(listener: ReaderUiEventListener) {
        uiEventListeners.removeListener(listener)
    }

    override fun readingPositionForBook(guid: Guid, callback: (PositionMarker?) -> Unit) {
        val position = booksByGuid[guid]?.position
        mainHandler.post { callback(position) }
    }

    override fun readingPositionsForBook(guids: List<Guid>, callback: (Map<Guid, PositionMarker>) -> Unit) {
        val positions = guids.mapNotNull { guid -> booksByGuid[guid]?.position?.let { guid to it } }.toMap()
        mainHandler.post { callback(positions) }
    }

    override fun closeBookIfOpen() {
        openActivity?.get()?.finish()
        openActivity = null
    }

    override fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        syncedReadingPositionProvider = provider
    }

    override fun getBook(guid: Guid): Book? = booksByGuid[guid]

    override fun createBook(guid: Guid): Book? {
        booksByGuid[guid]?.let { return it }
        val dir = File(directory, guid.toString())
        if (!dir.exists() && !dir.mkdirs()) return null
        return ReaderBook(this, guid, dir).also { booksByGuid[guid] = it }
    }

    override fun deleteBook(book: Book) {
        val readerBook = booksByGuid.remove(book.guid) ?: return
        readerBook.stopLoading()
        readerBook.directory.deleteRecursively()
    }
}
