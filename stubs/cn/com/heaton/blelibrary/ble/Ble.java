/*
 * Stand-in for the BLE library's manager (cn.com.heaton.blelibrary, not served by any registry), written
 * from MainActivity's calls on Android's own Bluetooth API: scan, connect, notifications and writes on
 * one characteristic. Callbacks reach the caller on the main thread.
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;

public class Ble<T extends BleDevice> {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static Ble<?> instance;

    private final Object locker = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Devices by address, so a device found again is the one already listed, with its state. */
    private final Map<String, T> devices = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    private Context context;
    private Options options = new Options();
    private ScanCallback scanning;
    private Runnable stopScan;

    /** Set in full by the caller before init(). */
    public static class Options {
        public boolean logBleExceptions;
        public boolean throwBleException;
        public boolean autoConnect;
        public int connectTimeout;
        public int scanPeriod;
        public UUID uuid_service;
        public UUID uuid_write_cha;
    }

    /** One open GATT connection and the callbacks that listen on it. */
    private class Connection extends BluetoothGattCallback {
        final T device;
        final BleConnCallback<T> connCallback;
        final Runnable timeout = this::timedOut;
        BluetoothGatt gatt;
        BleNotifyCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;

        Connection(T device, BleConnCallback<T> connCallback) {
            this.device = device;
            this.connCallback = connCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                handler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    device.setConnectionState(BleDevice.CONNECTED);
                    connCallback.onConnectionChanged(device);
                } else {
                    close();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connCallback.onConnectionChanged(device);
                    } else {
                        connCallback.onConnectException(device, status);
                    }
                }
            });
        }

        private void timedOut() {
            close();
            connCallback.onConnectException(device, BluetoothGatt.GATT_CONNECTION_TIMEOUT);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                if (notifyCallback == null) return;
                notifyCallback.onServicesDiscovered(gatt);
                BluetoothGattCharacteristic characteristic = writeCharacteristic();
                if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                    notifyCallback.onNotifySuccess(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handler.post(() -> {
                if (notifyCallback != null) notifyCallback.onChanged(characteristic);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && writeCallback != null) writeCallback.onWriteSuccess(characteristic);
            });
        }

        BluetoothGattCharacteristic writeCharacteristic() {
            BluetoothGattService service = gatt.getService(options.uuid_service);
            return service == null ? null : service.getCharacteristic(options.uuid_write_cha);
        }

        void close() {
            handler.removeCallbacks(timeout);
            device.setConnectionState(BleDevice.DISCONNECTED);
            gatt.close();
            connections.remove(device.getBleAddress(), this);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        if (instance == null) instance = new Ble<T>();
        return (Ble<T>) instance;
    }

    public static Options options() {
        return new Options();
    }

    public void init(Context context, Options options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Object getLocker() {
        return locker;
    }

    public boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return scanning != null;
    }

    /** Reports each device found to the callback, and stops after the options' scan period. */
    @SuppressWarnings("unchecked")
    public void startScan(BleScanCallback<T> callback) {
        scanning = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice found = result.getDevice();
                T device = devices.get(found.getAddress());
                if (device == null) {
                    device = (T) new BleDevice(found.getAddress(), found.getName());
                    devices.put(found.getAddress(), device);
                }
                byte[] record = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
                callback.onLeScan(device, result.getRssi(), record);
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopScan.run();
            }
        };
        stopScan = () -> {
            stopScanning();
            callback.onStop();
        };
        handler.postDelayed(stopScan, options.scanPeriod);
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanning);
    }

    /** Opens a GATT connection; failure or no connection within connectTimeout ends in onConnectException. */
    public void connect(T device, BleConnCallback<T> callback) {
        Connection connection = new Connection(device, callback);
        connections.put(device.getBleAddress(), connection);
        device.setConnectionState(BleDevice.CONNECTING);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getBleAddress());
        connection.gatt = remote.connectGatt(context, options.autoConnect, connection);
        handler.postDelayed(connection.timeout, options.connectTimeout);
    }

    /** Discovers the services, then turns on notifications of uuid_write_cha in uuid_service. */
    public void startNotify(T device, BleNotifyCallback<T> callback) {
        Connection connection = connections.get(device.getBleAddress());
        if (connection == null) return;
        connection.notifyCallback = callback;
        connection.gatt.discoverServices();
    }

    /** Returns whether the write to uuid_write_cha was started. */
    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        Connection connection = device == null ? null : connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.writeCharacteristic();
        if (characteristic == null) return false;
        connection.writeCallback = callback;
        characteristic.setValue(data);
        return connection.gatt.writeCharacteristic(characteristic);
    }

    public void disconnect(T device) {
        Connection connection = connections.get(device.getBleAddress());
        if (connection != null) connection.gatt.disconnect();
    }

    /** Stops the scan, closes every connection and lets the next getInstance() start afresh. */
    public void destroy(Context context) {
        if (scanning != null) stopScanning();
        for (Connection connection : new ArrayList<>(connections.values())) connection.close();
        instance = null;
    }

    private void stopScanning() {
        handler.removeCallbacks(stopScan);
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanning);
        scanning = null;
    }
}
