/*
 * Hosts a local web page in a BridgeWebView and links it to one BLE device through the Ble
 * library. Page requests arrive as EventBus events to list devices, connect, send a command or
 * change language; the list and send requests go through checkBluetoothAndPermissions, whose
 * location-permission grant decides whether to scan, write or reconnect. Scan results and
 * connection changes go to the page as a semicolon-separated list via getbluetoothlist, and device
 * notifications go back through receive, paired with the oldest queued command. Commands are
 * framed as hex text, turned into bytes and written to the device, with scannedDevices, cmdQueue
 * and connectedDevice as the state these paths share.
 */
package com.elletra.jitian

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import cn.com.heaton.blelibrary.ble.BleDevice
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.elletra.jitian.bean.CmdBean
import com.elletra.jitian.dialog.PictureDialog
import com.elletra.jitian.event.ConnectBtEvent
import com.elletra.jitian.event.GetBtEvent
import com.elletra.jitian.event.LanguageEvent
import com.elletra.jitian.event.SendEvent
import com.elletra.jitian.rationale.RationaleDialog
import com.elletra.jitian.util.LocaleUtil
import com.elletra.jitian.util.Logger
import com.elletra.jitian.util.ToastUtil
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.Setting

import java.util.Arrays
import java.util.Locale
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 主页面
 */
class MainActivity : AppCompatActivity() {
    /**
     * Null until onCreate assigns the shared Ble instance; the methods below dereference it with
     * !!, so they must only run after onCreate.
     */
    private var bleManager: Ble<BleDevice>? = null
    /**
     * Set in onCreate before checkBluetoothAndPermissions, which hands it to AndPermission as the
     * rationale.
     */
    private lateinit var permissionRationale: RationaleDialog
    private var webView: BridgeWebView? = null
    /**
     * The device a connection was last started for, set in connectToDevice before connecting, so
     * it may still be connecting or already dropped; only onConnectException resets it to null.
     */
    private var connectedDevice: BleDevice? = null
    /**
     * Set by onGetBtListEvent and cleared by the permission grant, which then scans even while a
     * device is connected.
     */
    private var btListRequested: Boolean = false
    /**
     * Guards startScanning so bleManager.init runs once per activity instance.
     */
    private var configured: Boolean = false
    private var scannedDevices = mutableListOf<BleDevice>()
    /**
     * New commands go in at index 0 while sendCmdToDevice and onChanged both take the last
     * element, so the oldest is sent and answered first; onSendEvent clears it before adding, so
     * that path leaves one entry at a time.
     */
    private var cmdQueue = mutableListOf<CmdBean>()
    /**
     * Updated in onPageFinished and read by onKeyDown to choose between web back navigation and
     * the exit prompt.
     */
    private var atHomePage = true
    /**
     * Time of the first back press that opened the exit window.
     */
    private var lastBackPressTime: Long = 0
    /**扫描蓝牙设备回调*/
    private var scanCallback = object : BleScanCallback<BleDevice>() {
        override fun onLeScan(device: BleDevice, rssi: Int, scanRecord: ByteArray) {
            // The lock only covers posting the runnable; the duplicate check, the add and the push
            // run later on the UI thread.
            synchronized(bleManager!!.locker) {
                runOnUiThread {
                    dismissTipDialog()
                    // contains uses BleDevice equality, so a device reported again by the same
                    // scan is listed once.
                    if (!scannedDevices.contains(device)) {
                        scannedDevices.add(device)
                        pushDeviceListToJs()
                    }
                }
            }
        }

        override fun onStop() {
            super.onStop()
            Logger.logDebug("scanCallback onStop")
            Logger.logJson(scannedDevices)
            runOnUiThread {
                dismissTipDialog()
                // With devices found the final list is pushed again; with none, a retry dialog
                // appears unless a device is already connected.
                if (scannedDevices.isNotEmpty()) {
                    pushDeviceListToJs()
                } else {
                    if (connectedDevice?.isConnected == true) return@runOnUiThread
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(R.string.device_empty)
                        .setCancelable(false)
                        .setPositiveButton(R.string.scan_again) { dialog, _ ->
                            dialog.dismiss()
                            // The retry goes through the full Bluetooth and permission check; with
                            // btListRequested false and connectedDevice null it reaches
                            // startScanning again.
                            checkBluetoothAndPermissions()
                        }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .create().show()
                }
            }
        }
    }
    /**连接蓝牙设备回调*/
    private var connectCallback = object : BleConnCallback<BleDevice>() {
        override fun onConnectException(device: BleDevice?, errorCode: Int) {
            super.onConnectException(device, errorCode)
            ToastUtil.showToast(getString(R.string.connect_failure, errorCode))
            Logger.logDebug("connectCallback errorCode = $errorCode")
            // Dropping the queue and the device means the next permission grant scans instead of
            // reconnecting, and no stale command is paired with a later reply.
            cmdQueue.clear()
            connectedDevice = null

            //隐藏提示框
            dismissTipDialog()
            //延时更新列表
            android.os.Handler().postDelayed({
                // Runs 2000 ms after the failure: the first list entry with the same address is
                // marked DISCONNECTED and the list is pushed again.
                for (scannedDevice in scannedDevices) {
                    if (scannedDevice.bleAddress == device?.bleAddress) {
                        scannedDevice.setConnectionState(BleDevice.DISCONNECTED)
                        break
                    }
                }
                pushDeviceListToJs()
            }, 2000)
        }

        override fun onConnectionChanged(device: BleDevice?) {
            //隐藏提示框
            dismissTipDialog()
            // device is assumed non-null. Only a new connection is acted on; a disconnect just
            // hides the tip and logs.
            if (device!!.isConnected) {
                ToastUtil.showToast(R.string.device_connect)
                Logger.logDebug("onConnectionChanged 设备已连接")
                //开启接收
                bleManager?.startNotify(device, notifyCallback)
                // Each new connection starts with an empty queue, so a notification before any
                // command goes to the page under the fixed type.
                cmdQueue.clear()
                //延时更新列表
                android.os.Handler().postDelayed({
                    // Same delayed update as in onConnectException, marking the matching entry
                    // CONNECTED.
                    for (scannedDevice in scannedDevices) {
                        if (scannedDevice.bleAddress == device.bleAddress) {
                            scannedDevice.setConnectionState(BleDevice.CONNECTED)
                            break
                        }
                    }
                    pushDeviceListToJs()
                }, 2000)
            }
            Logger.logDebug("device is connect: ${device.isConnected}")
        }
    }
    /**接收蓝牙数据*/
    private val notifyCallback = object : BleNotifyCallback<BleDevice>() {
        override fun onChanged(characteristic: BluetoothGattCharacteristic?) {
            val uuid = characteristic?.uuid
            Logger.logDebug("notifyCallback onChanged uuid = $uuid")
            val value = characteristic?.value
            Logger.logDebug("notifyCallback onChanged value = ${Arrays.toString(value)}")
            // A null characteristic or value is ignored; the bytes reach the page as lowercase
            // hex.
            value?.let {
                val result = bytesToHex(value)
                Logger.logDebug("result = $result")
                // With nothing queued the data goes out with the fixed type "查询"; otherwise it is
                // the reply to the last element. Example: with queue [B, A], A was added first, so
                // the reply carries A.type, A is removed and B is written next.
                if (cmdQueue.isEmpty()) {
                    Logger.logWarning("cmdQueue is empty")
                    sendToJs("查询", result)
                } else {
                    val last = cmdQueue[cmdQueue.size - 1]
                    Logger.logDebug("type = ${last.type}, cmd = ${last.cmd}, value = ${last.value}, result = $result")
                    sendToJs(last.type, result)
                    cmdQueue.removeAt(cmdQueue.size - 1)

                    // Chaining here keeps one command in flight: the next write happens only after
                    // the previous reply arrives.
                    if (cmdQueue.isNotEmpty()) sendCmdToDevice()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?) {
            super.onServicesDiscovered(gatt)
            Logger.logDebug("notifyCallback onServicesDiscovered")
        }

        override fun onNotifySuccess(gatt: BluetoothGatt?) {
            super.onNotifySuccess(gatt)
            Logger.logDebug("notifyCallback onNotifySuccess")
        }
    }
    /**提示框*/
    private var tipDialog: PictureDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(8)
        setContentView(R.layout.activity_main)
        // Registered before any page event can arrive; onDestroy unregisters.
        EventBus.getDefault().register(this)
        permissionRationale = RationaleDialog()

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        //加载界面
        webView = BridgeWebView(this)
        webView?.layoutParams = params
        findViewById<LinearLayout>(R.id.linWeb).addView(webView)
        // Must be assigned before checkBluetoothAndPermissions, which dereferences it with !!.
        bleManager = Ble.getInstance<BleDevice>()
        checkBluetoothAndPermissions()
        // Still runs when the check above calls finish(), since finish does not end onCreate.
        setupWebView()
    }

    private fun checkBluetoothAndPermissions() {
        // Three outcomes in order: no BLE support closes the activity, Bluetooth off asks the user
        // to turn it on, otherwise location permission is requested and its grant picks the next
        // step.
        if (!bleManager!!.isSupportBle(this)) {
            ToastUtil.showToast(R.string.ble_disable)
            finish()
        } else if (!bleManager!!.isBleEnable()) {
            //提示打开蓝牙
            AlertDialog.Builder(this)
                .setMessage(R.string.need_bluetooth)
                .setCancelable(false)
                .setPositiveButton(R.string.sure) { dialog, _ ->
                    dialog.dismiss()
                    // Opens the system enable-Bluetooth screen with request code 1.
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .create().show()
        } else {
            AndPermission.with(this)
                .runtime().permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .rationale(permissionRationale)
                .onGranted(object : Action<List<String>> {
                    override fun onAction(data: List<String>?) {
                        // Checked in order and at most one runs: a pending list request scans; a
                        // queued command to a connected device is written; no device scans; a
                        // known device neither connected nor connecting is reconnected. A
                        // connected device with an empty queue, or one still connecting, leads to
                        // nothing.
                        if (btListRequested) {
                            btListRequested = false
                            startScanning()
                        } else if (connectedDevice != null && connectedDevice!!.isConnected && cmdQueue.isNotEmpty()) {
                            sendCmdToDevice()
                        } else if (connectedDevice == null) {
                            startScanning()
                        } else if (!connectedDevice!!.isConnected && !connectedDevice!!.isConnectting) {
                            connectToDevice(connectedDevice!!)
                        }
                    }
                })
                .onDenied(object : Action<List<String>> {
                    override fun onAction(data: List<String>?) {
                        // Only a permanently denied permission is handled: the user is offered the
                        // app settings page and the whole check runs again on return; a plain
                        // denial does nothing.
                        if (AndPermission.hasAlwaysDeniedPermission(this@MainActivity, data)) {
                            val deniedPermissions = Permission.transformText(this@MainActivity, data)
                            val message = getString(R.string.message_permission_always_failed,
                                TextUtils.join("\n", deniedPermissions))
                            AlertDialog.Builder(this@MainActivity)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.sure) { dialog, _ ->
                                    dialog.dismiss()
                                    AndPermission.with(this@MainActivity)
                                        .runtime()
                                        .setting()
                                        .onComeback(object : Setting.Action {
                                            override fun onAction() {
                                                checkBluetoothAndPermissions()
                                            }
                                        })
                                        .start()
                                }
                                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                .create().show()
                        }
                    }
                }).start()
        }
    }

    /**扫描不带连接的设备*/
    private fun startScanning() {
        if (!configured) {
            // Applied only on the first scan; the scan period 12000 and connect timeout 10000 are
            // passed to the library as set.
            val options = Ble.options()
            options.logBleExceptions = true
            options.throwBleException = true
            options.autoConnect = false
            options.scanPeriod = 12000
            options.connectTimeout = 10000

            // These UUIDs select the service and the characteristic that the library writes to.
            options.uuid_service = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
            options.uuid_write_cha = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
            bleManager?.init(applicationContext, options)
            configured = true
        }
        // A scan starts only when isScanning() reports false. The list is cleared first, so the page sees
        // only this scan's results.
        if (!bleManager!!.isScanning()) {
            scannedDevices.clear()
            // The tip stays up while scanning; onLeScan and onStop hide it.
            showTip(R.string.scan_again)
            bleManager?.startScan(scanCallback)
        }
    }

    private fun setupWebView() {
        // webView was created in onCreate before this runs.
        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.allowContentAccess = true
        settings.databaseEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.loadsImagesAutomatically = true
        // File pages may read other file URLs but get no access to content from other origins.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mixedContentMode exists from API 21 (LOLLIPOP), hence the version check.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        //重写alert，弹出原生对话框
        webView?.webChromeClient = object : WebChromeClient() {

            // Returning true tells the WebView the alert is handled here; the dialog cannot be
            // cancelled, so the page waits until OK calls confirm.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle("Alert")
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                builder.setCancelable(false)
                builder.create().show()
                return true
            }


        }
        webView?.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A URL counts as home when it is a substring of the joined string, such as
                // ".../index.html#/home", ".../index.html#/setting" or the bare ".../index.html";
                // a null URL becomes a string that never matches.
                atHomePage = "file:///android_asset/index.html#/home;file:///android_asset/index.html#/setting"
                    .contains(url ?: "onPageFinished--")
            }
        })

        // Exposes a JsBridge object to page scripts under the global name "Wings".
        webView?.addJavascriptInterface(JsBridge(), "Wings")
        webView?.loadUrl("file:///android_asset/index.html")
    }

    private fun sendToJs(type: String, json: String) {
        Logger.logDebug("sendToJs type = $type, json = $json")
        // Calls the page's receive(type, json); both arguments are escaped because they sit inside
        // single-quoted JS literals.
        webView?.evaluateJavascript("javascript:receive('${escapeJs(type)}', '${escapeJs(json)}')") {
            Logger.logDebug("result = $it")
        }
    }

    private fun pushDeviceListToJs() {
        // Each entry is "address,name,flag;", with "---" for an empty name and flag 1 when
        // connected; the last semicolon is cut. Example: two devices give "A,foo,1;B,---,0", and
        // an empty list sends ''.
        var bleData = ""
        for (device in scannedDevices) {
            bleData += "${device.bleAddress},${if (TextUtils.isEmpty(device.getmBleName())) "---" else device.getmBleName()},${if (device.isConnected) 1 else 0};"
        }
        //去掉最后一个分号
        if (!TextUtils.isEmpty(bleData)) {
            bleData = bleData.substring(0, bleData.length - 1)
        }
        Logger.logDebug("bleData = $bleData")
        webView?.evaluateJavascript("javascript:getbluetoothlist('${escapeJs(bleData)}')") {}
    }

    /**转义后才能放进js单引号字符串*/
    private fun escapeJs(text: String?): String? {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; it's becomes it\'s. Null input gives null.
        return text?.replace("\\", "\\\\")
            ?.replace("'", "\\'")
            ?.replace("\n", "\\n")
            ?.replace("\r", "\\r")
    }

    private fun sendCmdToDevice() {
        try {
            // Does nothing without a device or a queued command. The command is not removed here;
            // onChanged removes it when the reply arrives.
            if (connectedDevice != null && cmdQueue.isNotEmpty()) {
                val cmd = cmdQueue[cmdQueue.size - 1]
                Logger.logDebug("sendCmdToDevice cmd = $cmd")
                // Example: cmd "01" with value "1234" gives "aaaa050112340101", which hexToBytes
                // turns into 8 bytes.
                val command = buildCmdFrame(cmd.cmd, cmd.value)
                val bytes = hexToBytes(command)
                Logger.logDebug("bytes = ${Arrays.toString(bytes)}")
                // On a failed write, the queue is left as it is and disconnect(it) is called with the
                // current device.
                val success = bleManager!!.write(connectedDevice, bytes, BleWriteCallback<BleDevice> { Logger.logDebug("send success") })
                if (!success) {
                    Logger.logWarning("send failure")
                    Logger.logDebug("device is null: ${connectedDevice == null}, bleManager is null: ${bleManager == null}")
                    connectedDevice?.let { bleManager?.disconnect(it) }
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a non-hex character reaching hexToBytes, is printed and the
            // command stays queued.
            e.printStackTrace()
        }
    }

    private fun buildCmdFrame(cmd: String, value: String): String {
        // Half the value's hex length plus 3, in hex, padded to two digits: value "1234" gives
        // 4/2+3 = 5, written "05". A value of 506 or more hex characters gives three digits, e.g.
        // 256 as "100".
        var len = Integer.toHexString(value.length / 2 + 3)
        if (len.length <= 1) {
            len = "0$len"
        }
        Logger.logDebug("len = $len")
        // Frame layout: "aaaa", the length, cmd, value, then "0101", all as hex text.
        return "aaaa$len$cmd${value}0101"
    }

    private fun hexToBytes(hexString: String): ByteArray {
        var hex = hexString
        // An odd length gets a leading zero, so "abc" becomes "0abc" and yields bytes 0x0a and
        // 0xbc.
        if (hex.length % 2 != 0) {
            hex = "0$hex"
        }
        val split = Array(hex.length / 2) { "" }
        val result = ByteArray(hex.length / 2)
        //每两位十六进制对应一个字节
        for (i in result.indices) {
            split[i] = hex.substring(i * 2, i * 2 + 2)
        }
        for (index in result.indices) {
            // Pairs above 7f wrap to negative bytes, so "ff" gives -1; a non-hex pair throws
            // NumberFormatException.
            result[index] = split[index].toInt(radix = 16).toByte()
        }
        return result
    }

    fun bytesToHex(bytes: ByteArray): String {
        val result = StringBuilder(2 * bytes.size)
        for (b in bytes) {
            // Masking with 0xFF keeps negative bytes to two digits, so -1 prints "ff".
            result.append(String.format("%02x", b.toInt() and 0xFF))
        }
        return result.toString()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendEvent(event: SendEvent) {
        Logger.logDebug("full = ${buildCmdFrame(event.cmd, event.value)}")
        // Ignored unless the current device is connected. The queue is cleared so this is the only
        // pending command, then the permission grant writes it; if btListRequested is still set,
        // the grant scans instead and the command waits.
        if (connectedDevice != null && connectedDevice!!.isConnected) {
            cmdQueue.clear()
            cmdQueue.add(0, CmdBean(event.type, event.cmd, event.value))
            checkBluetoothAndPermissions()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectBtEvent(event: ConnectBtEvent) {
        val address = event.address
        for (device in scannedDevices) {
            // Only the first device with a matching address is handled. Switching devices
            // disconnects the previous one first.
            if (address.contentEquals(device.bleAddress)) {
                // A device at the same address that is already connecting or connected is left
                // alone.
                if (connectedDevice == null) {
                    Logger.logDebug("device = $device")
                    connectToDevice(device)
                } else if (connectedDevice!!.bleAddress == device.bleAddress) {
                    if (!connectedDevice!!.isConnectting && !connectedDevice!!.isConnected) {
                        connectToDevice(device)
                    }
                } else {
                    //连接其他设备
                    bleManager?.disconnect(connectedDevice!!)
                    connectToDevice(device)
                }
                break
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetBtListEvent(event: GetBtEvent) {
        // Makes the next permission grant start a scan whatever the connection state.
        btListRequested = true
        checkBluetoothAndPermissions()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLanguageEvent(event: LanguageEvent) {
        val language = event.language

        // Unknown codes fall back to Locale.getDefault(); the activity is recreated only when
        // LocaleUtil.setLocale returns true.
        val locale: Locale = when (language) {
            "jtzw" -> LocaleUtil.chinese
            "ftzw" -> LocaleUtil.traditionalChinese
            "yingwen" -> LocaleUtil.english
            "xibanya" -> LocaleUtil.spanish
            "fayu" -> LocaleUtil.french
            else -> Locale.getDefault()
        }

        Logger.logWarning(">>>>>>>>>>>>>>>${System.currentTimeMillis()}")
        val needUpdate = LocaleUtil.setLocale(this@MainActivity, locale)
        Logger.logDebug("need = $needUpdate")
        if (needUpdate) {
            recreate()
        }
    }

    private fun connectToDevice(device: BleDevice) {
        showTip(R.string.bluetooth_connecting)
        // Assigned before connect so the callbacks and the permission branches see this device
        // before it is connected.
        connectedDevice = device
        bleManager?.connect(connectedDevice, connectCallback)
    }

    /** 显示提示框 */
    private fun showTip(tipRes: Int) {
        // Skipped while finishing; an open tip is dismissed first so tipDialog refers to the one
        // on screen.
        if (!isFinishing) {
            dismissTipDialog()
            tipDialog = PictureDialog(this)
            tipDialog?.setTip(tipRes)
            tipDialog?.show()
        }
    }

    /**隐藏提示框*/
    private fun dismissTipDialog() {
        try {
            // Exceptions from dismiss are printed and swallowed; a dialog that is not showing
            // keeps its reference.
            if (tipDialog != null && tipDialog!!.isShowing) {
                tipDialog?.dismiss()
                tipDialog = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Outside home and setting, back steps through web history; there, two presses within
            // 2000 ms are needed to leave, and the first only shows a toast and is consumed.
            if (!atHomePage && webView != null && webView!!.canGoBack()) {
                webView?.goBack()
                return true
            } else {
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - lastBackPressTime < 2000) {
                    onBackPressed()
                } else {
                    ToastUtil.showToast(R.string.click_once_more_exit)
                    lastBackPressTime = currentTimeMillis
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Unregistered first so no event handler runs while the WebView and the Ble instance are
        // being torn down.
        EventBus.getDefault().unregister(this)
        bleManager?.destroy(applicationContext)

        if (webView != null) {
            // The WebView is blanked, its history cleared and detached from linWeb before destroy,
            // then the field is nulled so later webView?. calls do nothing.
            webView?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            webView?.clearHistory()
            findViewById<LinearLayout>(R.id.linWeb).removeView(webView)
            webView?.destroy()
            webView = null
        }
        super.onDestroy()
    }
}
