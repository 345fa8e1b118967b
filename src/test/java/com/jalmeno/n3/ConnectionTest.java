/*
 * Drives MainActivity through search, connect and handshake against an engraver set up by
 * Host.prepare, whose public fields each test changes before or during the run. Host.runUntil
 * waits on a condition, and skip moves the main looper's clock forward so that 5 s and 20 s
 * timeouts fire at once. The engraver records what it received, so tests count connections and
 * handshakes and read frames by command and subcommand through framesOf. tearDown stops the
 * activity only when a test started one.
 */
package com.jalmeno.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalmeno.ble.ConnBle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.Engraver;
import host.Host;

/** Start, status poll and block dialogs, through MainActivity with the engraver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Engraver engraver;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        engraver = Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) Host.stop(activity);
    }

    private void startConnected() throws Exception {
        activity = Host.start();
        // conn is checked for null first because it does not exist until the search finds the
        // engraver.
        assertTrue("never connected", Host.runUntil(5000, () -> activity.conn != null
                && activity.conn.status == ConnBle.Status.CONNECTED && !activity.dialogConnection.isShowing()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void skip(long ms) {
        // idleFor runs every main-looper task due within the span, delayed ones included, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void searchListsTheEngraverConnectsAndHandshakes() throws Exception {
        startConnected();
        assertEquals(1, engraver.connections);
        assertEquals(1, engraver.handshakes);
        // After the handshake: power on, then switch to app 2.
        assertEquals(1, engraver.framesOf(0x20, 2).size());
        assertEquals(2, engraver.framesOf(0x20, 1).get(0)[5]);
        assertEquals(1, activity.bleSearcher.searchedBleDeviceList.size());
        assertEquals(Host.ENGRAVER_NAME, activity.bleSearcher.searchedBleDeviceList.get(0).getName());
    }

    @Test
    public void searchAgainAfterTheScanStoppedFindsTheEngraver() throws Exception {
        // With the engraver out of range, the 20 s scan runs out, and the title changes to
        // search_stoped.
        engraver.inRange = false;
        activity = Host.start();
        assertTrue(Host.runUntil(3000, () -> activity.dialogConnection != null && activity.bleSearcher.scanning));
        skip(20_000);
        assertFalse(activity.bleSearcher.scanning);
        assertEquals(activity.getString(R.string.search_stoped), Host.title(activity.dialogConnection));
        engraver.inRange = true;
        activity.dialogConnection.findViewById(R.id.buttonResearch).performClick();
        assertTrue(Host.runUntil(5000, () -> activity.conn.status == ConnBle.Status.CONNECTED));
    }

    @Test
    public void scanFailureShowsItsMessageAndQuitFinishes() throws Exception {
        engraver.inRange = false;
        activity = Host.start();
        assertTrue(Host.runUntil(3000, () -> activity.bleSearcher != null && activity.bleSearcher.scanning));
        ScanCallback callback = shadowOf(Host.adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // SCAN_FAILED_INTERNAL_ERROR is 3 in the Android API, which is why the title ends in
        // errorCode:3.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(Host.title(activity.dialogConnection).endsWith("errorCode:3"));
        activity.dialogConnection.findViewById(R.id.buttonQuit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderModelNamedLaserCarverSwitchesTheTitleWhenTheScanStops() throws Exception {
        engraver.inRange = false;
        // A second engraver under another name and address is the only one in range; it is listed
        // but never connected, and the title changes when the scan stops.
        new Engraver(Host.adapter(), "Laser Carver", "00:11:22:33:44:66");
        activity = Host.start();
        assertTrue(Host.runUntil(3000, () -> activity.bleSearcher != null
                && activity.bleSearcher.searchedBleDeviceList.size() == 1));
        skip(20_000);
        assertEquals(activity.getString(R.string.down_neje_2_app), Host.title(activity.dialogConnection));
        assertEquals(ConnBle.Status.NOT_CONNECTED, activity.conn.status);
    }

    @Test
    public void pollShowsStateTemperatureTimeAndProgressAndReconnectsAfterADrop() throws Exception {
        startConnected();
        // The values 41 and 2 show up as 41.2C; the test waits for that and for the progress bar
        // together.
        engraver.temperature = 41;
        engraver.temperatureTenths = 2;
        engraver.workState = 17;
        assertTrue(Host.runUntil(3000, () -> text(R.id.textViewTemperature).endsWith("41.2C")
                && activity.progressBarCarvingProgress.getProgress() >= 10));
        assertEquals(activity.getString(R.string.state_working), text(R.id.textViewSTATE));
        assertEquals(activity.getString(R.string.pause), activity.buttonStart.getText().toString());
        Host.run(1200);
        // After about 1.2 s of running, the seconds field of the elapsed time reads between 01 and
        // 09.
        assertTrue(text(R.id.textViewTimeCost), text(R.id.textViewTimeCost).matches(".*00 : 0[1-9]"));
        engraver.workState = 1;
        assertTrue(Host.runUntil(1000, () -> text(R.id.textViewSTATE).equals(activity.getString(R.string.state_pause))));

        engraver.dropLink();
        // The retry finds nobody; after 5 s it is torn down, and the poll searches again.
        assertTrue(Host.runUntil(8000, () -> activity.dialogConnection.isShowing()));
        engraver.inRange = true;
        assertTrue(Host.runUntil(5000, () -> activity.conn.status == ConnBle.Status.CONNECTED
                && !activity.dialogConnection.isShowing()));
        // Both counts reach 2, so the reconnect went through a full new handshake.
        assertEquals(2, engraver.connections);
        assertEquals(2, engraver.handshakes);
    }

    @Test
    public void unansweredHandshakeIsTornDownAfterFiveSecondsAndASearchAgainRunsItsFull20() throws Exception {
        engraver.answerHandshake = false;
        activity = Host.start();
        // Exactly one handshake frame is sent; with no answer, the status stays CONNECTING until
        // the 5 s teardown.
        assertTrue(Host.runUntil(3000, () -> engraver.isConnected() && engraver.framesOf(0x01, 1).size() == 1));
        assertEquals(ConnBle.Status.CONNECTING, activity.conn.status);
        skip(5000);
        assertEquals(ConnBle.Status.NOT_CONNECTED, activity.conn.status);
        assertFalse(engraver.isConnected());
        // The first scan stopped when it found the engraver; its 20 s timer must not stop this one.
        engraver.inRange = false;
        activity.dialogConnection.findViewById(R.id.buttonResearch).performClick();
        // The first scan started near time 0, so its 20 s timer would have fired by 5 + 16 = 21 s;
        // scanning still being true shows that timer no longer affects the new scan.
        skip(16_000);
        assertTrue(activity.bleSearcher.scanning);
    }

    @Test
    public void blockFlagsOpenTheirDialogs() throws Exception {
        startConnected();
        // Homing needed: one homing frame and the dialog; the engraver homes and it closes.
        engraver.blockState = 2;
        assertTrue(Host.runUntil(2000, () -> engraver.framesOf(0x60, 5).size() == 1));
        assertEquals(activity.getString(R.string.please_wait), Host.title(activity.dialogHoming));
        assertTrue(Host.runUntil(2000, () -> !activity.dialogHoming.isShowing()));
        assertEquals(1, engraver.framesOf(0x60, 5).size());

        engraver.blockState = 16;
        assertTrue(Host.runUntil(2000, () -> activity.dialogDoorAjar != null && activity.dialogDoorAjar.isShowing()));
        // The door dialog stays open while the flag holds and closes once blockState returns to 0.
        Host.run(600);
        assertTrue(activity.dialogDoorAjar.isShowing());
        engraver.blockState = 0;
        assertTrue(Host.runUntil(2000, () -> !activity.dialogDoorAjar.isShowing()));

        engraver.blockState = 1;
        assertTrue(Host.runUntil(2000, () -> activity.dialogTiltError != null && activity.dialogTiltError.isShowing()));
        Dialog tilt = activity.dialogTiltError;
        SeekBar level = tilt.findViewById(R.id.seekBarTiltLevel_tiltError);
        // The tilt dialog's seek bar starts at the engraver's sense level. After OK, an unlock
        // frame (byte 5 is 3, as in cmdUnlock) and a settings frame carrying 7 at byte 7 are sent,
        // and the engraver clears its block and takes the new level.
        assertEquals(engraver.senseLevel(), level.getProgress());
        level.setProgress(7);
        tilt.findViewById(R.id.buttonTiltErrorOk).performClick();
        assertFalse(tilt.isShowing());
        Host.run(300);
        byte[] unlock = engraver.framesOf(0x60, 1).get(0);
        assertEquals(3, unlock[5]);
        assertEquals(7, engraver.framesOf(0x60, 2).get(0)[7]);
        assertEquals(0, engraver.blockState);
        assertEquals(7, engraver.senseLevel());
    }
}
