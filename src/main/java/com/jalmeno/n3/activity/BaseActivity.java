/*
 * Base for the app's activities. It holds process-wide static state that every subclass shares: a
 * device reference, a tag string, a URI, several file slots and a favorites folder. It also gives
 * subclasses show and showLong, which post a short or long toast through the shared handler, so
 * they can be called from any thread.
 */
package com.jalmeno.n3.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalmeno.device.Device;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity {
    public static Device device = null;
    public static String TAG = "TAG";

    public static Uri uriForCropLastTime = null;
    public static File fileNameCamera = null;
    public static File fileNameDownload = null;
    public static File fileEdit_1 = null;
    public static File fileEdit_2 = null;
    public static File fileEdit_3 = null;
    public static File fileEdit_4 = null;
    public static File favoriteFolder = null;



    /**
     * Created once, when the class is initialized, so it is bound to the looper of that thread;
     * every toast runs there.
     */
    public static Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Builds the toast inside the posted runnable, not on the calling thread.
     */
    public void show(final CharSequence str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_SHORT);
                toast.setText(str);
                toast.show();
            }
        });
    }
    public void showLong(final CharSequence str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), null, Toast.LENGTH_LONG);
                toast.setText(str);
                toast.show();
            }
        });
    }
}
