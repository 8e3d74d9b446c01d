/*
 * Hosts one WebView that loads the configured start URL and connects it to native printing,
 * external links and an options dialog. onCreate sets up an edge-to-edge layout, pads the root by
 * the system insets and starts the page only when the WebView supports message listeners and
 * document-start scripts; otherwise a blocking exit dialog is shown. Page events from the web
 * client drive the progress indicator, the error view and the retry path, and they share the
 * loadFailed flag. Print requests come from the page through a bridge limited to the allowed
 * origin and go to a PrinterController that startPage creates and onDestroy releases.
 */
package com.ralredex.taquilla

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.ralredex.taquilla.bridge.BRIDGE_OBJECT_NAME
import com.ralredex.taquilla.bridge.BridgeActions
import com.ralredex.taquilla.bridge.PrintBridge
import com.ralredex.taquilla.printer.PrinterController
import com.ralredex.taquilla.web.NavigationPolicy
import com.ralredex.taquilla.web.PageEvents
import com.ralredex.taquilla.web.PrintAdapterScript
import com.ralredex.taquilla.web.TaquillaWebViewClient
import com.ralredex.taquilla.web.WebViewConfigurator
import com.ralredex.taquilla.whatsapp.WhatsAppLauncher

class MainActivity : ComponentActivity() {
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var progress: View
    private lateinit var errorView: View

    private val navigationPolicy = NavigationPolicy(BuildConfig.START_URL)

    /**
     * Stays null when startPage never runs, so the print and settings calls made through the safe
     * call do nothing in that case.
     */
    private var printer: PrinterController? = null
    /**
     * Holds the most recently shown dialog so onDestroy can dismiss it. Each new dialog replaces
     * the reference.
     */
    private var activeDialog: AlertDialog? = null
    /**
     * Set on failure and cleared at load start and on retry. When a failed load still reports
     * finished, onLoadFinished reads this flag and leaves the error view in place instead of
     * showing the page.
     */
    private var loadFailed = false

    private val pageEvents = object : PageEvents {
        override fun onLoadStarted() {
            loadFailed = false
            progress.visibility = View.VISIBLE
        }

        override fun onLoadFinished() {
            progress.visibility = View.GONE
            if (!loadFailed) showPage()
        }

        override fun onLoadFailed() {
            loadFailed = true
            // INVISIBLE keeps the WebView in the layout while the error view is shown in its
            // place.
            webView.visibility = View.INVISIBLE
            errorView.visibility = View.VISIBLE
        }

        override fun onRenderProcessGone() {
            // Rebuild the activity so WebView can create a fresh renderer after a
            // crash or an unexpected renderer process loss.
            recreate()
        }

        override fun onExternalLink(uri: Uri) {
            WhatsAppLauncher.open(this@MainActivity, uri)
        }

        override fun onNavigationBlocked() {
            Toast.makeText(this@MainActivity, R.string.navigation_blocked, Toast.LENGTH_SHORT).show()
        }
    }

    private val bridgeActions = object : BridgeActions {
        override fun onPrint(text: String) {
            printer?.print(text)
        }
    }

    // Back opens the options dialog instead of navigating inside the page.
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            showOptions()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.enableEdgeToEdge(window)
        WindowCompat.getInsetsController(window, window.decorView).run {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        setContentView(R.layout.activity_main)
        root = findViewById(R.id.root)
        webView = findViewById(R.id.web_view)
        progress = findViewById(R.id.progress)
        errorView = findViewById(R.id.error_view)

        findViewById<Button>(R.id.retry_button).setOnClickListener { retry() }

        applyWindowInsets()
        onBackPressedDispatcher.addCallback(this, backCallback)

        // The shell needs WebMessageListener and document-start script injection;
        // without them the page is not started.
        if (!supportsShellFeatures()) {
            showWebViewUnsupported()
            return
        }

        startPage()
    }

    /**
     * Both features must be present. Missing either one stops the page from loading at all.
     */
    private fun supportsShellFeatures(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    private fun showWebViewUnsupported() {
        webView.visibility = View.INVISIBLE
        activeDialog = AlertDialog.Builder(this)
            .setTitle(R.string.webview_unsupported_title)
            .setMessage(R.string.webview_unsupported_message)
            .setCancelable(false)
            .setPositiveButton(R.string.action_exit) { _, _ -> finish() }
            .show()
    }

    private fun startPage() {
        // The message listener and the injected script are limited to the
        // allowed origin of the navigation policy.
        val trustedOriginRules = setOf(navigationPolicy.allowedOrigin.toRule())
        // Created here rather than in onCreate, so the printer exists only when the page is
        // actually started.
        printer = PrinterController(this)
        WebViewConfigurator.configure(webView)
        webView.webViewClient = TaquillaWebViewClient(navigationPolicy, pageEvents)
        WebViewCompat.addWebMessageListener(
            webView,
            BRIDGE_OBJECT_NAME,
            trustedOriginRules,
            PrintBridge(navigationPolicy.allowedOrigin, bridgeActions)
        )
        WebViewCompat.addDocumentStartJavaScript(
            webView,
            PrintAdapterScript.load(this),
            trustedOriginRules
        )
        // The listener and the document-start script are registered before this load, so the first
        // document already receives the print adapter script and can reach the bridge.
        webView.loadUrl(BuildConfig.START_URL)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        webView.onPause()
        // Writes in-memory cookies to storage, so the session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        activeDialog?.dismiss()
        printer?.release()
        // Detaches the WebView from the hierarchy before destroy(). This order keeps a destroyed
        // view from staying attached to the layout.
        root.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    private fun applyWindowInsets() {
        // Padding goes on the root, so the WebView and overlays sit inside the bars, the cutout
        // and the keyboard. For example, a 48px bottom navigation bar gives 48px of bottom
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Returning CONSUMED stops child views from applying the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun showPage() {
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun retry() {
        loadFailed = false
        errorView.visibility = View.GONE
        // If nothing real was loaded, such as a null URL or about:blank, reload() would only
        // repeat the empty page, so the start URL is loaded instead. Otherwise the current page is
        // reloaded.
        if (webView.url.isNullOrBlank() || webView.url == BLANK_PAGE_URL) {
            webView.loadUrl(BuildConfig.START_URL)
        } else {
            webView.reload()
        }
    }

    /**
     * The positive button opens the printer settings, which does nothing when printer is null. The
     * neutral button closes the activity, and the negative button only dismisses the dialog.
     */
    private fun showOptions() {
        activeDialog = AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.options_dialog_message)
            .setPositiveButton(R.string.action_bluetooth_printer) { _, _ -> printer?.openSettings() }
            .setNeutralButton(R.string.action_exit) { _, _ -> finish() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private companion object {
        const val BLANK_PAGE_URL = "about:blank"
    }
}
