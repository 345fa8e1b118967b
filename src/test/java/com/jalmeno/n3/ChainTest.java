/*
 * Runs the picture edit chain end to end under Robolectric, from ImageCenterActivity through
 * uCrop, Edit_2_Activity, the image editor and Edit_4_Activity, back to MainActivity. setUp
 * connects main and opens the picture centre through its button, and every step afterwards is
 * driven the way the app joins it. Host.open starts the next activity from its caller, and
 * Host.giveBack returns a finished activity's result to that caller. Files passed between steps
 * are the BaseActivity fields fileEdit_1 to fileEdit_4, so tests check each step's output by
 * decoding those files. Pictures come from picture(), which uses sizes chosen so that limits like
 * the 800 by 600 area and the 550 minimum come into play.
 */
package com.jalmeno.n3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.tools.ImageUtil;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import host.Host;

/** The edit chain from the picture centre back to the main screen, each step as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class ChainTest {
    private MainActivity main;
    private ImageCenterActivity centre;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        main = Host.startConnected();
        main.findViewById(R.id.buttonLoadPicture).performClick();
        centre = Host.open(main, ImageCenterActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Host.stop(main);
    }

    /** A white picture with a black block in the middle. */
    static Bitmap picture(int width, int height) {
        // Every pixel starts white; the loop then paints the middle half in both directions black.
        // For 200 by 120, rows 30 to 89 and columns 50 to 149 become black.
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        // Each row fills columns from width / 4 up to, but not including, width * 3 / 4 within
        // that row's slice of the flat array.
        for (int y = height / 4; y < height * 3 / 4; y++) Arrays.fill(pixels, y * width + width / 4, y * width + width * 3 / 4, 0xFF000000);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private Uri pictureFile(int width, int height) {
        // Always the same cache file, so each call overwrites the last picked picture.
        File file = new File(centre.getCacheDir(), "picked.png");
        ImageUtil.SaveBitmap(picture(width, height), file.getPath());
        return Uri.fromFile(file);
    }

    private ShadowActivity.IntentForResult started() throws Exception {
        // Waits because some steps start their next activity from posted work rather than from the
        // click itself.
        assertTrue(Host.runUntil(3000, () -> shadowOf(centre).peekNextStartedActivityForResult() != null));
        // getNext consumes the started intent, unlike the peek in cropInput, so a later started()
        // waits for a fresh one.
        return shadowOf(centre).getNextStartedActivityForResult();
    }

    private Uri cropInput() {
        // Peeks without consuming, leaving the crop request in place for crop() or a later check.
        return shadowOf(centre).peekNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    /** uCrop's own crop action, then its result back to the picture centre. */
    private void crop() throws Exception {
        UCropActivity ucrop = Host.open(centre, UCropActivity.class);
        // uCrop loads its image off the main thread, so the crop action only works once the view
        // has a drawable.
        assertTrue("image loaded", Host.runUntil(5000, () ->
                ((ImageView) ucrop.findViewById(com.yalantis.ucrop.R.id.image_view_crop)).getDrawable() != null));
        // Extra time for uCrop to finish laying out the loaded image before the crop is taken.
        Host.run(200);
        shadowOf(ucrop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        assertTrue("cropped", Host.runUntil(5000, ucrop::isFinishing));
        // The crop result goes back to the picture centre, which then starts Edit_2_Activity for
        // cropToEdit2 to open.
        Host.giveBack(centre, ucrop);
    }

    private static void finishAndGiveBack(Activity caller, Activity finished) throws Exception {
        // The activity finishes from posted work, so the wait comes before its result is handed
        // back.
        assertTrue(Host.runUntil(5000, finished::isFinishing));
        Host.giveBack(caller, finished);
    }

    private Edit_2_Activity cropToEdit2(int width, int height) throws Exception {
        centre.StartCropImageIntent(pictureFile(width, height));
        crop();
        return Host.open(centre, Edit_2_Activity.class);
    }

    private static void enterSize(Activity edit2, int button, String mm) {
        edit2.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_size)).setText(mm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the size change made by the positive button has taken effect before the
        // caller reads imageSized.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraPictureGoesToCropAndACancelledCameraBackToTheCloudTab() throws Exception {
        centre.navView.setSelectedItemId(R.id.navigation_camera);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write through the app's FileProvider, not to a bare file path.
        assertEquals("com.jalmeno.n3.fileProvider", output.getAuthority());
        try (OutputStream out = centre.getContentResolver().openOutputStream(output)) {
            out.write(ImageUtil.BitmapToBytes(picture(300, 200)));
        }
        // Writing through the content URI lands in fileNameCamera, which shows that the URI and
        // the field name the same file.
        assertEquals(300, BitmapFactory.decodeFile(BaseActivity.fileNameCamera.getPath()).getWidth());
        shadowOf(centre).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The camera's own output URI becomes the crop input, and the bottom navigation falls back
        // to the cloud tab.
        assertEquals(output, started().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(R.id.navigation_cloud, centre.navView.getSelectedItemId());

        centre.navView.setSelectedItemId(R.id.navigation_camera);
        camera = started();
        shadowOf(centre).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(R.id.navigation_cloud, centre.navView.getSelectedItemId());
        // A cancelled camera returns to the cloud tab and starts nothing.
        assertNull(shadowOf(centre).peekNextStartedActivityForResult());
    }

    @Test
    public void pickedPhotoGoesToCrop() throws Exception {
        centre.navView.setSelectedItemId(R.id.navigation_photo);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri photo = pictureFile(320, 240);
        // The picked URI comes back as the result intent's data, and that same URI must be the
        // crop input.
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, cropInput());
    }

    @Test
    public void ucropCropsWithinTheEngraverSizeThenEdit2Opens() throws Exception {
        Edit_2_Activity edit2 = cropToEdit2(1200, 900);
        Bitmap cropped = BitmapFactory.decodeFile(BaseActivity.fileEdit_1.getPath());
        // 1200 by 900 is cropped down to fit within 800 by 600; the message shows the actual size
        // if it does not.
        assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), cropped.getWidth() <= 800 && cropped.getHeight() <= 600);
        assertEquals(cropped.getWidth(), edit2.imageSource.getWidth());
    }

    @Test
    public void edit2SetsTheSizeInMmAndSavesOrReopensTheCrop() throws Exception {
        Edit_2_Activity edit2 = cropToEdit2(400, 200);
        // Cancel at the size step reopens the crop on the same source.
        Uri source = BaseActivity.uriForCropLastTime;
        shadowOf(edit2).clickMenuItem(R.id.menu_cancel);
        Host.giveBack(centre, edit2);
        assertEquals(source, cropInput());
        crop();
        edit2 = Host.open(centre, Edit_2_Activity.class);

        int width = edit2.imageSource.getWidth(), height = edit2.imageSource.getHeight();
        enterSize(edit2, R.id.button_setWidth, "15");
        // 15 gives 200 pixels, which is 15 / 0.075, the same factor CarvingTest's frames use. The
        // height follows the source ratio, with integer division.
        assertEquals(200, edit2.imageSized.getWidth());
        assertEquals(200 * height / width, edit2.imageSized.getHeight());
        // An empty height is ignored, leaving the width set from 15 in place.
        enterSize(edit2, R.id.button_setHeight, "");
        assertEquals(200, edit2.imageSized.getWidth());
        shadowOf(edit2).clickMenuItem(R.id.menu_ok);
        assertTrue(Host.runUntil(5000, edit2::isFinishing));
        assertEquals(200, BitmapFactory.decodeFile(BaseActivity.fileEdit_2.getPath()).getWidth());
        // OK writes the sized picture to fileEdit_2 and returns RESULT_OK to the picture centre.
        assertEquals(Activity.RESULT_OK, shadowOf(edit2).getResultCode());
    }

    /** From a picked picture through crop, size (OK), white edge and editor to Edit_4_Activity. */
    private Edit_4_Activity toEdit4() throws Exception {
        Edit_2_Activity edit2 = cropToEdit2(400, 200);
        shadowOf(edit2).clickMenuItem(R.id.menu_ok);
        finishAndGiveBack(centre, edit2);
        // The editor is finished without changes, so what reaches Edit_4_Activity is the
        // white-edged fileEdit_2 written as fileEdit_3.
        finishAndGiveBack(centre, Host.open(centre, EditImageActivity.class));
        return Host.open(centre, Edit_4_Activity.class);
    }

    private void backOnTheMainScreen(Edit_4_Activity edit4, int effect) throws Exception {
        // Both effect previews must be drawn before one is chosen.
        assertNotNull(((ImageView) edit4.findViewById(R.id.imageEffect_1)).getDrawable());
        assertNotNull(((ImageView) edit4.findViewById(R.id.imageEffect_2)).getDrawable());
        edit4.findViewById(effect).performClick();
        finishAndGiveBack(centre, edit4);
        finishAndGiveBack(main, centre);
        Bitmap chosen = BitmapFactory.decodeFile(BaseActivity.fileEdit_4.getPath());
        assertEquals(chosen.getWidth(), main.bitmapMain.getWidth());
        // The chosen picture is centred in the 800 by 600 area on both axes.
        assertEquals((800 - chosen.getWidth()) / 2, Global.offset.x);
        assertEquals((600 - chosen.getHeight()) / 2, Global.offset.y);
        Bitmap shown = ((BitmapDrawable) main.imageViewMain.getDrawable()).getBitmap();
        assertEquals(main.imageViewMain.getWidth(), shown.getWidth());
        // Robolectric records a decoded bitmap's source in its description, which shows that the
        // shown bitmap came from fileEdit_4; it is scaled to the view's width.
        assertTrue(shadowOf(shown).getDescription().contains(BaseActivity.fileEdit_4.getName()));
        File[] favourites = BaseActivity.favoriteFolder.listFiles();
        // One favourite is saved per finished chain, matching the chosen picture.
        assertEquals(1, favourites.length);
        assertEquals(chosen.getHeight(), BitmapFactory.decodeFile(favourites[0].getPath()).getHeight());
    }

    @Test
    public void whiteEdgeEditorAndBlackAndWhiteEndCentredOnTheMainScreen() throws Exception {
        Edit_2_Activity edit2 = cropToEdit2(400, 200);
        int width = edit2.imageSource.getWidth(), height = edit2.imageSource.getHeight();
        shadowOf(edit2).clickMenuItem(R.id.menu_ok);
        finishAndGiveBack(centre, edit2);
        // The white edge: 20 % more, at least 550 a side, no more than the engraver's size.
        Bitmap edged = BitmapFactory.decodeFile(BaseActivity.fileEdit_2.getPath());
        // Each side grows by 6 / 5 with integer division, is capped at 800 or 600, and is raised
        // to at least 550. A 400-wide side gives 480, which is lifted to 550.
        assertEquals(Math.max(550, Math.min(width * 6 / 5, 800)), edged.getWidth());
        assertEquals(Math.max(550, Math.min(height * 6 / 5, 600)), edged.getHeight());
        // The corner sits in the added margin, which is white.
        assertEquals(0xFFFFFFFF, edged.getPixel(0, 0));
        EditImageActivity editor = Host.open(centre, EditImageActivity.class);
        finishAndGiveBack(centre, editor);
        assertEquals(edged.getWidth(), BitmapFactory.decodeFile(BaseActivity.fileEdit_3.getPath()).getWidth());
        backOnTheMainScreen(Host.open(centre, Edit_4_Activity.class), R.id.imageEffect_2);
    }

    @Test
    public void textPageGoesThroughTheEditorToTheMainScreenAndItsCancelBackToTheCloudTab() throws Exception {
        centre.navView.setSelectedItemId(R.id.navigation_text);
        ShadowActivity.IntentForResult editor = started();
        Bitmap page = BitmapFactory.decodeFile(editor.intent.getStringExtra(EditImageActivity.FILE_PATH));
        // The text page starts as a blank 550 by 550 picture passed to the editor as its input
        // file.
        assertEquals(550, page.getWidth());
        assertEquals(550, page.getHeight());
        shadowOf(centre).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        assertEquals(R.id.navigation_cloud, centre.navView.getSelectedItemId());
        assertNull(shadowOf(centre).peekNextStartedActivityForResult());

        // The host plays the editor's user, who writes on the page.
        centre.navView.setSelectedItemId(R.id.navigation_text);
        editor = started();
        // Writing the output file and then returning RESULT_OK stands for the user editing the
        // page.
        ImageUtil.SaveBitmap(picture(550, 550), editor.intent.getStringExtra(EditImageActivity.EXTRA_OUTPUT));
        shadowOf(centre).receiveResult(editor.intent, Activity.RESULT_OK, null);
        // A cancel at the last step reopens the editor on the blank page.
        Edit_4_Activity edit4 = Host.open(centre, Edit_4_Activity.class);
        // Back at the last step returns to the editor on the same blank input path, not on the
        // written result.
        edit4.onBackPressed();
        Host.giveBack(centre, edit4);
        String blank = editor.intent.getStringExtra(EditImageActivity.FILE_PATH);
        editor = started();
        assertEquals(blank, editor.intent.getStringExtra(EditImageActivity.FILE_PATH));
        shadowOf(centre).receiveResult(editor.intent, Activity.RESULT_OK, null);
        backOnTheMainScreen(Host.open(centre, Edit_4_Activity.class), R.id.imageEffect_1);
    }

    @Test
    public void eachCancelReopensTheStepBefore() throws Exception {
        Edit_4_Activity edit4 = toEdit4();
        edit4.onBackPressed();
        Host.giveBack(centre, edit4);
        ShadowActivity.IntentForResult editor = started();
        // Back at Edit_4_Activity reopens the editor on fileEdit_2, the sized picture.
        assertEquals(BaseActivity.fileEdit_2.getPath(), editor.intent.getStringExtra(EditImageActivity.FILE_PATH));
        shadowOf(centre).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the editor reopens Edit_2_Activity.
        assertNotNull(Host.open(centre, Edit_2_Activity.class));

        centre.StartCropImageIntent(pictureFile(300, 300));
        UCropActivity ucrop = Host.open(centre, UCropActivity.class);
        // Backing out of uCrop ends the chain at the cloud tab with nothing started.
        ucrop.onBackPressed();
        finishAndGiveBack(centre, ucrop);
        assertEquals(R.id.navigation_cloud, centre.navView.getSelectedItemId());
        assertNull(shadowOf(centre).peekNextStartedActivityForResult());
    }

    @Test
    public void edit2ArithmeticClampsToTheWorkAreaSkipsUnusableSizesAndAsksBeforeABigSave() throws Exception {
        ImageUtil.SaveBitmap(picture(1600, 400), BaseActivity.fileEdit_1.getPath());
        // Built directly on a prepared fileEdit_1, skipping crop, to test Edit_2's size arithmetic
        // alone.
        Edit_2_Activity edit2 = Robolectric.buildActivity(Edit_2_Activity.class).setup().get();
        ShadowToast.reset();
        enterSize(edit2, R.id.button_setHeight, "7.5");
        assertEquals(400, edit2.imageSized.getWidth());
        // 1600 by 400 is 4 to 1: 7.5 gives 7.5 / 0.075 = 100 rows and 400 columns, inside the
        // area, so no toast.
        assertEquals(100, edit2.imageSized.getHeight());
        assertNull(ShadowToast.getTextOfLatestToast());
        enterSize(edit2, R.id.button_setWidth, "100");
        assertEquals(800, edit2.imageSized.getWidth());
        // 100 would give 100 / 0.075, about 1333 pixels, so the width is clamped to 800 with the
        // height kept at 4 to 1 (200), and the over_max toast is shown.
        assertEquals(200, edit2.imageSized.getHeight());
        assertEquals(edit2.getString(R.string.over_max), ShadowToast.getTextOfLatestToast());
        for (String unusable : new String[]{".", "0"}) {
            // Neither "." nor "0" gives a usable size, so the previous 800 is kept.
            enterSize(edit2, R.id.button_setWidth, unusable);
            assertEquals(800, edit2.imageSized.getWidth());
        }

        Edit_2_Activity big = Robolectric.buildActivity(Edit_2_Activity.class).setup().get();
        // The 1600-wide source is saved unchanged only after a warning dialog; the activity stays
        // open until the dialog's positive button is pressed.
        shadowOf(big).clickMenuItem(R.id.menu_ok);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(big.getString(R.string.warning), shadowOf(ask).getTitle().toString());
        assertFalse(big.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(5000, big::isFinishing));
        assertEquals(1600, BitmapFactory.decodeFile(BaseActivity.fileEdit_2.getPath()).getWidth());

        // Without a first edit file the step ends at once.
        assertTrue(BaseActivity.fileEdit_1.delete());
        // With no fileEdit_1, Edit_2_Activity finishes straight after setup.
        assertTrue(Robolectric.buildActivity(Edit_2_Activity.class).setup().get().isFinishing());
    }

    @Test
    public void edit4ThresholdIsAbove128() throws Exception {
        // Six pixels in a 3 by 2 grid, with grey levels 0, 128, 129, 255, 129 and 128.
        int[] grays = {0xFF000000, 0xFF808080, 0xFF818181, 0xFFFFFFFF, 0xFF818181, 0xFF808080};
        ImageUtil.SaveBitmap(Bitmap.createBitmap(grays, 3, 2, Bitmap.Config.ARGB_8888), BaseActivity.fileEdit_3.getPath());
        Edit_4_Activity edit4 = Robolectric.buildActivity(Edit_4_Activity.class).setup().get();
        // 128 goes to black and 129 goes to white, so the cut-off lies between them.
        int[] expected = {0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000};
        // Index i maps to column i % 3 and row i / 3.
        for (int i = 0; i < 6; i++) assertEquals(expected[i], edit4.bitmapBinary.getPixel(i % 3, i / 3));
        // Edit_4_Activity also builds its second effect, bitmapShake, at setup.
        assertNotNull(edit4.bitmapShake);
    }
}
