/*
 * Drives MainActivity's machine controls against the Engraver from the host package. Every test
 * calls connect() to get a connected MainActivity, clicks buttons or releases seek bars, and then
 * reads either the frames the engraver has logged (framesOf by type) or the engraver's own fields.
 * Most steps run the main looper through Host.run or Host.runUntil before the next assertion.
 * Frame floats are read little-endian from fixed byte offsets, and coordinates are checked against
 * an 800 by 600 work area. The engraver is prepared in setUp before connect() so each test can
 * change its settings first, and tearDown stops main only when a test created it.
 */
package com.jalmeno.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.tools.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import host.Engraver;
import host.Host;

/** The main screen's machine buttons and seek bars, through MainActivity with the engraver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarvingTest {
    private Engraver engraver;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        engraver = Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) Host.stop(main);
    }

    private void connect() throws Exception {
        // Sets the field that tearDown checks, so a test that never connects leaves nothing to
        // stop.
        main = Host.startConnected();
    }

    /** The picture chain's end, as ImageCenterActivity leaves it: fileEdit_4 and RESULT_OK. */
    private void loadPicture(int width, int height) throws Exception {
        // Opening the picture centre goes through the real button; the rest of the chain is
        // skipped by writing fileEdit_4 directly, as Host.open's result leaves it.
        main.findViewById(R.id.buttonLoadPicture).performClick();
        ImageCenterActivity centre = Host.open(main, ImageCenterActivity.class);
        ImageUtil.SaveBitmap(ChainTest.picture(width, height), BaseActivity.fileEdit_4.getPath());
        centre.setResult(Activity.RESULT_OK);
        centre.finish();
        // Hands centre's RESULT_OK back to main, which loads fileEdit_4 and centres it: for a
        // 200-pixel-wide picture, offset.x = (800 - 200) / 2 = 300.
        Host.giveBack(main, centre);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean toastIs(String text) {
        // Idles the looper first so a toast posted by the last click is already shown;
        // String.valueOf turns a missing toast into "null" instead of throwing.
        shadowOf(Looper.getMainLooper()).idle();
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static float[] floats(byte[] frame, int from, int count) {
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        float[] f = new float[count];
        // Float i sits at from + 4 * i, so floats(frame, 8, 4) reads bytes 8 to 23.
        for (int i = 0; i < count; i++) f[i] = b.getFloat(from + 4 * i);
        return f;
    }

    private void release(SeekBar bar, int progress) throws InterruptedException {
        bar.setProgress(progress);
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand to act
        // as the finger lifting off. The 200 ms run then lets any frame it sends reach the
        // engraver.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.run(200);
    }

    private void touch(int action, float x, float y) {
        // Down time 0 and meta state 0; only the action and coordinates matter to the preview's
        // touch handler.
        main.imageViewPreview.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void previewSendsTheFrameDragMovesItAndStopEndsIt() throws Exception {
        connect();
        main.findViewById(R.id.buttonPreview).performClick();
        // Preview with no picture loaded must be refused before any frame is sent.
        assertTrue(toastIs(main.getString(R.string.load_image_first)));
        loadPicture(200, 120);
        int width = main.bitmapMain.getWidth(), height = main.bitmapMain.getHeight();
        // The loaded picture starts horizontally centred in the 800-wide area.
        assertEquals((800 - width) / 2, Global.offset.x);

        main.findViewById(R.id.buttonPreview).performClick();
        Host.run(400);
        assertTrue(main.dialogPreview.isShowing());
        byte[] frame = engraver.framesOf(0x60, 4).get(0);
        // Byte 6 of a (0x60, 4) frame is 2 for preview here and 1 for parking in the homing test.
        assertEquals(2, frame[6]);
        float[] f = floats(frame, 8, 4);
        // Each value is the pixel figure times 0.075. x is the left offset; y is measured up from
        // the bottom of the 600-high area: (600 - (offset.y + height)) * 0.075.
        assertEquals(Global.offset.x * 0.075f, f[0], 0.001f);
        assertEquals((600 - (Global.offset.y + height)) * 0.075f, f[1], 0.001f);
        assertEquals(width * 0.075f, f[2], 0.001f);
        assertEquals(height * 0.075f, f[3], 0.001f);

        // Dragging far right and up stops at the work area's edges; the frame goes on lifting.
        touch(MotionEvent.ACTION_DOWN, 10, 200);
        // Moving only shifts the offset; the count stays at one frame until the finger is lifted.
        touch(MotionEvent.ACTION_MOVE, 3000, -3000);
        assertEquals(1, engraver.framesOf(0x60, 4).size());
        touch(MotionEvent.ACTION_UP, 3000, -3000);
        Host.run(100);
        // The offset clamps to the area: x can go no further than 800 - width, and y no lower than
        // 0.
        assertEquals(800 - width, Global.offset.x);
        assertEquals(0, Global.offset.y);
        f = floats(engraver.framesOf(0x60, 4).get(1), 8, 2);
        assertEquals((800 - width) * 0.075f, f[0], 0.001f);
        // With offset.y at 0, the sent y is (600 - height) * 0.075, the top edge in the engraver's
        // bottom-up terms.
        assertEquals((600 - height) * 0.075f, f[1], 0.001f);

        main.dialogPreview.findViewById(R.id.buttonStopPreview).performClick();
        Host.run(100);
        assertFalse(main.dialogPreview.isShowing());
        assertEquals(0, engraver.previewMode);

        // A workState of 17 with progressStep 0 puts main into CARVING, where preview must be
        // refused with the idle-only toast.
        engraver.workState = 17;
        engraver.progressStep = 0;
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.CARVING));
        main.findViewById(R.id.buttonPreview).performClick();
        assertTrue(toastIs(main.getString(R.string.only_device_idle_do_this_op)));
    }

    @Test
    public void startErasesWritesTheFlashAndTheEngraverRunsTheJob() throws Exception {
        connect();
        loadPicture(160, 80);
        // A non-zero progressStep lets this job run to its end within the waits below, unlike the
        // tests that use 0 and stay in CARVING.
        engraver.progressStep = 25;
        // These values are set without a release, so any frame sent from the listener is not what
        // delivers them; the job's layer 0 still has to carry them (checked at 284).
        main.seekBarCarvingTime.setProgress(40);
        main.seekBarPWM.setProgress(60);
        main.buttonStart.performClick();
        byte[] erase = engraver.framesOf(0x70, 1).get(0);
        int total = 4096 + 20 * 80;
        // The erase frame carries the flash size as a little-endian int at byte 12, and the
        // engraver must later receive exactly that many bytes.
        assertEquals(total, ByteBuffer.wrap(erase).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
        // A progress dialog is shown while erasing and writing, and it is gone again once the job
        // has finished (291).
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertTrue(Host.runUntil(15000, () -> engraver.workState == 17));
        assertEquals(total, engraver.flashReceived);
        assertEquals(0x1122, engraver.taskId);
        assertEquals(40, engraver.layer0Feed(), 0);
        assertEquals(60, engraver.layer0Pwm(), 0);
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.CARVING
                && main.progressBarCarvingProgress.getProgress() > 0));
        assertEquals(main.getString(R.string.pause), main.buttonStart.getText().toString());
        // When the job ends, main returns to IDLE with the progress bar at 100.
        assertTrue(Host.runUntil(3000, () -> main.state == MainActivity.STATE.IDLE));
        assertEquals(100, main.progressBarCarvingProgress.getProgress());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void eraseErrorShowsItsCodeAndNoAnswerFailsAfter30Seconds() throws Exception {
        connect();
        loadPicture(80, 40);
        // With no erase answer, the failure toast reports code 0 after the 30 s timeout, and no
        // (0x70, 3) frames are ever sent.
        engraver.answerErase = false;
        main.buttonStart.performClick();
        assertTrue(Host.runUntil(35000, () -> toastIs("Erase flash failed with error code:0")));
        assertTrue(engraver.framesOf(0x70, 3).isEmpty());

        engraver.answerErase = true;
        // An answered erase with result 5 shows that code in the toast. The extra 500 ms shows
        // that no write frames follow and the job never starts (workState stays 0).
        engraver.eraseResult = 5;
        main.buttonStart.performClick();
        assertTrue(Host.runUntil(3000, () -> toastIs("Erase flash failed with error code:5")));
        Host.run(500);
        assertTrue(engraver.framesOf(0x70, 3).isEmpty());
        assertEquals(0, engraver.workState);
    }

    @Test
    public void pauseResumeOnOneButtonAndStopAsksFirst() throws Exception {
        connect();
        engraver.workState = 17;
        engraver.progressStep = 0;
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.CARVING));
        // The same button pauses while carving: the engraver is set to workState 1 at once, and
        // main reaches AT_PAUSE, with the button now labelled start.
        main.buttonStart.performClick();
        assertEquals(1, engraver.workState);
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.AT_PAUSE));
        assertEquals(main.getString(R.string.state_pause), text(R.id.textViewSTATE));
        assertEquals(main.getString(R.string.start), main.buttonStart.getText().toString());
        // Pressing it again resumes: workState returns to 17.
        main.buttonStart.performClick();
        assertEquals(17, engraver.workState);
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.CARVING));

        main.findViewById(R.id.buttonStop).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Stop only asks first; the engraver keeps working until the dialog's positive button is
        // pressed.
        assertEquals(17, engraver.workState);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(0, engraver.workState);
        assertTrue(Host.runUntil(2000, () -> main.state == MainActivity.STATE.IDLE));
        // A second stop while idle is refused with a toast instead of a dialog.
        main.findViewById(R.id.buttonStop).performClick();
        assertTrue(toastIs(main.getString(R.string.at_idle_already)));
    }

    @Test
    public void homingRetriesOnlyAfterAFailureAndParkingMovesAtHalfTheYRate() throws Exception {
        connect();
        main.findViewById(R.id.buttonHoming).performClick();
        Host.run(100);
        assertEquals(1, engraver.framesOf(0x60, 5).size());
        assertTrue(main.dialogHoming.isShowing());
        // After a homing that succeeded, confirming the dialog sends no second homing frame.
        main.dialogHoming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engraver.framesOf(0x60, 5).size());

        engraver.homingFails = true;
        main.findViewById(R.id.buttonHoming).performClick();
        // A failed homing sets bit 8 of blockState; only then does confirming the dialog send
        // another homing frame, so the count goes from 2 to 3.
        assertTrue(Host.runUntil(1000, () -> (main.conn.device.nejeFlag.blockState & 8) != 0));
        assertEquals(2, engraver.framesOf(0x60, 5).size());
        main.dialogHoming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, engraver.framesOf(0x60, 5).size());

        engraver.homingFails = false;
        // New settings clear the failure. The wait holds until the app has read parking x 12.5,
        // blockState is back to 0 and the homing dialog is closed.
        engraver.setSettings((byte) 5, 0.1f, 12.5f, 30, 2000);
        assertTrue(Host.runUntil(3000, () -> main.conn.device.nejeSetting.parking_pos_x == 12.5f
                && main.conn.device.nejeFlag.blockState == 0 && !main.dialogHoming.isShowing()));
        main.findViewById(R.id.buttonParking).performClick();
        Host.run(100);
        List<byte[]> locations = engraver.framesOf(0x60, 4);
        byte[] park = locations.get(locations.size() - 1);
        assertEquals(1, park[6]);
        float[] f = floats(park, 8, 5);
        assertEquals(12.5f, f[0], 0);
        assertEquals(30, f[1], 0);
        // Parking moves to (12.5, 30) at half the 2000 set as the fifth settings value: 2000 / 2 =
        // 1000 at float 4. The engraver's x shows that the move was made.
        assertEquals(1000, f[4], 0);
        assertEquals(12.5f, engraver.x, 0);
    }

    @Test
    public void settingsStartAtTheEngraversLevelsAndAReleaseSendsBoth() throws Exception {
        // Set before connect(), so the dialog's first values come from what the engraver reports:
        // 0.35 becomes progress 35, and 4 becomes tilt 4.
        engraver.setSettings((byte) 4, 0.35f, 0, 0, 3000);
        connect();
        main.findViewById(R.id.buttonSetting).performClick();
        SeekBar weak = main.dialogSetting.findViewById(R.id.seekBarWeakLevel);
        SeekBar tilt = main.dialogSetting.findViewById(R.id.seekBarTiltLevel);
        assertEquals(35, weak.getProgress());
        assertEquals(4, tilt.getProgress());
        assertTrue(((TextView) main.dialogSetting.findViewById(R.id.textViewWeakLevel)).getText().toString().endsWith("35"));
        // Tilt is changed without a release, so releasing the weak bar must send both levels:
        // sense 9 and weak 50 / 100 = 0.5.
        tilt.setProgress(9);
        release(weak, 50);
        assertEquals(9, engraver.senseLevel());
        assertEquals(0.5f, engraver.weakLevel(), 0.0001f);
        // Clearing the local copy and waiting for 9 to reappear shows the app reads the settings
        // back from the engraver after the write.
        main.conn.device.nejeSetting.senseLevel = 0;
        assertTrue(Host.runUntil(1000, () -> main.conn.device.nejeSetting.senseLevel == 9));
    }

    @Test
    public void carvingTimeAndPowerSendLayer0OnceTheEngraverHasReportedIt() throws Exception {
        engraver.setHasLayer0(false);
        connect();
        main.seekBarPWM.setProgress(0);
        // The power bar does not go below 1, and its label shows 1%.
        assertEquals(1, main.seekBarPWM.getProgress());
        assertEquals(main.getString(R.string.laser_power) + "1%", text(R.id.textViewPWM));
        release(main.seekBarCarvingTime, 30);
        assertEquals(main.getString(R.string.carving_time) + "30mS", text(R.id.textViewCarvingTime));
        // The label updates, but with no layer 0 reported by the engraver, no (0x60, 3) frame is
        // sent.
        assertTrue(engraver.framesOf(0x60, 3).isEmpty());

        engraver.setHasLayer0(true);
        assertTrue(Host.runUntil(1000, () -> main.conn.device.nejeWorkData.layers[0] != null));
        // The same release, once layer 0 exists, sends exactly one frame carrying feed 30 and the
        // power of 1 set above.
        release(main.seekBarCarvingTime, 30);
        assertEquals(1, engraver.framesOf(0x60, 3).size());
        assertEquals(30, engraver.layer0Feed(), 0);
        assertEquals(1, engraver.layer0Pwm(), 0);
    }
}
