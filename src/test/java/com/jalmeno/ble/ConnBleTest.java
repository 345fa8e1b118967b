/*
 * Tests ConnBle under Robolectric against the Engraver from the host package, which answers over a
 * shadowed Bluetooth link. Each test first runs connect(), which prepares the engraver, builds a
 * fresh ConnBle on the main looper and calls Connect with the engraver's address; the fields
 * engraver and conn are replaced on every call. Tests then either wait with Host.runUntil until a
 * status is reached, or feed notification bytes straight into the app's GATT callback and check
 * the status and device fields that result.
 */
package com.jalmeno.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.jalmeno.n3.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import host.Engraver;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnBleTest {
    private Engraver engraver;
    private ConnBle conn;

    private void connect() throws Exception {
        engraver = Host.prepare();
        // The handler is bound to the main looper, so ConnBle's posted work only runs while a test
        // idles or runs that looper; the progress listener does nothing.
        conn = new ConnBle(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), Host.adapter(), progress -> { });
        conn.Connect(Host.ENGRAVER_ADDRESS);
    }

    /** Connects with the handshake left unanswered; gives the link once the info request is out. */
    private BluetoothGatt connectUnanswered() throws Exception {
        connect();
        // Set right after Connect and before any looper time has passed, so the handshake that
        // follows is left unanswered.
        engraver.answerHandshake = false;
        // Exactly one (0x01, 1) frame, the request the javadoc above names, marks the point where
        // the link is up and waiting for a reply.
        assertTrue(Host.runUntil(2000, () -> engraver.framesOf(0x01, 1).size() == 1));
        return shadowOf(engraver.device).getBluetoothGatts().get(0);
    }

    private void notify(BluetoothGatt gatt, int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        // Only the NOTIFY UUID and the value are filled in; properties and permissions are zero.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Engraver.NOTIFY, 0, 0);
        c.setValue(b);
        // Calls the callback directly, so these bytes reach ConnBle whether or not the engraver
        // would ever send them.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    @Test
    public void handshakeNeedsTheDeviceInfoReply() throws Exception {
        BluetoothGatt gatt = connectUnanswered();
        // This and the next three each differ from the accepted frame at 95 in one way: two bytes
        // short, a different fourth byte, a different second byte, a different first byte. None of
        // them may finish the handshake.
        notify(gatt, 0xFF, 0xAA, 8, 0x01, 0x01, 0x33);
        notify(gatt, 0xFF, 0xAA, 8, 0x02, 0x01, 0x33, 7, 0x55);
        notify(gatt, 0xFF, 0xAB, 8, 0x01, 0x01, 0x33, 7, 0x55);
        notify(gatt, 0xFE, 0xAA, 8, 0x01, 0x01, 0x33, 7, 0x55);
        assertEquals(ConnBle.Status.CONNECTING, conn.status);

        notify(gatt, 0xFF, 0xAA, 8, 0x01, 0x01, 0x33, 7, 0x55);
        assertEquals(ConnBle.Status.CONNECTED, conn.status);
        // Byte 5 of the accepted reply (0x33) becomes the model, and byte 6 (7) becomes ctrlVer.
        assertEquals(0x33, conn.device.model);
        assertEquals(7, conn.device.ctrlVer);
        assertSame(conn.device, BaseActivity.device);
    }

    @Test
    public void reconnectBreaksTheLinkAndConnectsAgainToTheSameEngraver() throws Exception {
        connect();
        assertTrue(Host.runUntil(3000, () -> conn.status == ConnBle.Status.CONNECTED));
        conn.Reconnect();
        assertTrue(Host.runUntil(3000, () -> engraver.connections == 2 && engraver.handshakes >= 2
                && conn.status == ConnBle.Status.CONNECTED));
        // Two GATT clients on the device show that Reconnect opened a new client rather than
        // reusing the first one.
        assertEquals(2, shadowOf(engraver.device).getBluetoothGatts().size());
    }

    @Test
    public void aRetryClosesTheFailedClientAndGetsItsOwnFiveSeconds() throws Exception {
        BluetoothGatt first = connectUnanswered();
        // Three of the first attempt's five seconds pass with no reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        engraver.dropLink();
        // Back in range after the drop, so the retry can reach the engraver within the one second
        // allowed below.
        engraver.inRange = true;
        assertTrue(Host.runUntil(1000, () -> engraver.connections == 2));
        assertTrue(shadowOf(first).isClosed());
        // Past the first attempt's 5 s, short of the retry's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ConnBle.Status.CONNECTING, conn.status);
        assertTrue(engraver.isConnected());
    }

    @Test
    public void onlyTheClientConfigIsWrittenWhenTheReceiveCharacteristicHasMoreDescriptors() throws Exception {
        connect();
        // Set after connect() but before the looper runs, so the receive characteristic already
        // carries the extra descriptor during discovery; reaching CONNECTED is the only check.
        engraver.userDescription = true;
        assertTrue(Host.runUntil(3000, () -> conn.status == ConnBle.Status.CONNECTED));
    }
}
