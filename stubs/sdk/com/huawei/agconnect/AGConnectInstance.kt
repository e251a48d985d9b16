/*
 * Stand-in for Huawei's AGConnect core (com.huawei.agconnect), which no registry here serves: it
 * reads the agconnect-services.json stream it is given and keeps the options it was initialized with.
 */
package com.huawei.agconnect

import android.content.Context
import java.io.InputStream
import org.json.JSONObject

class AGConnectOptionsBuilder {
    var options: JSONObject? = null
        private set

    /** Reads the whole stream as the JSON services file; bad JSON throws. */
    fun setInputStream(input: InputStream) = apply { options = JSONObject(input.bufferedReader().readText()) }
}

object AGConnectInstance {
    var options: JSONObject? = null
        private set

    fun initialize(context: Context, builder: AGConnectOptionsBuilder) {
        options = checkNotNull(builder.options) { "no services file for ${context.packageName}" }
    }
}
