package com.jalmeno.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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
        assertTrue(WebUtil.getJsonConfig("NEJE-Android-Main-NEJE3", map));
        assertEquals("9", map.get("versionCode"));
        assertEquals("https://downloads.example/app", map.get("link"));
        assertEquals(5, map.size());
        assertTrue(WebUtil.getJsonConfig("another-app", map));
        assertEquals("99", map.get("versionCode"));
        assertFalse(WebUtil.getJsonConfig("nobody", map));
        assertTrue(map.isEmpty());

        server.writeConfig("[{\"For\":\"a\",\"enable\":\"yes\",\"versionCode\":\"9\",\"versionName\":\"x\",\"comment\":\"c\"}]");
        map.put("old", "value");
        assertFalse(WebUtil.getJsonConfig("a", map));
        assertTrue(map.isEmpty());

        server.writeConfig("<html>not json</html>");
        map.put("old", "value");
        assertFalse(WebUtil.getJsonConfig("a", map));
        assertTrue(map.isEmpty());
    }

    private List<String> gallery(List<String> list) throws Exception {
        int pages = server.served.size();
        WebUtil.GetNetImageList(list);
        assertTrue(Host.runUntil(3000, () -> server.served.size() > pages));
        Thread.sleep(300);
        return list;
    }

    @Test
    public void galleryPageLinksAreAppendedInPageOrder() throws Exception {
        List<String> links = gallery(new ArrayList<>(Arrays.asList("kept")));
        assertEquals(Arrays.asList("kept", server.url("/pictures/disc.png"), server.url("/pictures/square.png"),
                server.url("/pictures/triangle.png")), links);

        for (File f : server.pictures().listFiles()) assertTrue(f.delete());
        assertEquals(Arrays.asList("kept"), gallery(new ArrayList<>(Arrays.asList("kept"))));

        server.stop();
        List<String> failed = new ArrayList<>(Arrays.asList("kept"));
        WebUtil.GetNetImageList(failed);
        assertTrue(Host.runUntil(3000, failed::isEmpty));
    }
}
