/*
 * Receives human-readable connection progress and error text from a BLE connection.
 */
package com.jalmeno.ble;

public interface  BleConnectCallback {
    void onProgressChange(String progress);
}
