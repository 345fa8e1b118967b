/*
 * Single shared sender that writes byte commands to a BLE characteristic in packets of at most 50
 * bytes. Init stores the handler, characteristic and GATT. Send queues bytes and, if idle, writes
 * the first packet at once and marks the sender busy. Next schedules the following packet about 20
 * ms after the last write and clears busy once the queue is empty, so a later Send starts a new
 * chain. The queue and the busy flag are shared between Send and Next's runnable under the
 * instance lock.
 */
package com.jalmeno.n3.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.LinkedList;

public class CommandSender {
    // 单例模式
    private static final CommandSender commandSender   = new CommandSender();
    public static CommandSender getInstance() { return commandSender; }

    private static final int send_packet_time_gap   = 20;
    private static final int MTU           = 53;   // 最大传输单元

    private Handler handler;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGatt mBluetoothGatt;

    private final LinkedList<Byte> commands_queue = new LinkedList<>();
    boolean busy;
    private long last_send_time;

    private CommandSender() {}       // 单例模式的私有构造函数

    public void Init(Handler handler, BluetoothGattCharacteristic txCharacteristic, BluetoothGatt mBluetoothGatt) {
        this.handler          = handler;
        this.txCharacteristic = txCharacteristic;
        this.mBluetoothGatt   = mBluetoothGatt;
    }

    /**
     * Each int is narrowed to its low byte, so 0x1FF is sent as 0xFF.
     */
    public void Send(int[] commands) {
        byte[] bytes = new byte[commands.length];
        for (int i = 0; i < commands.length; i++)   bytes[i] = (byte)commands[i];
        Send(bytes);
    }
    /**
     * Commands are silently dropped until Init has supplied both the characteristic and the GATT.
     * Synchronized with Next's runnable, as Send may come from another thread than the handler's.
     */
    public synchronized void Send(byte[] commands) {
        if (txCharacteristic == null) return;
        if (mBluetoothGatt == null) return;
        // 1. Push all commands into the queue.
        for (byte a : commands)
            commands_queue.add(a);
        // 2. Send first packet, and count the time.
        if (!busy) {
            busy = true;
            if (commands_queue.size() != 0) {
                // Takes at most 50 bytes; e.g. 120 queued bytes go out as 50, 50 and 20 over three
                // writes.
                byte[] a_portion_of_commands = GetBytesFromQueue(Math.min(commands_queue.size(), 50));
                txCharacteristic.setValue(a_portion_of_commands);
                mBluetoothGatt.writeCharacteristic(txCharacteristic);
                last_send_time = System.currentTimeMillis();
            }
        }
    }

    // 间隔 send_packet_time_gap 毫秒后发送下一包，队列为空时结束发送
    public void Next() {
        // Waits only what is left of the 20 ms gap: if 5 ms have passed since the last write the
        // delay is 15 ms; if more than 20 ms have passed it is negative and the runnable runs as
        // soon as the handler allows.
        long time_gap = send_packet_time_gap - (System.currentTimeMillis() - last_send_time);
        // Requires Init to have run, since handler is used here without a check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CommandSender.this) {
                    if (commands_queue.size() != 0) {
                        byte[] a_portion_of_commands = GetBytesFromQueue(Math.min(commands_queue.size(), 50));
                        txCharacteristic.setValue(a_portion_of_commands);
                        mBluetoothGatt.writeCharacteristic(txCharacteristic);
                        last_send_time = System.currentTimeMillis();
                    }
                    else busy = false;
                }
            }
        }, time_gap);
    }

    /**
     * The caller must pass a size no larger than the queue, or pollFirst returns null and unboxing
     * it throws.
     */
    private byte[] GetBytesFromQueue(int size) {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++)
            result[i] = commands_queue.pollFirst();
        return result;
    }
}
