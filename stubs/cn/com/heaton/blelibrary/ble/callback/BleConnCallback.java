/* Stand-in for the BLE library's connection callback (cn.com.heaton.blelibrary, not served by any registry). */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleConnCallback<T> {
    /** The device got connected, or was disconnected. */
    public abstract void onConnectionChanged(T device);

    /** The connection failed or timed out; errorCode is the GATT status. */
    public void onConnectException(T device, int errorCode) {
    }
}
