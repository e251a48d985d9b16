package com.lorbero.suishigang

import android.app.NotificationManager
import android.app.Notification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun noticeShowsItsTextAndOpensItsChat() {
        val notice = PageMessage.parseNotice(JSONObject("""{"title":"bob","text":"hi","target":{"recipient":"alice","peerId":"bob"}}"""))!!
        MessageNotifications.get(app).update(PageMessage.Inbox(2, notice), false)
        val notification = shown.single()
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(2, notification.number)
        assertEquals(notice.target.deepLink(), shadowOf(notification.contentIntent).savedIntent.data)
    }

    @Test
    fun noUnreadAndResetLeaveNoNotification() {
        val notifications = MessageNotifications.get(app)
        notifications.update(PageMessage.Inbox(4, null), false)
        assertEquals("4 条未读消息", shown.single().extras.getString(Notification.EXTRA_TEXT))
        notifications.update(PageMessage.Inbox(0, null), false)
        assertTrue(shown.isEmpty())
        notifications.update(PageMessage.Inbox(1, null), true)
        notifications.reset()
        assertTrue(shown.isEmpty())
    }

    @Test
    fun pageMessagesWithoutAValidChatAreRefused() {
        assertNull(PageMessage.parseNotice(JSONObject("""{"title":"t","text":"x","target":{"recipient":"alice","roomId":"r","peerId":"p"}}""")))
        assertNull(PageMessage.parseNotice(JSONObject("""{"title":"t","text":"x","target":{"peerId":"p"}}""")))
        assertNull(PageMessage.parseNotice(JSONObject("""{"title":"t","text":"x"}""")))
        assertEquals(PageMessage.Inbox(1, null), PageMessage.parse("""{"type":"inbox","unread":1,"notice":{"title":"t"}}"""))
        assertNull(PageMessage.parse("not json"))
    }
}
