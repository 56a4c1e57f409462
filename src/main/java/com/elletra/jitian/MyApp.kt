/*
 * Application entry point that records itself in a static field for global context access,
 * silences the shared log output and starts crash reporting before any activity runs.
 */
package com.elletra.jitian

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.bugly.crashreport.CrashReport

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        initLogger()

        CrashReport.initCrashReport(
            applicationContext,
            "YOUR_BUGLY_APP_ID",
            false
        )
    }

    private fun initLogger() {
        Logger.clearLogAdapters()
        val formatStrategy = PrettyFormatStrategy.newBuilder().showThreadInfo(false).methodCount(2).build()
        // The adapter rejects every message, so logging stays switched off
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(priority: Int, tag: String?): Boolean = false
        })
    }

    companion object {
        private var instance: MyApp? = null

        /**
         * Throws NullPointerException if called before onCreate has stored the instance, for
         * example from code that runs ahead of Application startup.
         */
        fun getApp(): MyApp = instance!!
    }
}
