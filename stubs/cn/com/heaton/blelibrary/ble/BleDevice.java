/*
 * Stand-in for the BLE library's device class (cn.com.heaton.blelibrary, not served by any registry):
 * one BLE device as found in a scan, with its connection state.
 */
package cn.com.heaton.blelibrary.ble;

public class BleDevice {
    public static final int DISCONNECTED = 2503;
    public static final int CONNECTING = 2504;
    public static final int CONNECTED = 2505;

    private final String mBleAddress;
    private final String mBleName;
    private int mConnectionState = DISCONNECTED;

    public BleDevice(String address, String name) {
        mBleAddress = address;
        mBleName = name;
    }

    public String getBleAddress() {
        return mBleAddress;
    }

    public String getmBleName() {
        return mBleName;
    }

    public boolean isConnected() {
        return mConnectionState == CONNECTED;
    }

    public boolean isConnectting() {
        return mConnectionState == CONNECTING;
    }

    public void setConnectionState(int state) {
        mConnectionState = state;
    }
}
