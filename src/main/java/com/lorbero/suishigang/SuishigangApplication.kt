/*
 * The app's Application: sets up vendor push for the whole process at launch.
 */
package com.lorbero.suishigang

import android.app.Application

class SuishigangApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VendorPush.initialize(this)
    }
}
