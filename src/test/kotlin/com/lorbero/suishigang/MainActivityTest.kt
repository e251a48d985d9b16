package com.lorbero.suishigang

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val ActivityController<MainActivity>.web get() = get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("suishigang://im/open?$query"))

    @Test
    fun launchShowsTheChatPageAndSetsUpVendorPush() {
        val web = launch().web
        assertEquals("$ORIGIN/im", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(app is SuishigangApplication && VendorPush.app === app)
    }

    @Test
    fun deepLinkOpensItsChatColdAndWarm() {
        val activity = launch(link("recipient=alice&peerId=bob"))
        assertEquals("$ORIGIN/im#im-recipient=alice&im-peer=bob", shadowOf(activity.web).lastLoadedUrl)
        activity.web.loadUrl("$ORIGIN/im")
        activity.newIntent(link("recipient=alice&roomId=r1"))
        assertEquals(ChatTarget("alice", "r1", null).openEvent(), shadowOf(activity.web).lastEvaluatedJavascript)
        // Off the chat page a link loads its page instead.
        activity.web.loadUrl("$ORIGIN/settings")
        activity.newIntent(link("recipient=alice&peerId=carol"))
        assertEquals("$ORIGIN/im#im-recipient=alice&im-peer=carol", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun refusedDeepLinkOpensThePlainChatPage() {
        assertEquals("$ORIGIN/im", shadowOf(launch(link("recipient=alice&roomId=r1&peerId=bob")).web).lastLoadedUrl)
    }

    @Test
    fun linksOffTheOriginGoToAnotherApp() {
        val web = launch().web
        fun tap(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(tap("$ORIGIN/help"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(tap("https://other.example/page"))
        val handed = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handed.action)
        assertEquals("https://other.example/page", handed.dataString)
    }

    private fun bridge(web: WebView, method: String, vararg args: Any): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("SuishigangApp")
        return bridge.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    @Test
    fun bridgeInboxShowsTheCountSilentlyAndLogoutClearsIt() {
        val activity = launch()
        bridge(activity.web, "postMessage", """{"type":"inbox","unread":3}""")
        val manager = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        assertEquals(3, manager.allNotifications.single().number)
        bridge(activity.web, "postMessage", """{"type":"logout"}""")
        assertTrue(manager.allNotifications.isEmpty())
        assertEquals(MessageInboxService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun chatPageAsksForNotificationConsent() {
        ShadowBuild.setBrand("xiaomi")
        VendorPush.initialize(app)
        CookieManager.getInstance().setCookie("$ORIGIN/im", "session=s1")
        val activity = launch()
        assertEquals(VendorPush.notificationDisclosure(), bridge(activity.web, "notificationDisclosure"))
        activity.web.webViewClient.onPageFinished(activity.web, "$ORIGIN/im")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("允许", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(MessageInboxService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(bridge(activity.web, "notificationDisclosure"))
        assertEquals(true, bridge(activity.web, "requestPreviouslyDeclinedConsent"))
    }
}
