/*
 * Stand-in host for the README's start command: Robolectric plays Android. It starts the stand-in
 * origin server, points the "suishigang.origin" setting at it, logs "alice" in the way the page
 * would (its session cookie), launches MainActivity the way the launcher or a link would, and then
 * plays only the parts a device, the page or the person would: loads finishing, started services,
 * routed intents, taps and bridge calls read as commands from stdin ("quit" ends it). It prints
 * what the app does and asserts nothing. Arguments: an optional device brand (xiaomi, huawei, ...),
 * an optional suishigang://im/open link, and sdkAppId=<n> for the server's push settings.
 */
package com.lorbero.suishigang.host

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lorbero.suishigang.MainActivity
import com.lorbero.suishigang.MessageInboxService
import com.tencent.qcloud.tim.push.TIMPushManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

fun main(args: Array<String>) {
    System.setProperty("suishigang.start", args.joinToString(" "))
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println("host failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var server: OriginServer
    private lateinit var activity: ActivityController<MainActivity>
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val shown = mutableMapOf<Int, String>()
    private var loaded: String? = null
    private var evaluated: String? = null
    private var dialog: AlertDialog? = null
    private var badge = 0
    private var registration: String? = null
    private var clock = System.currentTimeMillis()
    private var cookie = ""

    private val web get() = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun run() {
        val args = System.getProperty("suishigang.start").orEmpty().split(' ').filter { it.isNotEmpty() }
        val sdkAppId = args.firstOrNull { it.startsWith("sdkAppId=") }?.substringAfter('=')?.toInt()
        server = sdkAppId?.let(::OriginServer) ?: OriginServer()
        System.setProperty("suishigang.origin", server.origin)
        println("host: origin ${server.origin}")
        args.firstOrNull { ':' !in it && '=' !in it }?.let { brand ->
            ShadowBuild.setBrand(brand)
            ShadowBuild.setManufacturer(brand)
            // The process starts on this device, so the Application's launch runs with its brand.
            app.onCreate()
            println("host: device brand $brand")
        }
        login("alice")
        val link = args.firstOrNull { ':' in it }
        activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent(link)).setup()
        println("host: launched MainActivity" + (link?.let { " with $it" } ?: ""))
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { commands.put(it) }
            commands.put("quit")
        }
        pump(1_000)
        while (true) {
            // Maven's exec hands stdin on but never its end, so "quit" ends the run.
            val command = commands.take().ifBlank { continue }
            println("> $command")
            if (command.trim() == "quit") break
            runCatching { command(command.trim()) }.onFailure { println("host: $it") }
            pump(700)
        }
        pump(3_000)
        activity.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        server.close()
    }

    private fun launchIntent(link: String?) = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link))
    else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** The page's login: the origin's Set-Cookie lands in the WebView's cookies. */
    private fun login(user: String) {
        val connection = URL("${server.origin}/login?user=$user").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        cookie = connection.getHeaderField("Set-Cookie")
        connection.disconnect()
        CookieManager.getInstance().setCookie("${server.origin}/im", cookie)
        println("host: page logged in as $user")
    }

    private fun command(line: String) {
        val words = line.split(' ', limit = 3)
        when (words[0]) {
            "msg" -> server.deliver("alice", words[1], words.getOrElse(2) { "" })
            "expire" -> server.expire(cookie.substringBefore(';'))
            "background" -> activity.pause().stop()
            "foreground" -> activity.restart().resume()
            "open" -> route(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
            "tap" -> notifications.allNotifications.last { it.contentIntent != null }.contentIntent.send()
            "link" -> {
                val url = Uri.parse(words[1])
                if (!web.webViewClient.shouldOverrideUrlLoading(web, request(url))) web.loadUrl(words[1])
            }
            "js" -> {
                val bridge = shadowOf(web).getJavascriptInterface("SuishigangApp")
                val method = bridge.javaClass.declaredMethods.first { it.name == words[1] }
                    .apply { isAccessible = true }
                val result = if (words.size > 2) method.invoke(bridge, line.substringAfter(words[1]).trim())
                else method.invoke(bridge)
                println("page: ${words[1]}" + (result?.let { " -> $it" } ?: ""))
            }
            "allow" -> dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            "later" -> dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            "push" -> TIMPushManager.getInstance().pushListeners.forEach {
                it.onNotificationClicked(line.substringAfter(' '))
            }
            "wait" -> pump(words[1].toLong() * 1_000)
            else -> println("host: unknown command")
        }
    }

    private fun request(url: Uri) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs the main looper for [millis], its clock keeping pace with the real one, doing the
     * host's part and printing what changed.
     */
    private fun pump(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            step()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun step() {
        val page = shadowOf(web)
        page.lastLoadedUrl?.takeIf { it !== loaded }?.let {
            loaded = it
            println("webview: load $it")
            // The page finishes loading.
            web.webViewClient.onPageFinished(web, it)
        }
        page.lastEvaluatedJavascript?.takeIf { it !== evaluated }?.let {
            evaluated = it
            println("webview: run script $it")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
            dialog = it
            val shadow = shadowOf(it)
            println("dialog: ${shadow.title} / ${shadow.message} [" +
                "${it.getButton(AlertDialog.BUTTON_POSITIVE).text} | ${it.getButton(AlertDialog.BUTTON_NEGATIVE).text}]")
        }
        val posted = app.getSystemService(NotificationManager::class.java).activeNotifications.associate { it.id to it.notification }
        posted.forEach { (id, notification) ->
            val text = describe(notification)
            if (shown.put(id, text) != text) println("notification $id: $text")
        }
        (shown.keys - posted.keys).forEach { shown.remove(it); println("notification $it: cancelled") }
        TIMPushManager.getInstance().let { push ->
            if (push.badgeNumber != badge) println("badge: ${push.badgeNumber}").also { badge = push.badgeNumber }
            if (push.registrationID != registration) {
                registration = push.registrationID
                println("push: registration ${registration ?: "ended"}")
            }
        }
        services()
        while (true) route(shadowOf(app).nextStartedActivity ?: break)
    }

    private fun describe(notification: Notification): String {
        val extras = notification.extras
        val tap = notification.contentIntent?.let { shadowOf(it).savedIntent }
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
            " (number ${notification.number}" + (if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0) ", ongoing" else "") +
            ", tap opens ${tap?.component?.shortClassName} ${tap?.data ?: ""})"
    }

    /** Starts and stops the services the app asked for, as Android would. */
    private fun services() {
        services.entries.removeAll { (type, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) { controller.destroy(); println("service: ${type.simpleName} stopped itself") } }
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
            println("service: ${intent.component!!.className.substringAfterLast('.')} stopped")
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val controller = services.getOrPut(type) {
                println("service: ${type.simpleName} started")
                Robolectric.buildService(type, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** An activity intent goes to MainActivity when it names or resolves to it, else to another app. */
    private fun route(intent: Intent) {
        val target = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (target == MainActivity::class.java.name && !activity.get().isDestroyed) {
            println("host: MainActivity gets ${intent.action ?: "intent"} ${intent.data ?: ""}")
            activity.newIntent(intent)
        } else {
            println("host: handed to another app: ${intent.action} ${intent.data}")
        }
    }
}
