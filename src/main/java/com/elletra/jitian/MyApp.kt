package com.elletra.jitian

import android.app.Application
import com.a.a.a
import com.a.a.f
import com.a.a.h
import com.tencent.bugly.crashreport.CrashReport

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so getApp() works for everything that follows in startup.
        instance = this

        initLogger()

        CrashReport.initCrashReport(
            applicationContext,
            "YOUR_BUGLY_APP_ID",
            false
        )
    }

    private fun initLogger() {
        f.a()
        val formatStrategy = h.a().a(false).a(2).a()
        // The adapter rejects every message, so logging stays switched off
        f.a(object : a(formatStrategy) {
            override fun a(priority: Int, tag: String?): Boolean = false
        })
    }

    companion object {
        private var instance: MyApp? = null
            private set

        /**
         * Throws if called before MyApp.onCreate has run, because instance is still null then.
         */
        fun getApp(): MyApp = instance!!
    }
}
