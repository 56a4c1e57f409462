/* Stand-in for the BLE library's write callback (cn.com.heaton.blelibrary, not served by any registry). */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface BleWriteCallback<T> {
    void onWriteSuccess(BluetoothGattCharacteristic characteristic);
}
