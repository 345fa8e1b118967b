/*
 * Application subclass that keeps the application context in a static field for code that has
 * none, and offers static lists of image paths and a shared two-decimal number format.
 */
package com.jalmeno.n3.activity;

import android.app.Application;
import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;

public class MyApplication extends Application {
    private static Context context;
    public static List<String> netImageList = new ArrayList<>();
    public static List<String> favoriteImageList = new ArrayList<>();
    /**
     * Always prints two decimals, e.g. 3.14159 becomes "3.14" and 2 becomes "2.00".
     */
    public static DecimalFormat myFormat=new DecimalFormat("0.00");
    /**
     * Per the imports this is java.util.logging.Handler, not the Android one.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public Handler GetHandler()
    {
        return handler;
    }
}
