package com.lorbero.suishigang

import android.app.AlertDialog
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.lorbero.suishigang.host.OriginServer
import com.tencent.qcloud.tim.push.TIMPushManager
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VendorPushTest {
    private val server = OriginServer().also { System.setProperty("suishigang.origin", it.origin) }
    private val app get() = RuntimeEnvironment.getApplication()
    private val push = TIMPushManager.getInstance()

    @After
    fun stop() = server.close()

    /** A device of [brand] whose user made the [consent] choice (1: allowed) opens the chat page. */
    private fun openChatPage(brand: String, wait: Long = 10_000, consent: Int = 1): ActivityController<MainActivity> {
        ShadowBuild.setBrand(brand)
        app.getSharedPreferences("vendor_push", 0).edit().putInt("consent", consent).commit()
        VendorPush.initialize(app)
        CookieManager.getInstance().setCookie("$ORIGIN/im", server.login("alice"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        web.webViewClient.onPageFinished(web, "$ORIGIN/im")
        waitForBinding(wait)
        return controller
    }

    private fun waitForBinding(wait: Long) {
        val end = System.currentTimeMillis() + wait
        while (!VendorPush.bound && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun consentBindsTheDeviceAndTheBadgeFollowsOnHuawei() {
        openChatPage("huawei")
        val device = server.devices.single()
        assertEquals(push.registrationID, device.getString("token"))
        assertEquals("alice", device.getString("userId"))
        // Once bound the inbox service is stopped.
        assertEquals(MessageInboxService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        MessageNotifications.get(app).update(PageMessage.Inbox(150, null), false)
        assertEquals(99, push.badgeNumber)
        VendorPush.logout()
        assertEquals(0, push.badgeNumber)
        assertNull(push.registrationID)
    }

    @Test
    fun failedBindingBlocksNewAttemptsFor30Seconds() {
        server.sdkAppId = 0
        val activity = openChatPage("vivo", 1_000).get()
        server.sdkAppId = 1_400_000_001
        VendorPush.start(activity)
        waitForBinding(1_000)
        assertTrue(server.devices.isEmpty())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        VendorPush.start(activity)
        waitForBinding(10_000)
        assertEquals(1, server.devices.size)
    }

    @Test
    fun consentShowsAgainWhenTheActivityIsRecreatedWhileItsDialogShows() {
        val controller = openChatPage("meizu", 0, consent = 0)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        VendorPush.start(controller.get())
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(second !== first && second.isShowing)
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForBinding(10_000)
        assertEquals(1, server.devices.size)
    }

    @Test
    fun otherVendorsLeaveTheBadgeAlone() {
        openChatPage("xiaomi")
        assertEquals(1, server.devices.size)
        val before = push.badgeNumber
        MessageNotifications.get(app).update(PageMessage.Inbox(7, null), false)
        assertEquals(before, push.badgeNumber)
    }

    @Test
    fun tappedVendorNotificationOpensItsChat() {
        ShadowBuild.setBrand("oppo")
        app.getSharedPreferences("vendor_push", 0).edit().putInt("consent", 1).commit()
        VendorPush.initialize(app)
        val ext = """{"entity":"{\"target\":{\"recipient\":\"alice\",\"roomId\":\"r1\"}}"}"""
        push.pushListeners.forEach { it.onNotificationClicked(ext) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ChatTarget("alice", "r1", null).deepLink(), opened.data)
        assertEquals(MainActivity::class.java.name, opened.component?.className)
    }
}
