/*
 * Tests how CommandSender splits writes over a GATT characteristic and how DelaySender hands
 * commands to it. The sender writes one chunk at a time and sends the next only when Next is
 * called, which the GATT write callback does in real use. Each write is recorded by the callback,
 * and the main looper is idled so that handler posts run.
 */
package com.jalmeno.n3.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Engraver;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    /**
     * Connects through Robolectric's Bluetooth to a fixed address, builds a service with one write
     * characteristic, and binds the singleton sender to it on the main looper; since getInstance
     * returns a shared object, each test must call Init again.
     */
    private CommandSender sender(BluetoothGattCallback gattCallback) throws Exception {
        Host.prepare();
        BluetoothGatt gatt = Host.adapter().getRemoteDevice("00:11:22:33:44:77")
                .connectGatt(RuntimeEnvironment.getApplication(), false, gattCallback);
        BluetoothGattService service = new BluetoothGattService(Engraver.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Engraver.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(tx);
        CommandSender sender = CommandSender.getInstance();
        sender.Init(new Handler(Looper.getMainLooper()), tx, gatt);
        return sender;
    }

    @Test
    public void sendsAtMost50BytesAWriteAndTheNextOnlyAfterTheWriteCallback() throws Exception {
        List<Integer> writes = new ArrayList<>();
        CommandSender sender = sender(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().length);
            }
        });

        // 120 bytes go out as a 50-byte write at once, and the 8-byte command waits because a
        // write is outstanding.
        sender.Send(new byte[120]);
        assertEquals(List.of(50), writes);
        sender.Send(new byte[8]);
        assertEquals(1, writes.size());
        // The 120 + 8 queued bytes make 128 = 50 + 50 + 28, so the 8 bytes are packed into the
        // last chunk with the 20 left over, and a third Next finds nothing to send.
        for (int expected : new int[]{50, 28}) {
            sender.Next();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertEquals(expected, (int) writes.get(writes.size() - 1));
        }
        sender.Next();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(3, writes.size());
        // The queue ran dry, so the next send goes out at once.
        sender.Send(new byte[8]);
        assertEquals(List.of(50, 50, 28, 8), writes);
    }

    @Test
    public void delaySenderSendsACommandAddedWhileItsTimerSendsTheLastOne() throws Exception {
        List<Integer> sent = Collections.synchronizedList(new ArrayList<>());
        DelaySender[] delay = new DelaySender[1];
        CommandSender sender = sender(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add((int) c.getValue()[0]);
                CommandSender.getInstance().Next();
                // Only the first write starts the adding thread; the join makes the add race with
                // the send still in progress.
                if (sent.size() > 1) return;
                // A caller adds a command while the timer task is still in its send.
                Thread caller = new Thread(() -> delay[0].AddCommand(new int[]{2}));
                caller.start();
                try {
                    caller.join(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        delay[0] = new DelaySender(sender);
        delay[0].AddCommand(new int[]{0});
        delay[0].AddCommand(new int[]{1});
        // The loop idles the looper and also sleeps in real time so that DelaySender's timer can
        // run, with up to 100 rounds before giving up.
        for (int i = 0; i < 100 && sent.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Command 1 replaced 0 before the timer fired, and 2, added during that send, still went
        // out afterwards.
        assertEquals(List.of(1, 2), sent);
    }
}
