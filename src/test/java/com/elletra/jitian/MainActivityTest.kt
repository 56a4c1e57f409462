/*
 * Tests call the JsBridge registered as Wings the way the page would, play the device's part
 * through Robolectric's Bluetooth shadows, then read back the JavaScript the activity evaluated,
 * the latest dialog or toast and the bytes written to the GATT. Each test changes the shadows it
 * needs before start() builds the activity, and idle() advances the main looper so posted and
 * delayed work runs, which the timing checks rely on.
 */
package com.elletra.jitian

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.yanzhenjie.permission.PermissionActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The jobs of the main screen, driven as the page and the user drive them, with Robolectric's Bluetooth as the device. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val address = "00:11:22:33:44:55"
    /**
     * Writable and notifying, with no descriptors; blePhone puts it in service ffe0 so connect()
     * can offer ffe1.service to the GATT shadow.
     */
    private val ffe1 = BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters re-read through the controller and the layout on every use, so they follow
     * whichever activity the controller holds now.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<LinearLayout>(R.id.linWeb).getChildAt(0) as WebView
    private val wings get() = shadowOf(webView).getJavascriptInterface("Wings") as JsBridge
    private val js get() = shadowOf(webView).lastEvaluatedJavascript

    @Before
    fun blePhone() {
        // Every test starts from a phone with BLE, Bluetooth on and coarse location granted; a
        // test that needs otherwise overrides a shadow before start().
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // addCharacteristic also sets ffe1's service; JUnit makes a new test instance, and so a
        // new ffe1, for every test.
        BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0).addCharacteristic(ffe1)
    }

    @After
    fun close() {
        // Skipped when the test already destroyed the activity itself, so it is not destroyed
        // twice.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Every result carries the same address, so two calls describe one device; the scan record is
     * null and the rssi -50.
     */
    private fun result(name: String): ScanResult {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        return ScanResult(device, null, -50, 0)
    }

    /**
     * Queued before start(), the result reaches the scan the activity starts, as
     * scanPushesEachNewDeviceToThePage expects.
     */
    private fun found(name: String) = shadowOf(adapter.bluetoothLeScanner).addScanResult(result(name))

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Plays the device's side on the newest GATT for the address: offers ffe0 with notifications
     * on ffe1, then reports a connection, or for any other status a disconnect carrying that
     * status.
     */
    private fun connect(status: Int = BluetoothGatt.GATT_SUCCESS): BluetoothGatt {
        wings.connectBt(address)
        val device = adapter.getRemoteDevice(address)
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(ffe1.service)
        shadowOf(gatt).allowCharacteristicNotification(ffe1)
        if (status == BluetoothGatt.GATT_SUCCESS) shadowOf(gatt).notifyConnection(address)
        else shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        return gatt
    }

    private fun connected(): BluetoothGatt {
        found("Jitian")
        start()
        return connect()
    }

    /**
     * Each Int is cut to its low byte: notify(gatt, 0xab, 0x01) delivers ab01 as a notification.
     */
    private fun notify(gatt: BluetoothGatt, vararg bytes: Int) {
        ffe1.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ffe1)
        idle()
    }

    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun tip() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_tip).text.toString()
    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_toast).text.toString()
    /**
     * Two hex digits per signed byte: bytes("aaaa05") gives -86, -86, 5.
     */
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun mainScreenLoadsThePageWithTheBridgeAndShowsItsAlerts() {
        start()
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Wings") is JsBridge)

        // The lambda records what the dialog reports; returning true tells the WebView the client
        // shows the alert, and the positive button must confirm it.
        var confirmed = false
        val result = JsResult { confirmed = it.result }
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, null, "Hello", result))
        assertEquals("Hello", message(alert()))
        click(alert(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed)
    }

    @Test
    fun withoutBleTheAppSaysSoAndFinishes() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        start()
        assertEquals(app.getString(R.string.ble_disable), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withBluetoothOffSureAsksTheSystemToTurnItOn() {
        shadowOf(adapter).setEnabled(false)
        start()
        assertEquals(app.getString(R.string.need_bluetooth), message(alert()))
        click(alert(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun permanentlyDeniedLocationLeadsToTheSettingsAndIsCheckedAgainOnReturn() {
        // With no rationale set, the denied result fed to the permission library's
        // PermissionActivity (request code 1) is expected to give the always-failed message after
        // 500 ms.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        start()
        Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            .onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(500)
        assertEquals(app.getString(R.string.message_permission_always_failed, "Location"), message(alert()))

        click(alert(), DialogInterface.BUTTON_POSITIVE)
        // The positive button starts a second PermissionActivity for the settings; granting and
        // returning its result must lead to a new check that starts a scan, seen as the scan_again
        // tip.
        val settings = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, 0, null)
        idle(500)
        assertEquals(app.getString(R.string.scan_again), tip())
    }

    @Test
    fun theRationaleGoesOnWithSureAndStopsWithCancel() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        start()
        assertEquals(app.getString(R.string.message_permission_rationale, "Location"), message(alert()))
        click(alert(), DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(app).nextStartedActivity)

        // Asking for a scan again repeats the rationale, and sure this time starts
        // PermissionActivity.
        wings.getBtList()
        click(alert(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun scanPushesEachNewDeviceToThePage() {
        found("Jitian")
        start()
        // Each entry is address, name and state joined by commas, 0 while unconnected; once a
        // device is listed the tip dialog is gone.
        assertEquals("javascript:getbluetoothlist('$address,Jitian,0')", js)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun deviceListShowsAnEmptyNameAsDashesAndADeviceFoundTwiceOnce() {
        start()
        val result = result("")
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // The same result twice must still give one entry, and an empty name shows as ---.
        scan.onScanResult(1, result)
        scan.onScanResult(1, result)
        idle(12000)
        assertEquals("javascript:getbluetoothlist('$address,---,0')", js)
    }

    @Test
    fun aScanThatFindsNothingOffersToScanAgain() {
        start()
        assertEquals(app.getString(R.string.scan_again), tip())
        idle(12000)
        // After 12 s with no device an alert offers another scan, and nothing was pushed to the
        // page.
        assertEquals(app.getString(R.string.device_empty), message(alert()))
        assertNull(js)

        click(alert(), DialogInterface.BUTTON_POSITIVE)
        // Sure must leave exactly one active scan, with the scan tip shown again.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        assertEquals(app.getString(R.string.scan_again), tip())
    }

    @Test
    fun connectingShowsATipThenMarksTheDeviceConnected() {
        found("Jitian")
        start()
        wings.connectBt(address)
        assertEquals(app.getString(R.string.bluetooth_connecting), tip())
        val first = connect()
        assertEquals(app.getString(R.string.device_connect), toast())
        // The list is still pushed with state 0 at 1.5 s after connecting and with state 1 by 2 s.
        idle(1500)
        assertEquals("javascript:getbluetoothlist('$address,Jitian,0')", js)
        idle(500)
        assertEquals("javascript:getbluetoothlist('$address,Jitian,1')", js)

        val other = "66:77:88:99:AA:BB"
        // A nameless second device from the running scan; connecting to it must close the first
        // GATT.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(adapter.getRemoteDevice(other), null, -50, 0))
        idle()
        wings.connectBt(other)
        idle()
        assertTrue(shadowOf(first).isClosed)
    }

    @Test
    fun aFailedConnectionToastsItsCodeAndPushesTheListAgain() {
        start()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, result("Jitian"))
        idle(12000)
        // Status 133 arrives as a disconnect; the toast must show that number and the GATT must be
        // closed.
        val gatt = connect(133)
        assertEquals(app.getString(R.string.connect_failure, 133), toast())
        assertTrue(shadowOf(gatt).isClosed)

        wings.getBtList()
        // With no result queued on the shadow scanner, the new scan pushes an empty list within 2
        // s.
        idle(2000)
        assertEquals("javascript:getbluetoothlist('')", js)
    }

    @Test
    fun sendWritesTheCommandFrameWithATwoDigitLength() {
        val gatt = connected()
        wings.send("开关", "01", "0102")
        // Expected frames are aa aa, a length byte, the cmd byte, the value bytes, then 01 01.
        // Both lengths count every byte after the length byte, in hex: 1 + 2 + 2 = 5 gives 05, and
        // 1 + 13 + 2 = 16 gives 10, not decimal 16.
        assertArrayEquals(bytes("aaaa05010102" + "0101"), shadowOf(gatt).latestWrittenBytes)
        wings.send("开关", "02", "00".repeat(13))
        assertArrayEquals(bytes("aaaa1002" + "00".repeat(13) + "0101"), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun aCommandWhileNotConnectedIsDropped() {
        found("Jitian")
        start()
        wings.connectBt(address)
        // This send falls before the connection answers, so no write may follow, even once
        // connected.
        wings.send("开关", "01", "00")
        val gatt = connect()
        assertNull(shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun aRefusedWriteDisconnects() {
        val gatt = connected()
        // With the shadow set to fail writes, the test expects the activity to close the
        // connection.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        wings.send("开关", "01", "00")
        idle()
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aReplyGoesToThePendingCommandThenToQuery() {
        val gatt = connected()
        wings.send("开关", "01", "00")
        // The first reply after a send carries that send's type, as lower-case hex; a reply with
        // no send pending is labelled 查询.
        notify(gatt, 0xab, 0x01)
        assertEquals("javascript:receive('开关', 'ab01')", js)
        notify(gatt, 0xff)
        assertEquals("javascript:receive('查询', 'ff')", js)
    }

    @Test
    fun languageAppliesTheLocaleAndRecreatesOnlyOnAChange() {
        start()
        val first = activity
        wings.language("language", "xibanya")
        idle()
        assertEquals("es", activity.resources.configuration.locales[0].language)
        assertEquals("Buscar dispositivos", tip())

        val second = activity
        // The same value again must not recreate: the activity is still second, which differs from
        // first.
        wings.language("language", "xibanya")
        idle()
        assertSame(second, activity)
        assertTrue(first !== second)
    }

    @Test
    fun languageFallsBackToTheDefaultAndIgnoresOtherTypes() {
        start()
        // Without idling, the locale must already be fr; the font type leaves it so, and an
        // unknown value falls back to the default locale.
        wings.language("language", "fayu")
        wings.language("font", "jtzw")
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        wings.language("language", "klingon")
        assertEquals(java.util.Locale.getDefault(), activity.resources.configuration.locales[0])
    }

    @Test
    fun backOnHomeAsksOnceMoreBeforeLeaving() {
        start()
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        shadowOf(webView).setCanGoBack(true)
        idle(2000)
        // On the home page back is consumed with a toast first and finishes on the second press,
        // never calling goBack though canGoBack is true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(app.getString(R.string.click_once_more_exit), toast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun backOffHomeGoesBackInThePage() {
        start()
        // An address ending in #/device is off home, so back must call goBack and keep the
        // activity.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html#/device")
        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closingReleasesTheBusTheDeviceAndThePage() {
        val gatt = connected()
        // Kept before destroy, since afterwards the page has no parent and the webView getter
        // could not reach it.
        val page = webView
        controller.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(activity))
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals("", shadowOf(page).lastLoadDataWithBaseURL.data)
        assertTrue(shadowOf(page).wasClearHistoryCalled())
        assertNull(page.parent)
        assertTrue(shadowOf(page).wasDestroyCalled())
    }
}
