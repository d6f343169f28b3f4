/*
 * Keeps a static reference to the running application object and records the screen width and
 * height in pixels when the application starts, so other code can fetch both through getInstance
 * and the getters.
 */
package com.daltedor.apper;

import android.util.DisplayMetrics;

import com.daltedor.apper.common.BaseApplication;

public class MainApplication extends BaseApplication {

    private static MainApplication mInstance;

    public static final String TAG = "MainApplication";

    private int deviceWidth;
    private int deviceHeight;

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until this assignment runs, so callers must not use it before
        // the application has been created.
        mInstance = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
    }

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }
    public int getDeviceHeight() {
        return deviceHeight;
    }

}
