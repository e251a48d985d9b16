/*
 * Stand-in for the TIM push SDK (com.tencent.qcloud.tim.push), which no registry here serves. It
 * plays the push service and the device: registerPush makes a registration id from what was
 * registered, getRegistrationID answers it (or an error while unregistered), unRegisterPush ends
 * the registration. The listeners and the badge number the app hands over stay readable, so the
 * start command can play a delivered notification's tap and show the badge. Only the members the
 * app calls are here.
 */
package com.tencent.qcloud.tim.push

import android.content.Context
import java.util.UUID

/** Answers an SDK call; both results do nothing unless overridden. */
abstract class TIMPushCallback<T> {
    open fun onSuccess(data: T?) {}

    open fun onError(errCode: Int, errMsg: String?, data: T?) {}
}

/** Hears what happens to delivered notifications. */
abstract class TIMPushListener {
    /** A delivered notification was tapped; ext is the payload the server sent with it. */
    open fun onNotificationClicked(ext: String?) {}
}

class TIMPushManager private constructor() {
    val pushListeners = mutableListOf<TIMPushListener>()
    var postNotificationInForeground = true
        private set
    var registrationID: String? = null
        private set
    var badgeNumber = 0
        private set

    fun addPushListener(listener: TIMPushListener) {
        pushListeners += listener
    }

    fun disablePostNotificationInForeground(disable: Boolean) {
        postNotificationInForeground = !disable
    }

    fun registerPush(context: Context, sdkAppId: Int, appKey: String, callback: TIMPushCallback<Any>) {
        if (sdkAppId <= 0 || appKey.isEmpty()) return callback.onError(ERR_INVALID, "invalid sdkAppId or appKey", null)
        registrationID = UUID.nameUUIDFromBytes("${context.packageName}/$sdkAppId/$appKey".toByteArray()).toString()
        callback.onSuccess(null)
    }

    fun getRegistrationID(callback: TIMPushCallback<Any>) {
        registrationID?.let { callback.onSuccess(it) } ?: callback.onError(ERR_UNREGISTERED, "push is not registered", null)
    }

    fun unRegisterPush(callback: TIMPushCallback<Any>) {
        registrationID = null
        callback.onSuccess(null)
    }

    fun callExperimentalAPI(api: String, param: Any?, callback: TIMPushCallback<Any>) {
        if (api == "setCustomBadgeNumber" && param is Int) {
            badgeNumber = param
            callback.onSuccess(null)
        } else {
            callback.onError(ERR_INVALID, "unsupported call $api", null)
        }
    }

    companion object {
        const val ERR_INVALID = 6017
        const val ERR_UNREGISTERED = 6020
        private val instance = TIMPushManager()

        @JvmStatic fun getInstance() = instance
    }
}
