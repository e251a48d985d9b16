/*
 * Shows the message notification, one per process: the unread count and, when there is one, the
 * newest message's title and text. Tapping it opens MainActivity on that message's chat through
 * its deep link, or on the plain chat page. The last count is kept and handed to vendor push as
 * the launcher badge. An update while the app is visible changes the notification silently.
 */
package com.lorbero.suishigang

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class MessageNotifications private constructor(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    /** The unread count last shown, re-sent by [syncVendorBadge]. */
    private var unread = 0

    fun update(inbox: PageMessage.Inbox, visible: Boolean) {
        unread = inbox.unread.coerceAtLeast(0)
        syncVendorBadge()
        if (unread == 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "\u6d88\u606f", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val notice = inbox.notice
        val open = Intent(context, MainActivity::class.java)
        if (notice != null) open.setAction(Intent.ACTION_VIEW).setData(notice.target.deepLink())
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_message_status)
                .setContentTitle(notice?.title ?: "\u968f\u65f6\u94a2")
                .setContentText(notice?.text ?: "$unread \u6761\u672a\u8bfb\u6d88\u606f")
                .setNumber(unread)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // While the app is visible the count changes without heads-up or sound.
                .setSilent(visible)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        NOTIFICATION_ID,
                        open,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                .build(),
        )
    }

    fun syncVendorBadge() = VendorPush.updateBadge(unread)

    fun reset() {
        manager.cancel(NOTIFICATION_ID)
        unread = 0
        syncVendorBadge()
    }

    companion object {
        private const val CHANNEL = "messages"
        private const val NOTIFICATION_ID = 302
        private var instance: MessageNotifications? = null

        /** The process's one instance, made on first use from the application context. */
        fun get(context: Context): MessageNotifications {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: MessageNotifications(app).also { instance = it }
        }
    }
}
