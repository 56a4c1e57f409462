package com.elletra.jitian

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start. The host loads this app, so here Robolectric's phone does the host's part: a BLE phone with
 * Bluetooth on, where the user granted the location permission. It starts LaunchActivity, lets its second
 * pass, starts the activity it asked for and prints what the main screen shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        println("Launch screen: " + (launch.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val intent = shadowOf(launch).nextStartedActivity
        println("Launch screen finished: ${launch.isFinishing}; started: ${intent.component?.className}")

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = main.findViewById<LinearLayout>(R.id.linWeb).getChildAt(0) as WebView
        println("Main screen: ${webView.javaClass.simpleName} loaded ${shadowOf(webView).lastLoadedUrl}")
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        println("Dialog on screen: " + (dialog?.findViewById<TextView>(R.id.tv_tip)?.text ?: "none"))
    }
}
