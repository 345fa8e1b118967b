/*
 * Exercises WebUtil's network calls against a local server that Host starts in setUp and stops in
 * tearDown. The calls covered are reading a named entry from a JSON config list, collecting image
 * links from a gallery page, and downloading a file with a progress dialog. Calls that finish
 * later are awaited with Host.runUntil, whose result each test asserts to be true within the given
 * limit.
 */
package com.jalmeno.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import host.Host;
import host.WebServer;

@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        server = Host.serve();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void jsonConfigIsTheEntryForTheNameWithAllFiveKeys() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        // The starting config holds entries for this name and for another-app; a found entry fills
        // the map with five keys, and the second lookup replaces versionCode 9 with 99.
        assertTrue(WebUtil.getJsonConfig("NEJE-Android-Main-NEJE3", map));
        assertEquals("9", map.get("versionCode"));
        assertEquals("https://downloads.example/app", map.get("link"));
        assertEquals(5, map.size());
        assertTrue(WebUtil.getJsonConfig("another-app", map));
        assertEquals("99", map.get("versionCode"));
        // An unknown name returns false and leaves the map empty, even though the earlier lookup
        // had filled it.
        assertFalse(WebUtil.getJsonConfig("nobody", map));
        assertTrue(map.isEmpty());

        // This entry has For plus four keys but no link, so it is rejected, and the stale old
        // entry put in just before is cleared as well.
        server.writeConfig("[{\"For\":\"a\",\"enable\":\"yes\",\"versionCode\":\"9\",\"versionName\":\"x\",\"comment\":\"c\"}]");
        map.put("old", "value");
        assertFalse(WebUtil.getJsonConfig("a", map));
        assertTrue(map.isEmpty());

        // A body that is not JSON fails the same way, returning false and clearing the map instead
        // of throwing.
        server.writeConfig("<html>not json</html>");
        map.put("old", "value");
        assertFalse(WebUtil.getJsonConfig("a", map));
        assertTrue(map.isEmpty());
    }

    private List<String> gallery(List<String> list) throws Exception {
        // GetNetImageList finishes later, so the helper notes how many requests the server has
        // served and waits until it has served more. It then sleeps 300 ms so the links can be
        // appended before the list is returned.
        int pages = server.served.size();
        WebUtil.GetNetImageList(list);
        assertTrue(Host.runUntil(3000, () -> server.served.size() > pages));
        Thread.sleep(300);
        return list;
    }

    @Test
    public void galleryPageLinksAreAppendedInPageOrder() throws Exception {
        List<String> links = gallery(new ArrayList<>(Arrays.asList("kept")));
        // Links go after the list's existing item, as absolute server URLs in the order disc,
        // square, triangle.
        assertEquals(Arrays.asList("kept", server.url("/pictures/disc.png"), server.url("/pictures/square.png"),
                server.url("/pictures/triangle.png")), links);

        for (File f : server.pictures().listFiles()) assertTrue(f.delete());
        // With the picture folder emptied, the page lists nothing and the list keeps only its old
        // item.
        assertEquals(Arrays.asList("kept"), gallery(new ArrayList<>(Arrays.asList("kept"))));

        server.stop();
        List<String> failed = new ArrayList<>(Arrays.asList("kept"));
        WebUtil.GetNetImageList(failed);
        // With the server down, the call ends by emptying the list, dropping kept as well.
        assertTrue(Host.runUntil(3000, failed::isEmpty));
    }

    @Test
    public void downloadOverTwentyOneMegabytesEndsAtOneHundredPercent() throws Exception {
        File big = new File(server.folder, "big.bin");
        // 22,000,000 bytes of zeros, which the length check later requires to arrive in full.
        Files.write(big.toPath(), new byte[22_000_000]);
        File target = File.createTempFile("download", ".bin");
        big.deleteOnExit();
        target.deleteOnExit();
        AtomicBoolean approved = new AtomicBoolean();
        WebUtil.DownloadFile(Robolectric.buildActivity(Activity.class).setup().get(), server.url("/big.bin"),
                target.getPath(), () -> approved.set(true));
        // Taken straight after DownloadFile, so the latest dialog is the one the download showed;
        // its progress must read 100 once the callback has run.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.runUntil(20_000, approved::get));
        assertEquals(big.length(), target.length());
        assertEquals(100, dialog.getProgress());
    }
}
