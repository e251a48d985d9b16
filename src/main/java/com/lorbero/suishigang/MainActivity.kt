/*
 * Fixes the app's web origin and tests whether a URI is on it, or is its chat page. The origin is
 * the system property "suishigang.origin" when set, otherwise the official one. MainActivity shows
 * the origin's pages in a WebView, opens chats from deep links, hands links off the origin to other
 * apps and gives the chat page a JavaScript bridge to the inbox, notifications and vendor push.
 */
package com.lorbero.suishigang

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.FutureTask

val ORIGIN: String get() = System.getProperty("suishigang.origin") ?: "https://app.example"

fun isOfficialOrigin(url: Uri): Boolean =
    Uri.parse(ORIGIN).let { url.scheme == it.scheme && url.authority == it.authority }

private fun isChatPage(url: Uri): Boolean = isOfficialOrigin(url) && (url.path == "/im" || url.path == "/im/")

class MainActivity : Activity() {
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (isOfficialOrigin(request.url)) return false
                    // No app may handle the link; it is then dropped.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    if (!isChatPage(Uri.parse(url))) return
                    MessageInboxService.start(this@MainActivity)
                    VendorPush.start(this@MainActivity)
                }
            }
            addJavascriptInterface(Bridge(), "SuishigangApp")
        }
        setContentView(web)
        web.loadUrl(ChatTarget.fromIntent(intent)?.pageUrl() ?: "$ORIGIN/im")
    }

    /** A link while the chat page shows opens its chat in the page; otherwise the page is loaded. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val target = ChatTarget.fromIntent(intent)
        if (web.url?.let { isChatPage(Uri.parse(it)) } != true) {
            web.loadUrl(target?.pageUrl() ?: "$ORIGIN/im")
        } else if (target != null) {
            web.evaluateJavascript(target.openEvent(), null)
        }
    }

    override fun onResume() {
        super.onResume()
        MessageInboxService.appVisible = true
    }

    override fun onPause() {
        MessageInboxService.appVisible = false
        super.onPause()
    }

    override fun onDestroy() {
        VendorPush.dismissConsent()
        web.destroy()
        super.onDestroy()
    }

    /** Called by the page on a JavaScript thread; each call runs on the main thread and waits for it. */
    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) = onMain {
            when (val parsed = PageMessage.parse(message)) {
                is PageMessage.Inbox ->
                    if (MessageInboxService.appVisible) MessageNotifications.get(this@MainActivity).update(parsed, true)
                PageMessage.Logout -> {
                    MessageInboxService.logout(this@MainActivity)
                    VendorPush.logout()
                    MessageNotifications.get(this@MainActivity).reset()
                }
                null -> Unit
            }
        }

        @JavascriptInterface
        fun notificationDisclosure(): String? = onMain { VendorPush.notificationDisclosure() }

        @JavascriptInterface
        fun allowNotifications() = onMain {
            VendorPush.allowNotifications()
            VendorPush.start(this@MainActivity)
        }

        @JavascriptInterface
        fun requestPreviouslyDeclinedConsent(): Boolean = onMain { VendorPush.requestPreviouslyDeclinedConsent(this@MainActivity) }
    }

    private fun <T> onMain(block: () -> T): T = FutureTask(block).also(::runOnUiThread).get()
}
