// Stand-in for the e-book reader SDK's reading screen: shows the book's title and one page of its
// text, moves between pages and through the table of contents, and reports each page and the
// position to the listeners registered on the library.
package fi.selbenix.booklibraryui.books

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import fi.selbenix.common.Guid
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

class ReaderActivity : Activity() {
    companion object {
        const val EXTRA_GUID = "fi.selbenix.booklibraryui.books.guid"
    }

    private lateinit var library: ReaderLibrary
    private lateinit var book: ReaderBook
    private lateinit var content: ReaderContent
    private lateinit var styleManager: StyleManager
    private lateinit var pageView: TextView
    private lateinit var pageNumberView: TextView
    private lateinit var jumpButton: Button
    private lateinit var tocView: ListView
    private var pageIndex = 0
    private var syncDisposable: Disposable? = null

    private val orientation: ReaderUiEventListener.Orientation
        get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ReaderUiEventListener.Orientation.LANDSCAPE
        } else {
            ReaderUiEventListener.Orientation.PORTRAIT
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val library = LibraryProvider.library
        val book = intent.getStringExtra(EXTRA_GUID)?.let { Guid.newGuid(it) }?.let { library?.getBook(it) } as? ReaderBook
        if (library == null || book == null || !book.contentFile.exists()) {
            finish()
            return
        }
        this.library = library
        this.book = book
        content = ReaderContent.load(book.contentFile, book.key, book.iv)
        styleManager = StyleManager(getSharedPreferences("richie-books-style", MODE_PRIVATE), this)
        setContentView(buildLayout())
        library.openActivity = WeakReference(this)

        library.uiEventListeners.onPresented(book, styleManager.theme.identifier, orientation)
        showPage(book.position?.pageIndex ?: 0)

        syncDisposable = library.syncedReadingPositionProvider?.updatedObservable?.subscribe { updateJumpButton() }
        updateJumpButton()
    }

    private fun buildLayout(): View {
        val theme = styleManager.theme
        val titleView = TextView(this).apply {
            text = content.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, styleManager.fontSize + 4f)
            setTextColor(theme.textColor)
        }
        pageView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, styleManager.fontSize.toFloat())
            setTextColor(theme.textColor)
        }
        pageNumberView = TextView(this).apply { setTextColor(theme.inactiveColor) }
        jumpButton = Button(this).apply {
            visibility = View.GONE
            setOnClickListener { jumpToSyncedPosition() }
        }
        tocView = ListView(this).apply {
            visibility = View.GONE
            setBackgroundColor(theme.auxiliaryViewBackgroundColor)
            adapter = TocViewAdapter(layoutInflater).apply {
                setTheme(theme)
                setTocEntries(content.chapters.map { TocViewEntry(it.title, 0, it.firstPageIndex + 1) })
            }
            setOnItemClickListener { _, _, position, _ ->
                toggleToc()
                showPage(content.chapters[position].firstPageIndex)
            }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(context).apply { text = "<"; setOnClickListener { showPage(pageIndex - 1) } })
            addView(Button(context).apply { text = ">"; setOnClickListener { showPage(pageIndex + 1) } })
            addView(Button(context).apply { text = "\u2630"; setOnClickListener { toggleToc() } })
            addView(Button(context).apply { text = "\u2715"; setOnClickListener { finish() } })
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.pageColor)
            addView(titleView)
            addView(buttons)
            addView(pageNumberView)
            addView(jumpButton)
            addView(tocView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(ScrollView(context).apply { addView(pageView) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun showPage(index: Int) {
        val pages = content.pages
        pageIndex = index.coerceIn(0, pages.size - 1)
        pageView.text = pages[pageIndex]
        pageNumberView.text = "${pageIndex + 1} / ${pages.size}"
        book.savePosition(PositionMarker(pageIndex, (pageIndex + 1).toDouble() / pages.size))
        library.uiEventListeners.onNavigatedToPage(this, book, pageIndex + 1, pages.size)
        updateJumpButton()
    }

    private fun toggleToc() {
        if (tocView.visibility == View.VISIBLE) {
            tocView.visibility = View.GONE
            library.uiEventListeners.onTocClosed(book)
        } else {
            tocView.visibility = View.VISIBLE
            library.uiEventListeners.onTocOpened(book)
        }
    }

    /**
     * Offers the position read on another device when it is on another page than this one.
     */
    private fun updateJumpButton() {
        val synced = library.syncedReadingPositionProvider?.latestReadingPositionOnOtherDevice(book.guid)
        if (synced != null && synced.pageIndex != pageIndex && synced.pageIndex in content.pages.indices) {
            jumpButton.text = "\u2192 ${synced.pageIndex + 1}"
            jumpButton.visibility = View.VISIBLE
        } else {
            jumpButton.visibility = View.GONE
        }
    }

    private fun jumpToSyncedPosition() {
        library.syncedReadingPositionProvider?.latestReadingPositionOnOtherDevice(book.guid)?.let { showPage(it.pageIndex) }
    }

    override fun onDestroy() {
        super.onDestroy()
        syncDisposable?.dispose()
        if (::book.isInitialized) {
            if (library.openActivity?.get() === this) library.openActivity = null
            library.uiEventListeners.onDismissed(book)
        }
    }
}
