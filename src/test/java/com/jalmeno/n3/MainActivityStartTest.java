/*
 * Starts MainActivity with Host and checks the title, the path from start to the search dialog,
 * and that a seek-bar release with no connection does not throw.
 */
package com.jalmeno.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        if (activity != null) Host.stop(activity);
    }

    @Test
    public void startShowsManifestVersionAndGoesOnPastThePermissionCheck() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        // Exceptions on background threads do not fail a test by themselves, so they are collected
        // here and checked after the dialog opens.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        Host.prepare().inRange = false;
        activity = Host.start();
        assertEquals("NEJE v3.1.0", activity.getTitle().toString());
        // The start thread waits for the permission callback, then for the adapter, then shows
        // the search dialog.
        assertTrue("the search dialog never opened", Host.runUntil(3000, () -> activity.dialogConnection != null
                && activity.dialogConnection.isShowing()));
        assertEquals(activity.getString(R.string.searching), Host.title(activity.dialogConnection));
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void releasingASeekBarBeforeTheConnectionExistsSendsNothing() throws Exception {
        Host.prepare();
        // With Bluetooth off, conn is never created; the test passes if calling the listener
        // directly throws nothing.
        shadowOf(Host.adapter()).setEnabled(false);
        activity = Host.start();
        Host.run(300);
        assertNull(activity.conn);
        shadowOf(activity.seekBarPWM).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBarPWM);
    }
}
