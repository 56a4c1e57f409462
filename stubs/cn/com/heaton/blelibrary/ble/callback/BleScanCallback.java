/* Stand-in for the BLE library's scan callback (cn.com.heaton.blelibrary, not served by any registry). */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    /** The scan period has passed. */
    public void onStop() {
    }
}
