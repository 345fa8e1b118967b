/*
 * Receives scan start, stop, failure text and each newly found named device from BleSearcher.
 */
package com.jalmeno.ble;

import android.bluetooth.BluetoothDevice;

public interface BleSearcherCallback {
    void onSearchStart();
    void onSearchStop();
    void onBleDeviceFound(BluetoothDevice device);
    void onSearchFailed(String msg);
}
