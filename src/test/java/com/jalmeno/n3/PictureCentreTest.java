/*
 * Runs MainActivity and ImageCenterActivity against a web server started by Host.serve, alongside
 * the engraver from Host.prepare. The update check reads a JSON config entry matched by its For
 * field, and the result is a dialog, nothing, or a failure toast. The picture centre lists served
 * links and favourite files in one RecyclerView and switches between them with the bottom
 * navigation. Taps start a crop for result, and long presses open a popup menu whose items the
 * tests invoke directly. tearDown stops the activity and the server.
 */
package com.jalmeno.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.n3.activity.MyApplication;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.Engraver;
import host.Host;
import host.WebServer;

/** Update check, feedback, and the picture centre's cloud and favourites tabs, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PictureCentreTest {
    private static final String APP = "NEJE-Android-Main-NEJE3";
    private Engraver engraver;
    private WebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        engraver = Host.prepare();
        server = Host.serve();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) Host.stop(activity);
        server.stop();
    }

    /**
     * Builds a one-entry JSON array with enable and versionCode as strings; with enable set to
     * yes, 9 brings up the dialog and 8 does not.
     */
    private static String config(String enable, int versionCode) {
        return "[{\"For\":\"" + APP + "\",\"enable\":\"" + enable + "\",\"versionCode\":\"" + versionCode
                + "\",\"versionName\":\"x\",\"comment\":\"c\",\"link\":\"https://downloads.example/app\"}]";
    }

    /**
     * Returns only a dialog that is still showing with the new-version title, or null, so callers
     * can poll until it appears.
     */
    private AlertDialog newVersionDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activity.getString(R.string.new_version_ok).equals(Host.title(d))) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void newerVersionShowsTheDialogAndYesOpensItsLink() throws Exception {
        engraver.inRange = false;
        server.writeConfig(config("yes", 9));
        activity = Host.start();
        assertTrue(Host.runUntil(5000, () -> newVersionDialog() != null));
        // The positive button opens the entry's link with ACTION_VIEW.
        newVersionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/app", view.getDataString());
    }

    @Test
    public void sameVersionOrDisabledShowNoDialogAndAServerDownShowsTheFailure() throws Exception {
        engraver.inRange = false;
        for (String config : new String[]{config("yes", 8), config("no", 9)}) {
            server.writeConfig(config);
            // Clearing served makes the wait below see this start's config fetch rather than the
            // one from the previous loop pass.
            server.served.clear();
            activity = Host.start();
            assertTrue(Host.runUntil(5000, () -> server.served.contains(WebServer.CONFIG)));
            // The extra 500 ms gives a dialog or toast time to appear before their absence is
            // asserted.
            Host.run(500);
            assertNull(config, newVersionDialog());
            assertNull(ShadowToast.getTextOfLatestToast());
            // Each loop pass stops its activity, so the next start runs the check again from the
            // beginning.
            Host.stop(activity);
        }
        server.stop();
        activity = Host.start();
        // With the server down, the check ends in the check_update_fail toast.
        assertTrue(Host.runUntil(5000, () -> activity.getString(R.string.check_update_fail)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void feedbackOpensTheForum() throws Exception {
        engraver.inRange = false;
        activity = Host.start();
        shadowOf(activity).clickMenuItem(R.id.feedBack);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://forum.laser-maker.example", view.getDataString());
    }

    private ImageCenterActivity openPictureCentre() throws Exception {
        // The picture centre is opened from a connected activity, after the three served links
        // have been loaded into netImageList.
        activity = Host.startConnected();
        assertTrue(Host.runUntil(3000, () -> MyApplication.netImageList.size() == 3));
        activity.findViewById(R.id.buttonLoadPicture).performClick();
        ImageCenterActivity centre = Host.open(activity, ImageCenterActivity.class);
        // Running the looper lays out the list; findViewHolderForAdapterPosition returns null for
        // rows not yet laid out.
        Host.run(100);
        return centre;
    }

    private static View item(ImageCenterActivity centre, int position) {
        return centre.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void choose(int menuItem) {
        // The popup opened by the last long press is used, and its click listener is called with
        // the chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
    }

    /** The crop that the picture centre started, checked for the engraver's size in pixels. */
    private static Uri cropSource(ImageCenterActivity centre) throws Exception {
        // peek waits without using up the start, and get then takes it; the crop is capped at 800
        // by 600 and writes to fileEdit_1.
        assertTrue(Host.runUntil(5000, () -> shadowOf(centre).peekNextStartedActivityForResult() != null));
        Intent crop = shadowOf(centre).getNextStartedActivityForResult().intent;
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        assertEquals(800, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(600, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        assertEquals(Uri.fromFile(BaseActivity.fileEdit_1), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        return crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    @Test
    public void cloudTabListsTheServedPicturesAndATapCropsTheDownload() throws Exception {
        ImageCenterActivity centre = openPictureCentre();
        assertEquals(R.id.navigation_cloud, centre.navView.getSelectedItemId());
        assertEquals(3, centre.recyclerView.getAdapter().getItemCount());
        assertTrue("thumbnails", Host.runUntil(5000, () ->
                ((ImageView) item(centre, 2).findViewById(R.id.imageViewNetImage)).getDrawable() != null));

        String link = MyApplication.netImageList.get(0);
        item(centre, 0).performClick();
        Uri source = cropSource(centre);
        // The tapped picture is downloaded to fileNameDownload and cropped from there;
        // inJustDecodeBounds reads the served file's size without its pixels, so the widths can be
        // compared.
        assertEquals(Uri.fromFile(BaseActivity.fileNameDownload), source);
        String name = link.substring(link.lastIndexOf('/') + 1);
        BitmapFactory.Options served = new BitmapFactory.Options();
        served.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(server.pictures(), name).getPath(), served);
        assertEquals(served.outWidth, BitmapFactory.decodeFile(source.getPath()).getWidth());

        // With the server gone, tapping another row ends in the load_fail_try_again toast.
        server.stop();
        item(centre, 1).performClick();
        assertTrue(Host.runUntil(5000, () -> centre.getString(R.string.load_fail_try_again)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void cloudLongPressAddsAFavouriteAndShares() throws Exception {
        ImageCenterActivity centre = openPictureCentre();
        String link = MyApplication.netImageList.get(1);
        item(centre, 1).performLongClick();
        choose(R.id.addFavorite);
        // A favourite is saved under the link's hashCode with a .png suffix, and its path becomes
        // the list's only entry.
        File saved = new File(BaseActivity.favoriteFolder, link.hashCode() + ".png");
        assertTrue(Host.runUntil(5000, () -> saved.isFile() && MyApplication.favoriteImageList.size() == 1));
        assertEquals(saved.getPath(), MyApplication.favoriteImageList.get(0));
        centre.navView.setSelectedItemId(R.id.navigation_favorite);
        assertEquals(1, centre.recyclerView.getAdapter().getItemCount());

        centre.navView.setSelectedItemId(R.id.navigation_cloud);
        Host.run(100);
        item(centre, 1).performLongClick();
        choose(R.id.netImageShare);
        // The most recent start comes first.
        assertTrue(Host.runUntil(5000, () -> Intent.ACTION_SEND.equals(shadowOf(centre).peekNextStartedActivity().getAction())));
        Intent send = shadowOf(centre).getNextStartedActivity();
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.jalmeno.n3.fileProvider", stream.getAuthority());
        // The shared picture is first written to share.png in the cache directory and passed as a
        // content URI from the app's file provider.
        assertTrue(stream.getPath().endsWith("/share.png"));
        assertTrue(new File(centre.getCacheDir(), "share.png").length() > 0);
    }

    @Test
    public void favouritesTabListsOldestFirstCropsDeletesAndShares() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "NEJE-Favorite");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        File newer = new File(folder, "a.png"), older = new File(folder, "b.png");
        Files.copy(new File(server.pictures(), "disc.png").toPath(), newer.toPath());
        Files.copy(new File(server.pictures(), "square.png").toPath(), older.toPath());
        // b.png gets the earlier modification time, so as the older file it must come first.
        assertTrue(older.setLastModified(1_000_000_000L) && newer.setLastModified(2_000_000_000L));

        ImageCenterActivity centre = openPictureCentre();
        centre.navView.setSelectedItemId(R.id.navigation_favorite);
        Host.run(100);
        assertEquals(2, centre.recyclerView.getAdapter().getItemCount());
        item(centre, 0).performClick();
        // Row 0 crops the older file, and row 1 shares a.png.
        assertEquals(Uri.fromFile(older), cropSource(centre));

        item(centre, 1).performLongClick();
        choose(R.id.favoriteShare);
        Intent send = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/a.png"));

        item(centre, 0).performLongClick();
        choose(R.id.favoriteDelete);
        // Deleting row 0 removes b.png at once, and the list shrinks to one row.
        assertFalse(older.exists());
        assertTrue(Host.runUntil(5000, () -> centre.recyclerView.getAdapter().getItemCount() == 1));
        item(centre, 0).performLongClick();
        choose(R.id.favoriteDelete);
        assertTrue(Host.runUntil(5000, () -> MyApplication.favoriteImageList.isEmpty()));

        centre.navView.setSelectedItemId(R.id.navigation_cloud);
        centre.navView.setSelectedItemId(R.id.navigation_favorite);
        Host.run(100);
        // Switching away and back with no favourites shows this toast in place of an empty list.
        assertEquals("No pictures to display", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
