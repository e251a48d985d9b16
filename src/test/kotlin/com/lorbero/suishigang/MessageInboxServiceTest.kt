package com.lorbero.suishigang

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import com.lorbero.suishigang.host.OriginServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageInboxServiceTest {
    private val server = OriginServer().also { System.setProperty("suishigang.origin", it.origin) }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.close()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun startService(cookie: String) = run {
        CookieManager.getInstance().setCookie("$ORIGIN/im", cookie)
        MessageInboxService.start(app)
        val intent: Intent = shadowOf(app).nextStartedService
        Robolectric.buildService(MessageInboxService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun eventsInTheBackgroundBecomeMessageNotifications() {
        val service = startService(server.login("alice"))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun message() = manager.getNotification(302)
        // The first sync stores the recipient; later ones carry the newest message.
        Thread.sleep(500)
        server.deliver("alice", "bob", "first")
        waitFor { message()?.number == 1 }
        server.deliver("alice", "bob", "hello")
        waitFor { message()?.number == 2 }
        assertEquals("hello", message().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ChatTarget("alice", null, "bob").deepLink(), shadowOf(message().contentIntent).savedIntent.data)
        service.destroy()
    }

    @Test
    fun rejectedSessionStopsTheService() {
        val service = startService("session=unknown")
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(app.getSharedPreferences("message_inbox", 0).all.isEmpty())
        service.destroy()
    }
}
