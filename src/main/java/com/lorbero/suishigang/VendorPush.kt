/*
 * Runs vendor push for the whole process through the TIM push SDK, gated by a stored consent
 * value: 0 means no choice yet, 1 allowed, -1 declined. initialize picks a Channel from the device
 * brand and the bundled config. start, given an Activity, checks notification permission, the
 * session cookie and consent, and shows the consent dialog when no choice exists. With consent,
 * configure fetches server push settings, registers with the SDK, reads the registration id and
 * hands it to bind. Each async result is posted back to the main looper and dropped if identity
 * changed since it began; any failure blocks retries for 30 seconds.
 */
package com.lorbero.suishigang

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import com.huawei.agconnect.AGConnectInstance
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.api.HuaweiApiAvailability
import com.tencent.qcloud.tim.push.TIMPushCallback
import com.tencent.qcloud.tim.push.TIMPushListener
import com.tencent.qcloud.tim.push.TIMPushManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

internal object VendorPush {

    /**
     * Holds the "consent" int and the persistent "installation" id; lateinit, so initialize must
     * run before any other member is used.
     */
    private lateinit var preferences: SharedPreferences

    /** Application context, set in [initialize]. Never an Activity. */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var app: Application

    /**
     * Worker threads and SDK callbacks post their results here, so the plain vars below are only
     * changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from configure until bind succeeds or failed() runs; start returns early while it is
     * set.
     */
    private var binding = false
    private var listenerReady = false
    /**
     * Stays true for the rest of the process once the AGConnect setup has succeeded, so later
     * attempts skip it.
     */
    private var huaweiConfigured = false
    private var dialogOpen = false
    private var consentDialog: AlertDialog? = null
    private var currentCookie: String? = null
    /**
     * elapsedRealtime in milliseconds before which start does nothing, set by failed().
     */
    private var retryAfter = 0L

    /**
     * Volatile so other threads read the current value; only this object writes it.
     */
    @Volatile
    var bound = false
        private set
    /**
     * Generation counter bumped on every cookie change and on logout; async steps capture it as
     * attempt and stop if it differs. Example: cookie A gives identity 1, switching to cookie B
     * makes it 2, so a config reply tagged 1 posted afterwards is ignored.
     */
    internal var identity = 0
    internal var channel: Channel? = null
        private set

    /**
     * Picks the vendor channel from the device brand and the bundled
     * timpush-configs.json and, if the user already granted consent,
     * starts the push listener.
     */
    fun initialize(application: Application) {
        app = application
        preferences = application.getSharedPreferences("vendor_push", Context.MODE_PRIVATE)
        channel = configuredChannel()
        // With consent already stored, the click listener is attached at launch, so tapping a
        // delivered notification opens the chat before start has run.
        if (channel != null && preferences.getInt("consent", 0) == 1) listen()
    }

    private fun disclosure(selected: Channel) =
        "锁屏和后台消息由腾讯云及${selected.displayName}推送送达。推送服务会处理设备推送标识、通知标题和消息预览。"

    /** Non-null when a vendor channel is configured and no consent choice has been recorded yet. */
    fun notificationDisclosure(): String? {
        val selected = channel ?: return null
        // Returns null once 1 or -1 is stored, and also when no channel was configured.
        return disclosure(selected).takeIf { preferences.getInt("consent", 0) == 0 }
    }

    /** Records consent while the disclosure is still pending. */
    fun allowNotifications() {
        // Writes only while the choice is still 0, so a stored -1 is never replaced here.
        if (notificationDisclosure() != null) preferences.edit().putInt("consent", 1).apply()
    }

    /** Asks again for consent the user previously declined, if notifications are enabled. */
    fun requestPreviouslyDeclinedConsent(activity: Activity): Boolean {
        val selected = channel ?: return false
        // Only a stored -1 reopens the dialog; confirm returns true whenever it is reached, so
        // true means a dialog is now showing or was already open.
        return preferences.getInt("consent", 0) == -1 &&
            activity.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            confirm(activity, selected)
    }

    /**
     * Binds this device for vendor push once notifications are enabled and a
     * session cookie exists. Shows the consent dialog first if the user has
     * not made a choice yet; does nothing if consent was declined.
     */
    fun start(activity: Activity) {
        val selected = channel ?: return
        if (!activity.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) return
        val cookie = CookieManager.getInstance()
            .getCookie("$ORIGIN/im").orEmpty()
        if (cookie.isEmpty()) return
        // A different cookie, from a new login or account, resets all binding state and bumps
        // identity so work for the old cookie is discarded.
        if (currentCookie != cookie) {
            currentCookie = cookie; identity++; bound = false; binding = false; retryAfter = 0L
        }
        if (bound || binding || dialogOpen || SystemClock.elapsedRealtime() < retryAfter) return
        // HMS reports 0 when the services are usable; any other code leaves Huawei devices
        // unbound.
        if (selected == Channel.HUAWEI &&
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(app) != 0) return
        when (preferences.getInt("consent", 0)) {
            -1 -> return
            1 -> configure(cookie, identity)
            else -> {
                // The dialog's dismiss listener calls start again after "allow", which is how
                // binding continues.
                confirm(activity, selected)
                return
            }
        }
    }

    /**
     * The button handlers store consent before the dismiss listener runs, so it reads the new
     * value. The dialog cannot be cancelled, so it only closes through a button or
     * dismissConsent. It calls start again only when the activity is still alive.
     */
    private fun confirm(activity: Activity, selected: Channel): Boolean {
        if (dialogOpen) return true
        dialogOpen = true
        consentDialog = AlertDialog.Builder(activity)
            .setTitle("接收消息通知")
            .setMessage(disclosure(selected))
            .setPositiveButton("允许") { _, _ ->
                preferences.edit().putInt("consent", 1).apply()
            }
            .setNegativeButton("稍后") { _, _ ->
                preferences.edit().putInt("consent", -1).apply()
            }
            .setOnDismissListener {
                dialogOpen = false
                consentDialog = null
                if (preferences.getInt("consent", 0) == 1 &&
                    !activity.isFinishing && !activity.isDestroyed) start(activity)
            }
            .setCancelable(false)
            .show()
        return true
    }

    /** Called as the activity is destroyed: closes its consent dialog, so the next activity can show it again. */
    fun dismissConsent() {
        consentDialog?.dismiss()
    }

    /**
     * certificatePrefix builds the config key, for example "xiaomi" gives "xiaomiPushBussinessId".
     */
    enum class Channel(val certificatePrefix: String, val displayName: String) {
        HUAWEI("huawei", "华为"), HONOR("honor", "荣耀"), XIAOMI("xiaomi", "小米"),
        OPPO("oppo", "OPPO"), VIVO("vivo", "vivo"), MEIZU("meizu", "魅族")
    }

    /**
     * Picks the push channel for the device's brand or manufacturer, provided
     * timpush-configs.json holds a business id for that vendor under this
     * package. OnePlus, Realme and Oplus map to OPPO; Redmi and Poco to Xiaomi;
     * iQOO to vivo. Returns null otherwise.
     */
    private fun configuredChannel(): Channel? {
        // BRAND is tried before MANUFACTURER and the first recognised value wins. Example: brand
        // "Redmi" with manufacturer "Xiaomi" maps to XIAOMI from the brand.
        val searchableBrands = listOf(Build.BRAND, Build.MANUFACTURER)
            .map { it.trim().lowercase() }
        val selected = searchableBrands.firstNotNullOfOrNull { brand ->
            when (brand) {
                "huawei" -> Channel.HUAWEI
                "honor" -> Channel.HONOR
                "xiaomi", "redmi", "poco" -> Channel.XIAOMI
                "oppo", "oplus", "realme", "oneplus" -> Channel.OPPO
                "vivo", "iqoo" -> Channel.VIVO
                "meizu" -> Channel.MEIZU
                else -> null
            }
        } ?: return null
        // A missing asset, bad JSON or no object for this package name all give null, leaving no
        // channel.
        val config = runCatching {
            app.assets.open("timpush-configs.json").bufferedReader().use {
                JSONObject(it.readText()).getJSONObject(app.packageName)
            }
        }.getOrNull() ?: return null
        // A missing or zero id makes optLong return 0, so the vendor is rejected.
        return selected.takeIf { config.optLong("${it.certificatePrefix}PushBussinessId") > 0L }
    }

    fun logout() {
        // Read before the reset so unregistering only happens when a binding existed or was in
        // progress.
        val wasActive = bound || binding
        // Cleared while bound is still true, because updateBadge acts only when bound.
        updateBadge(0)
        bound = false; binding = false; currentCookie = null; identity++
        if (wasActive) TIMPushManager.getInstance().unRegisterPush(object : TIMPushCallback<Any>() {})
    }

    /**
     * Acts only for Huawei and Honor once bound. Counts are clamped, for example 150 becomes 99
     * and -3 becomes 0. On an SDK error, only Huawei falls back to the launcher provider.
     */
    fun updateBadge(unread: Int) {
        if (bound && (channel == Channel.HUAWEI || channel == Channel.HONOR)) {
            val count = unread.coerceIn(0, 99)
            TIMPushManager.getInstance().callExperimentalAPI("setCustomBadgeNumber", count, object : TIMPushCallback<Any>() {
                override fun onError(errCode: Int, errMsg: String?, data: Any?) {
                    if (bound && channel == Channel.HUAWEI) updateHuaweiLauncherBadge(count)
                }
            })
        }
    }

    private fun updateHuaweiLauncherBadge(count: Int) {
        val extras = Bundle().apply {
            putString("package", app.packageName)
            putString("class", MainActivity::class.java.name)
            putInt("badgenumber", count)
        }
        // Exceptions from the launcher provider call are swallowed and leave the badge as it was.
        runCatching {
            app.contentResolver.call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge", null, extras)
        }
    }

    /**
     * Registered once per process. The click payload holds the target either directly under
     * "target" or inside an "entity" string that is parsed again. A parse exception or a null
     * result ignores the tap. NEW_TASK is needed because the activity starts from the application
     * context.
     */
    private fun listen() {
        if (listenerReady) return
        val listener = object : TIMPushListener() {
            override fun onNotificationClicked(ext: String?) {
                ext ?: return
                val target = runCatching {
                    val payload = JSONObject(ext)
                    val target = payload.optJSONObject("target")
                        ?: JSONObject(payload.optString("entity")).getJSONObject("target")
                    ChatTarget.create(target.optString("recipient"),
                        target.optString("roomId"), target.optString("peerId"))
                }.getOrNull() ?: return
                app.startActivity(
                    Intent(Intent.ACTION_VIEW, target.deepLink(), app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        TIMPushManager.getInstance().apply {
            addPushListener(listener)
            // Asks the SDK not to post its own notifications while the app is in the foreground.
            disablePostNotificationInForeground(true)
        }
        listenerReady = true
    }

    private fun configure(cookie: String, attempt: Int) {
        // Set on the main thread before the worker starts, so a second start call returns early
        // instead of starting a parallel attempt.
        binding = true
        thread(name = "suishigang-push-config") {
            val configuration = request("config", cookie)
            main.post {
                if (attempt != identity) return@post
                val push = configuration?.optJSONObject("timPush") ?: JSONObject()
                val sdkAppId = push.optInt("sdkAppId")
                val pushKey = push.optString("pushKey")
                val userId = configuration?.optString("userId").orEmpty()
                // A missing or non-positive sdkAppId, or an empty pushKey or userId, counts as a
                // failed attempt.
                if (sdkAppId <= 0 || pushKey.isEmpty() || userId.isEmpty()) {
                    failed()
                    return@post
                }
                if (channel == Channel.HUAWEI && !huaweiConfigured) {
                    huaweiConfigured = runCatching {
                        // The asset is opened twice because each stream is consumed, once for the
                        // config overlay and once for AGConnect initialisation.
                        app.assets.open("agconnect-services.json").use {
                            AGConnectServicesConfig.fromContext(app).overlayWith(it)
                        }
                        app.assets.open("agconnect-services.json").use {
                            AGConnectInstance.initialize(app, AGConnectOptionsBuilder().setInputStream(it))
                        }
                    }.isSuccess
                    if (!huaweiConfigured) {
                        failed()
                        return@post
                    }
                }
                listen()
                // registerPush, then getRegistrationID, then bind. Each callback re-posts to main
                // and checks attempt again, since identity can change between steps.
                TIMPushManager.getInstance().registerPush(app, sdkAppId, pushKey, object : TIMPushCallback<Any>() {
                    override fun onSuccess(data: Any?) {
                        main.post {
                            if (attempt != identity) return@post
                            TIMPushManager.getInstance().getRegistrationID(object : TIMPushCallback<Any>() {
                                override fun onSuccess(data: Any?) {
                                    main.post {
                                        if (attempt != identity) return@post
                                        // A non-String or blank token is treated as failure.
                                        val token = data as? String ?: return@post failed()
                                        if (token.isBlank()) failed() else bind(cookie, userId, token, attempt)
                                    }
                                }

                                override fun onError(errCode: Int, errMsg: String?, data: Any?) {
                                    main.post {
                                        if (attempt == identity) { Log.w("SuishigangPush", "Registration returned $errCode"); failed() }
                                    }
                                }
                            })
                        }
                    }

                    override fun onError(errCode: Int, errMsg: String?, data: Any?) {
                        main.post {
                            if (attempt == identity) { Log.w("SuishigangPush", "Registration returned $errCode"); failed() }
                        }
                    }
                })
            }
        }
    }

    private fun bind(cookie: String, userId: String, token: String, attempt: Int) {
        // Generated once and persisted, so every later bind sends the same installationId.
        val installation = preferences.getString("installation", null) ?: UUID.randomUUID().toString()
            .also { preferences.edit().putString("installation", it).apply() }
        val body = JSONObject()
            .put("installationId", installation)
            .put("channel", "timpush")
            .put("token", token)
            .put("userId", userId)
        thread(name = "suishigang-push-bind") {
            // Only a 200 JSON reply with "enabled" true counts; a null reply or false falls to
            // failed().
            val ok = request("device", cookie, body)?.optBoolean("enabled") == true
            main.post {
                if (attempt != identity) return@post
                if (ok) {
                    bound = true; binding = false
                    if (MessageInboxService.appVisible) MessageNotifications.get(app).syncVendorBadge()
                    // Stop the native inbox service now that vendor push is bound.
                    MessageInboxService.logout(app)
                    Log.i("SuishigangPush", "Notification device binding succeeded")
                } else failed()
            }
        }
    }

    /**
     * Leaves bound unchanged and blocks retries for 30 s. Example: a failure at elapsedRealtime
     * 100000 makes start ignore calls until 130000.
     */
    private fun failed() { binding = false; retryAfter = SystemClock.elapsedRealtime() + 30_000 }

    /**
     * Blocking I/O, so it is only called from worker threads. Without a body it is a GET; with one
     * it POSTs JSON. Redirects are not followed, so a 3xx status is non-200 and returns null. Any
     * exception also yields null, and each timeout is 8 s.
     */
    private fun request(path: String, cookie: String, body: JSONObject? = null): JSONObject? = runCatching {
        val connection = URL("$ORIGIN/api/social/push/native/$path").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cookie", cookie)
            if (body != null) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                connection.doOutput = true
                // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            // Runs on every path, including the early non-200 return.
            connection.disconnect()
        }
    }.getOrNull()
}
