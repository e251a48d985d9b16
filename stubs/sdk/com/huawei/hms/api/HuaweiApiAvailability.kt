/*
 * Stand-in for Huawei Mobile Services' availability check (com.huawei.hms.api), which no registry
 * here serves: it answers as a device on which the services are installed and usable.
 */
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context): Int = SUCCESS

    companion object {
        const val SUCCESS = 0
        private val instance = HuaweiApiAvailability()

        @JvmStatic fun getInstance() = instance
    }
}
