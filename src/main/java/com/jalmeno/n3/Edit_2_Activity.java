/*
 * Lets the user set the printed size of the image read from the first edit file, and saves the
 * resized image as the second edit file. imageSource keeps the decoded pixels unchanged, and every
 * resize is computed from it into imageSized, so repeated changes never add up scaling loss. The
 * width and height buttons open a dialog that takes millimetres, converts them to pixels with
 * mmPerPixel, keeps the source aspect ratio and caps the result at the device pixel size. The
 * preview is drawn once the window has focus and after each resize; OK writes imageSized on a
 * background thread and returns RESULT_OK, while cancel just finishes.
 */
package com.jalmeno.n3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.n3.activity.BaseActivity;
import com.jalmeno.tools.ImageUtil;

import java.io.FileInputStream;

public class Edit_2_Activity extends BaseActivity {

    /**
     * Millimetres covered by one pixel, used both ways: pixels times this gives mm for display,
     * and mm divided by this gives pixels, e.g. 30 mm / 0.075 = 400 pixels.
     */
    float mmPerPixel = 0.075f;
    /**
     * Decoded first edit image; never changed, so it is the base and the aspect ratio for every
     * resize.
     */
    Bitmap imageSource;
    /**
     * Current resized image that is previewed and saved; it starts at the source size.
     */
    Bitmap imageSized;
    ImageView imageView;
    /**
     * Largest size in pixels the device allows; entered sizes above it are scaled down to fit.
     */
    Size SizeInPixel;
    Context context;

    /**
     * Codes passed to StartChangeSize to pick which side the user types in.
     */
    final int changeWidth = 1;
    final int changeHeight = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_2);
        context = this;
        SizeInPixel = device.nejeInfo.sizeInPixel;
        imageView = findViewById(R.id.imageView_setSize);
        try (FileInputStream in = new FileInputStream(fileEdit_1.getAbsolutePath())) {
            imageSource = BitmapFactory.decodeStream(in);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Without a readable first edit file this step ends at once, as a cancel does.
        if (imageSource == null) {
            show("something is wrong.");
            finish();
            return;
        }

        Log.d(TAG, "编辑窗口2启动的时候取得图片源数据是：" + imageSource.getWidth() + "  " + imageSource.getHeight());
        imageSized = Bitmap.createBitmap(imageSource);

        // The hint view shows only when either side of the source is over 1000 pixels; otherwise
        // it is INVISIBLE, so it still keeps its space in the layout.
        if(imageSource.getWidth() > 1000 || imageSource.getHeight() > 1000){
            findViewById(R.id.textViewBigimageHit).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.textViewBigimageHit).setVisibility(View.INVISIBLE);
        }

    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The ImageView has no measured width and height in onCreate, so the preview is built
        // here, sized to the view. It runs again whenever focus comes back, e.g. after a dialog
        // closes.
        if(hasFocus){
            Log.d(TAG, "onWindowFocusChanged: 窗口Focus状态改变 我刷新了一次显示");
            imageView.setImageBitmap(ImageUtil.getBitmapWithDimension(imageSized, null, SizeInPixel,
                    new Size(imageView.getWidth(), imageView.getHeight()), mmPerPixel, true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_cancel:
                finish();
                break;
            // Saving is the same in both branches. Only images wider or taller than 1500 pixels
            // ask for confirmation first, and choosing cancel there leaves the activity open.
            case R.id.menu_ok:
                //在这里判断照片位图是否太大，如果太大了就提醒用户
                if(imageSized.getWidth() > 1500 || imageSized.getHeight() > 1500){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.big_image_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final ProgressDialog progressDialog = new ProgressDialog(context);
                                    progressDialog.setMessage(getString(R.string.please_wait));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    // The write runs off the UI thread while the non-cancelable
                                    // progress dialog blocks input; the result is set before
                                    // finish so the caller sees RESULT_OK.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            ImageUtil.SaveBitmap(imageSized, fileEdit_2.getAbsolutePath());
                                            setResult(RESULT_OK);
                                            progressDialog.dismiss();
                                            finish();
                                        }
                                    }).start();
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
                else {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Same save as the confirmed path: writes imageSized to the second edit file,
                    // sets RESULT_OK, then closes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            ImageUtil.SaveBitmap(imageSized, fileEdit_2.getAbsolutePath());
                            setResult(RESULT_OK);
                            progressDialog.dismiss();
                            finish();
                        }
                    }).start();
                }

                break;
        }
        return true;
    }


    /**
     * Click handler for the two size buttons; any other view is ignored.
     */
    public void onButtonClick(View view){
        switch (view.getId()){
            case R.id.button_setWidth:
                StartChangeSize(changeWidth);
                break;
            case R.id.button_setHeight:
                StartChangeSize(changeHeight);
                break;

            default:
                break;
        }
    }

    /**
     * Builds and shows the size dialog for one side. The text lists the maximum, the source size
     * and the current size of that side in mm, each a pixel count times mmPerPixel, e.g. 400
     * pixels is 30 mm. Nothing changes until the OK handler runs.
     */
    void StartChangeSize(final int changWhat){
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_set_size, null);
        TextView textView_info = layout.findViewById(R.id.textView_info);
        TextView textView_info2 = layout.findViewById(R.id.textView_info2);
        final EditText editTextSize = layout.findViewById(R.id.editText_size);

        if(changWhat == changeWidth){
            String str = getString(R.string.max_width) + SizeInPixel.getWidth() * mmPerPixel + "mm\n";
            str += getString(R.string.good_width) + imageSource.getWidth() * mmPerPixel + "mm\n";
            str += getString(R.string.now_width) + imageSized.getWidth() * mmPerPixel + "mm\n";
            textView_info.setText(str);
            textView_info2.setText(R.string.enter_width);
        }
        if(changWhat == changeHeight){
            String str = getString(R.string.max_height) + SizeInPixel.getHeight() * mmPerPixel + "mm\n";
            str += getString(R.string.good_height) + imageSource.getHeight() * mmPerPixel + "mm\n";
            str += getString(R.string.now_height) + imageSized.getHeight() * mmPerPixel + "mm\n";
            textView_info.setText(str);
            textView_info2.setText(R.string.enter_height);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        builder.setCancelable(true);
        builder.create();
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field, or one that is no number such as ".", closes the dialog and leaves
                // the size unchanged.
                float entered;
                try {
                    entered = Float.parseFloat(editTextSize.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                float imageWidth = 0;
                float imageHeight = 0;

                // The typed side is converted to pixels and the other side follows the source
                // ratio, e.g. 30 mm wide on an 800x600 source gives 400 by 300 pixels.
                if(changWhat == changeWidth) {
                    imageWidth = entered / mmPerPixel;
                    imageHeight = (float)imageSource.getHeight() / (float)imageSource.getWidth() * imageWidth;

                }
                if(changWhat == changeHeight) {

                    imageHeight = entered / mmPerPixel;
                    imageWidth = (float) imageSource.getWidth() / (float) imageSource.getHeight() * imageHeight;
                }

                // If either side is over the device limit, both are scaled by the factor of the
                // side that overshoots most, so the ratio holds and that side lands on the limit.
                // With a 500x250 limit, 400x300 gives ratios 0.8 and 1.2, so the scale is 250/300
                // and the result is about 333x250.
                if(imageWidth > SizeInPixel.getWidth() || imageHeight > SizeInPixel.getHeight()){
                    show(getString(R.string.over_max));
                    float scale;
                    if((imageWidth / SizeInPixel.getWidth()) > (imageHeight / SizeInPixel.getHeight()))
                        scale = SizeInPixel.getWidth() / imageWidth;
                    else
                        scale = SizeInPixel.getHeight() / imageHeight;

                    imageWidth *= scale;
                    imageHeight *= scale;
                }

                // A size under one pixel on either side, such as 0 mm, leaves the size unchanged too.
                if (imageWidth < 1 || imageHeight < 1)
                    return;

                // Scales from the untouched source each time, so imageSized is rebuilt rather than
                // shrunk again; filtering is on for smoother resampling.
                Matrix matrix = new Matrix();
                matrix.setScale(imageWidth / imageSource.getWidth(), imageHeight / imageSource.getHeight());

                imageSized = Bitmap.createBitmap(imageSource, 0, 0, imageSource.getWidth(), imageSource.getHeight(),
                        matrix, true);

                // Refreshes the preview at once, since the view already has its size by now.
                imageView.setImageBitmap(ImageUtil.getBitmapWithDimension(imageSized, null, SizeInPixel,
                        new Size(imageView.getWidth(), imageView.getHeight()), mmPerPixel, true));


            }
        });
        // Cancel just closes the dialog with the size unchanged.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();

    }
}
