/*
 * Connects to one BLE device by MAC address and walks a fixed handshake before marking it
 * connected. Connect opens a GATT client and arms a 5-second check. The GATT callback then
 * discovers services, takes the FFE9 characteristic for writes through the shared CommandSender
 * and the FFEA one for notifications, enables notifications, requests the MTU and sends a
 * device-info request. A matching reply while CONNECTING fills in the device model and controller
 * version, sets CONNECTED and sends start-up commands; later notifications go to the
 * CommandPicker. The shared status field gates each of these steps.
 */
package com.jalmeno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalmeno.device.Device;
import com.jalmeno.n3.Command.CommandPicker;
import com.jalmeno.n3.Command.CommandResolver;
import com.jalmeno.n3.Command.Commands;
import com.jalmeno.n3.Global;
import com.jalmeno.n3.R;
import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.n3.ble.CommandSender;

import java.util.ArrayList;
import java.util.List;

public class ConnBle {
    /**
     * NOT_CONNECTED is the only state in which Connect proceeds; CONNECTING routes notifications
     * to the handshake check, and any other state routes them to the picker.
     */
    public enum Status {NOT_CONNECTED, CONNECTING, CONNECTED}    // 状态机

    // 系统相关对象
    Context context;
    BleConnectCallback  callback;
    Handler handler;
    BluetoothAdapter    bluetoothAdapter;
    BluetoothDevice     bluetoothDevice;
    BluetoothGatt       bluetoothGatt;

    // 特征对象，通信对象
    BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;
    CommandSender commandSender;

    //状态信息
    String mac_address;
    public Status status = Status.NOT_CONNECTED;
    public Device device = new Device(Device.MODEL_UNKNOW, 0);
    /**
     * The resolver is given this device object and the picker is given the resolver; the picker
     * receives every notification after the handshake.
     */
    CommandResolver resolver = new CommandResolver(device);
    CommandPicker   picker = new CommandPicker(resolver);

    String TAG = "ConnBle";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public ConnBle(Context ctx, Handler hd, BluetoothAdapter adp, BleConnectCallback cb) {
        context         = ctx;
        callback        = cb;
        handler         = hd;
        bluetoothAdapter= adp;
    }

    public void BreakConnection() {
        // Status is set to idle first, so a later Connect can proceed. Notifications are then
        // switched off on the FFEA characteristic's descriptors whose UUID begins with 00002902,
        // and the link is disconnected without closing the client; Connect closes it before
        // opening a new one.
        status = Status.NOT_CONNECTED;
        if(rxCharacteristic != null) {
            for (BluetoothGattDescriptor des : rxCharacteristic.getDescriptors()) {
                if (!des.getUuid().toString().substring(0, 8).equals("00002902")) continue;
                des.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(des);
                bluetoothGatt.setCharacteristicNotification(rxCharacteristic, false);
            }
        }
        if(bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    public void Connect(String address) {
        // A call during an attempt or on an open link does nothing; callers go through
        // BreakConnection first, as Reconnect does.
        if(status != Status.NOT_CONNECTED) return;
        status          = Status.CONNECTING;
        mac_address     = address;
        picker.Reset();

        if ((bluetoothDevice = bluetoothAdapter.getRemoteDevice(address)) == null) {
            // Status returns to idle, so Connect can be called again.
            status = Status.NOT_CONNECTED;
            callback.onProgressChange(context.getString(R.string.find_device_fail));
            return;
        }
        Log.d(TAG, "准备连接BLE设备：" + address);
        // The client of the earlier attempt is released before a new one is made.
        if (bluetoothGatt != null) bluetoothGatt.close();
        // With autoConnect false, this is a direct connection attempt rather than a background
        // wait for the device.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
        // If the device-info reply has not arrived within 5000 ms, the attempt is torn down. An
        // earlier attempt's check is dropped, so it can't tear this one down early.
        handler.removeCallbacks(connectionCheck);
        handler.postDelayed(connectionCheck, 5000);
    }

    private final Runnable connectionCheck = new Runnable() { @Override public void run() {
        Log.d(TAG, "5秒过去了 连接状态检查:" + status);
        // BreakConnection leaves status NOT_CONNECTED, so a failed check leaves this object ready
        // for a new Connect; it does not retry by itself.
        if (status != Status.CONNECTED) {
            BreakConnection();
        }
    }};

    public void SendData(byte[] data) {
        // The sender exists only after the FFE9 characteristic is found, so data sent before
        // service discovery is logged and dropped.
        if(commandSender == null) {
            Log.w(TAG, "向BLE写数据失败，因为commandSender不存在");
            return;
        }
        commandSender.Send(data);
    }

    public void Reconnect() {
        // BreakConnection must come first, since Connect returns early unless status is
        // NOT_CONNECTED. The address used is the last one passed to Connect.
        BreakConnection();
        Connect(mac_address);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        final ArrayList<Integer> bleDataList = new ArrayList<>();

        // ble设备 连接状态 回调函数
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each non-success status tears the link down and calls Connect again on the same
            // address, so every reported error triggers another attempt.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "设备连接状态回调:" + status);
                BreakConnection();
                Connect(mac_address);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onProgressChange(context.getString(R.string.find_service));
                // Service discovery follows a successful connect; its result arrives in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
            }
            // A disconnect is only logged here; status is changed by BreakConnection.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "连接断开！");
            }
        }

        // ble设备 发现服务 回调函数
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onProgressChange(context.getString(R.string.e_find_service));
                return;
            }
            for (BluetoothGattService gattService : gatt.getServices()) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    // Characteristics are matched on the first eight hex digits of their UUID,
                    // upper-cased; FFE9 becomes the write side, and the sender singleton is
                    // initialised with it and this GATT client.
                    if (gattCharacteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFE9")) {
                        txCharacteristic = gattCharacteristic;
                        commandSender = CommandSender.getInstance();
                        commandSender.Init(handler, txCharacteristic, bluetoothGatt);
                    }
                    // FFEA becomes the notify side, which carries the device's replies.
                    if (gattCharacteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFEA")) {
                        rxCharacteristic = gattCharacteristic;

                        List<BluetoothGattDescriptor> gattDescriptors = rxCharacteristic.getDescriptors();
                        Log.d(TAG, "发现描述列表个数:" + gattDescriptors.size());

                        for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                            // Only the client-config descriptor (2902) is set to enable
                            // notifications: one write, as a GATT client takes one request at a
                            // time. The handshake reply arrives through it.
                            if (!gattDescriptor.getUuid().toString().substring(0, 8).equals("00002902")) continue;
                            callback.onProgressChange("Write Descriptor...");
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            bluetoothGatt.writeDescriptor(gattDescriptor);
                            bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                        }
                    }
                }
            }
        }

        // ble设备 设置描述符 回调函数
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed write reports the error and ends the handshake here; the 5-second check
            // then tears the attempt down.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onProgressChange(context.getString(R.string.set_desc_fail));
                return;
            }
            // The successful client-config write requests the MTU and queues the info request 200 ms
            // later.
            bluetoothGatt.requestMtu(Global.mtu_request);
            callback.onProgressChange(context.getString(R.string.set_mtu));

            Global.handlerDelayPost.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The reply to this request is read in onCharacteristicChanged while status is
                    // still CONNECTING.
                    SendData(Commands.GetDeviceInfoLegency);
                    callback.onProgressChange(context.getString(R.string.verify));
                }
            }, 200);
        }

        // ble设备 设置MTU 回调函数
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onProgressChange("Set MTU failed.");
                return;
            }
            // The shared MTU keeps the smaller of the requested and granted sizes: for example,
            // 247 requested and 185 granted leaves 185.
            Global.mtu_request = Math.min(Global.mtu_request, mtu);
            Log.d(TAG, "MTU回调：" + mtu + "最后沟通的MTU：" + Global.mtu_request);
        }

        // ble设备 写入特征 回调函数
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // A completed write is passed to the sender through Next; before service discovery
            // there is no sender, and the write is ignored.
            if (commandSender == null) {
                return;
            }
            commandSender.Next();
        }

        // ble设备 特征改变 回调函数
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if(status == Status.CONNECTING) {
                // 设备信息响应：FF AA xx 01 ..，第5、6字节为型号和控制器版本
                if (data != null && data.length > 6
                        && data[0] == (byte) 0xFF && data[1] == (byte) 0xAA && data[3] == 1) {
                    device.model = data[5];
                    device.ctrlVer = data[6];
                    status = Status.CONNECTED;
                    // The same Device object is published for use elsewhere in the app.
                    BaseActivity.device = device;
                    Log.d(TAG, "收到设备的响应，设备类型是：" + data[5]);

                    // PowerOn and SwitchApp(2) are sent at once, and the read with -1 follows 100
                    // ms later on the handler.
                    SendData(Commands.PowerOn);
                    SendData(Commands.SwitchApp((byte) 2));
                    handler.postDelayed(new Runnable() { @Override public void run() { SendData(Commands.NejeRead((byte) -1)); }}, 100);
                }
            } else {
                // After the handshake, each notification's bytes are handed to the picker.
                picker.ProcessNewData(data);
            }
        }

        // ble设备 读取RSSI 回调函数
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }
    };
}
