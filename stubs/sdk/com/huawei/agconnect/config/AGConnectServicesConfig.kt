/*
 * Stand-in for Huawei's AGConnect services config (com.huawei.agconnect.config), which no registry
 * here serves: overlayWith reads the JSON stream it is given and keeps it for the process.
 */
package com.huawei.agconnect.config

import android.content.Context
import java.io.InputStream
import org.json.JSONObject

class AGConnectServicesConfig private constructor() {
    var values: JSONObject? = null
        private set

    /** Reads the whole stream as the JSON services file; bad JSON throws. */
    fun overlayWith(input: InputStream) {
        values = JSONObject(input.bufferedReader().readText())
    }

    companion object {
        private val instance = AGConnectServicesConfig()

        @JvmStatic fun fromContext(context: Context) = instance
    }
}
