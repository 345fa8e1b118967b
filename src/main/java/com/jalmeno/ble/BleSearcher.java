/*
 * Runs a Bluetooth LE scan that stops by itself after 20 seconds and reports each newly seen named
 * device once to a BleSearcherCallback. StartSearch clears the found lists, starts the scanner and
 * posts a stop runnable on the handler. StopSearch cancels that runnable, stops the scanner and
 * clears the scanning flag. Scan results arrive on scanCallback, which checks the address list to
 * skip repeats and keeps searchedBleDeviceList in the same order.
 */
package com.jalmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleSearcher {
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler handler;
    public boolean scanning;
    private final BleSearcherCallback callback;
    public ArrayList<BluetoothDevice> searchedBleDeviceList = new ArrayList<>();
    /**
     * Runs parallel to searchedBleDeviceList and holds the address of each listed device for the
     * duplicate check.
     */
    private final ArrayList<String> searchedBleDeviceMacAddressList = new ArrayList<>();
    private final String TAG = "BleSearcher";

    /// ////////////////////////////////////////////////////////////////////////////////////////////////
    public BleSearcher(BluetoothAdapter adapter, Handler handler, BleSearcherCallback callback) {
        this.handler = handler;
        this.callback = callback;
        this.mBluetoothAdapter = adapter;
    }

    // 搜索开始
    public void StartSearch()  {
        // A call while already scanning only empties the found lists and announces a start again;
        // the running scan and its 20-second timer carry on unchanged.
        if (scanning) {
            searchedBleDeviceList.clear();
            searchedBleDeviceMacAddressList.clear();
            callback.onSearchStart();
            return;
        }
        scanning = true;

        searchedBleDeviceList.clear();
        searchedBleDeviceMacAddressList.clear();
        mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        callback.onSearchStart();
        Log.d(TAG, "现在开始搜索蓝牙");
        // 20000 ms: the scan stops itself 20 seconds after it began unless StopSearch is called
        // first.
        handler.postDelayed(stopTimer, 20000);
    }
    private final Runnable stopTimer = new Runnable() {
        @Override public void run() {
            StopSearch();
        }};
    // 搜索停止
    public void StopSearch() {
        // A stop still pending from this scan's timer is dropped, so it can't stop a later scan.
        handler.removeCallbacks(stopTimer);
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        callback.onSearchStop();
        scanning = false;
    }

    /// ////////////////////////////////////////////////////////////////////////////////////////////////

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Devices without a name are skipped, and a device whose address is already listed is
            // not reported again.
            if(device.getName()!=null && !searchedBleDeviceMacAddressList.contains(device.getAddress())) {
                searchedBleDeviceList.add(device);
                searchedBleDeviceMacAddressList.add(device.getAddress());
                callback.onBleDeviceFound(device);
            }
            Log.d(TAG, "发现设备:  type:"+callbackType+"  "+device.toString());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "批量结果回调:" + results.size()+"  "+results.toString());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            callback.onSearchFailed("搜索失败, errorCode:" + errorCode);
        }
    };
}
