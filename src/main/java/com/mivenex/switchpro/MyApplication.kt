/*
 * Process-wide setup: crash reporting, the mobile ads SDK, the Joy-Con proxy and Pay are
 * initialised once in onCreate, and the proxy is released again in onTerminate.
 */
package com.mivenex.switchpro

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.mivenex.switchpro.util.Pay
import com.mumumusuc.droidpro.JoyconProxy
import com.tencent.bugly.crashreport.CrashReport

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)

        MobileAds.initialize(this)

        JoyconProxy.getInstance(this).init()

        Pay.init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        JoyconProxy.getInstance(this).release()
    }

}
