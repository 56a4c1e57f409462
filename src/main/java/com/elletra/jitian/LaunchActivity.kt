/*
 * Shows a launch layout for one second, then opens MainActivity and closes itself so that back
 * navigation skips the launch screen.
 */
package com.elletra.jitian

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity

import org.jetbrains.anko.startActivity

class LaunchActivity : AppCompatActivity() {
    /**
     * Created with the activity on the main thread, so the delayed start runs there too.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        scheduleLaunch(1000)
    }

    private fun scheduleLaunch(delayMs: Long) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                startMainActivity()
            }
        }, delayMs)
    }

    @Synchronized
    private fun startMainActivity() {
        startActivity<MainActivity>()
        // Finishing removes this screen from the back stack once MainActivity has been started.
        finish()
    }

    override fun onDestroy() {
        // Leaving within the second cancels the pending start of MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
