/*
 * Runs a foreground service that holds a server-sent event stream open using the WebView's cookies
 * for the chat page. On each "social" event it fetches an inbox summary and turns it into a
 * notification. start() sets the enabled flag and launches the service. onStartCommand guards,
 * goes foreground and spawns the listener thread. listen reconnects with backoff, and synchronize
 * stores a recipient and cursor between calls. A rejected session clears all stored state and
 * stops the service.
 */
package com.lorbero.suishigang

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

class MessageInboxService : Service() {
    /**
     * Preference clearing and notification updates are posted here from the listener thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val preferences: SharedPreferences by lazy {
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
    }
    private val notifications: MessageNotifications by lazy { MessageNotifications.get(this) }
    /**
     * Assigned in onStartCommand before the listener thread starts; listen reads it without
     * checks.
     */
    private lateinit var cookies: CookieManager

    /**
     * Written on the main thread and read by the listener thread, hence volatile; false ends both
     * loops.
     */
    @Volatile private var running = false
    @Volatile private var stream: HttpURLConnection? = null
    private var listener: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stops without restart when vendor push is bound or the user has been logged out.
        if (VendorPush.bound || !preferences.getBoolean(ENABLED, false)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Repeated start commands while already running keep the existing thread.
        if (running) return START_STICKY
        val manager = getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    SERVICE_CHANNEL,
                    "\u540e\u53f0\u6d88\u606f\u8fde\u63a5",
                    NotificationManager.IMPORTANCE_MIN,
                ).apply { setShowBadge(false) },
            )
        }
        val launch = PendingIntent.getActivity(
            this,
            SERVICE_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        startForeground(
            SERVICE_ID,
            NotificationCompat.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_message_status)
                .setContentTitle("\u968f\u65f6\u94a2")
                .setContentText("\u6b63\u5728\u63a5\u6536\u540e\u53f0\u6d88\u606f")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setOngoing(true)
                .setContentIntent(launch)
                .build(),
        )
        cookies = CookieManager.getInstance()
        running = true
        // Started only after cookies and running are set, because listen depends on both.
        listener = thread(name = "suishigang-inbox") { listen() }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        listener?.interrupt()
        // Disconnecting unblocks a pending readLine on the listener; it runs on its own thread so
        // onDestroy does not wait on the network.
        stream?.let { connection -> thread(name = "suishigang-inbox-close") { connection.disconnect() } }
        // Lets start() launch the service again later.
        requested = false
        super.onDestroy()
    }

    private fun listen() {
        // Failure backoff: 1 s, 2, 4, 8, 16, then capped at 30 s. It is reset to 1 s after a
        // successful sync.
        var delay = 1_000L
        while (running) {
            try {
                val cookie = cookies.getCookie("$ORIGIN/im").orEmpty()
                // A missing cookie is handled like a rejected session.
                if (cookie.isEmpty()) throw SessionEnded()
                val connection = request(
                    "/api/social/events",
                    cookie,
                    "text/event-stream",
                ).also { stream = it }
                try {
                    connection.checkResponse()
                    connection.inputStream.bufferedReader().use { reader ->
                        // Server-sent events: a blank line ends each event.
                        var event = ""
                        while (running) {
                            val line = reader.readLine() ?: break
                            // The event name is kept until the blank line that ends the event;
                            // data lines are ignored.
                            if (line.startsWith("event:")) event = line.substringAfter(':').trim()
                            if (line.isEmpty()) {
                                if (event == "social") {
                                    synchronize(cookie)
                                    delay = 1_000L
                                }
                                event = ""
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                    stream = null
                }
            } catch (_: SessionEnded) {
                // The running check skips cleanup if the service was already destroyed before this
                // runs.
                main.post {
                    if (running) {
                        preferences.edit().clear().apply()
                        notifications.reset()
                        stopSelf()
                    }
                }
                return
            } catch (_: IOException) {
            } catch (_: JSONException) {
            }
            if (!running) return
            try {
                // onDestroy's interrupt ends the thread here.
                Thread.sleep(delay)
            } catch (_: InterruptedException) {
                return
            }
            delay = (delay * 2).coerceAtMost(30_000L)
        }
    }

    private fun synchronize(cookie: String) {
        val previousRecipient = preferences.getString("recipient", null)
        // A cursor of -1 means none is stored, so the first request omits "after".
        val previousCursor = preferences.getLong("cursor", -1L)
        val response = request(
            "/api/social/push/native/inbox" + if (previousCursor >= 0L) "?after=$previousCursor" else "",
            cookie,
            "application/json",
        ).let { connection ->
            try {
                connection.checkResponse()
                connection.inputStream.bufferedReader().use { it.readText().let(::JSONObject) }
            } finally {
                connection.disconnect()
            }
        }

        val recipient = response.getString("recipient")
        val cursor = response.getLong("cursor")
        val unread = response.getInt("unread")
        // Drops the result, leaving preferences unchanged, if the service stopped, the values are
        // negative, or the cookie changed during the request.
        if (!running || unread < 0 || cursor < 0L || cookie != cookies.getCookie("$ORIGIN/im")) {
            return
        }
        val sameRecipient = previousRecipient == recipient
        // A notice is shown only for the same recipient as the stored one, so the first sync after
        // a clear (previous null) shows the count alone.
        val notice = response.optJSONObject("notice")?.takeIf { sameRecipient }
            ?.let { PageMessage.parseNotice(it) }
        preferences.edit().putString("recipient", recipient).putLong("cursor", cursor).apply()
        main.post {
            if (!running || !preferences.getBoolean(ENABLED, false)) return@post
            // The recipient switched from a known one, so old notifications are cleared.
            if (!sameRecipient && previousRecipient != null) notifications.reset()
            if (!appVisible) {
                notifications.update(PageMessage.Inbox(unread, notice), false)
            }
        }
    }

    private fun request(path: String, cookie: String, accept: String): HttpURLConnection =
        (URL("$ORIGIN$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            // If the stream sends nothing for 45 s, readLine throws, and the loop reconnects.
            readTimeout = if (accept == "text/event-stream") 45_000 else 12_000
            // With redirects off, a 3xx reaches checkResponse as a plain failure.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", accept)
            setRequestProperty("Cookie", cookie)
        }

    private fun HttpURLConnection.checkResponse() {
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> Unit
            // These statuses end the session: preferences are cleared and the service stops.
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND -> throw SessionEnded()
            else -> throw IOException("Inbox network request failed")
        }
    }

    private class SessionEnded : IOException()

    companion object {
        private const val PREFERENCES = "message_inbox"
        private const val ENABLED = "enabled"
        private const val SERVICE_CHANNEL = "background_inbox_connection"
        private const val SERVICE_ID = 301
        /**
         * Process-wide guard against repeated launches; only onDestroy clears it.
         */
        private var requested = false

        /**
         * When true, synchronize stores the cursor but posts no notification.
         */
        @Volatile var appVisible = false

        fun start(context: Context) {
            if (requested || VendorPush.bound || !context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) return
            context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(ENABLED, true).apply()
            val intent = Intent(context, MessageInboxService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                // Set only after a successful launch, so an IllegalStateException leaves it false
                // and a later call retries.
                requested = true
            } catch (_: IllegalStateException) {
            }
        }

        fun logout(context: Context) {
            // Clearing removes "enabled" too, so any restart of the service stops itself at once.
            context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().clear().apply()
            context.stopService(Intent(context, MessageInboxService::class.java))
        }
    }
}
