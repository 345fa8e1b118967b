/*
 * Holds app-wide static state: the Bluetooth adapter and GATT connection, the main activity set by
 * GlobalInit, a shared Handler, an offset point and an MTU request value.
 */
package com.jalmeno.n3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.graphics.Point;
import android.os.Handler;

public class Global {

    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothGatt mBluetoothGatt;

    public static MainActivity mainActivity;

    public static int mtu_request = 53;

    public static Handler handlerDelayPost = new Handler();

    public static Point offset = new Point();

    public static void GlobalInit(MainActivity activity){
        mainActivity = activity;
    }
}
