/*
 * Shows a URL in a WebView with a toolbar whose close button ends the activity. Callers build the
 * launch Intent through the companion, which stores the URL as a serializable extra that onCreate
 * reads back. JavaScript is enabled, and the toolbar title follows the title of the loaded page. A
 * page can close the window by navigating to a callback path on the app's web host.
 */
package fi.selbenix.booksappui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.net.URL

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * The "url" key must match the one read in onCreate.
         */
        fun intent(context: Context, url: URL): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putExtra("url", url)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.booksappui_activity_web)
        setSupportActionBar(findViewById<Toolbar>(R.id.booksappui_web_view_toolbar))
        // The title is cleared here and set by onPageFinished once the first page loads.
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close_button)
        // The cast throws if the extra is missing or is not a URL, so the activity must be started
        // through intent().
        val url = intent.getSerializableExtra("url") as URL
        val webView = findViewById<WebView>(R.id.booksappui_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return if (request != null) {
                    val uri = request.url
                    // The web page asks the app to close this window via a callback URL
                    if (uri.host == "books.example") {
                        val segments = uri.pathSegments
                        // Only a path of exactly two segments matches, for example
                        // /__app_callback/close_window; a longer path such as
                        // /__app_callback/close_window/x falls through to normal loading.
                        if (segments.size == 2 && segments[0] == "__app_callback" && segments[1] == "close_window") {
                            finish()
                            return true
                        }
                    }
                    // The default handling lets the WebView load all other URLs itself.
                    super.shouldOverrideUrlLoading(view, request)
                } else {
                    super.shouldOverrideUrlLoading(view, request as WebResourceRequest?)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // view.title can be null, which leaves the toolbar without a title.
                supportActionBar?.title = view?.title
            }
        }
        webView.loadUrl(url.toString())
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
