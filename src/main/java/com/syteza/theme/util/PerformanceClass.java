package com.syteza.theme.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sizes the app's parallel work to the device: how many online previews load per batch, how many
 * preview generations run at once and how many threads share one download. A low-RAM device gets
 * the smallest figures; otherwise they follow the number of cores.
 */
public class PerformanceClass {
    private static PerformanceClass sInstance;
    private final int mCores;
    private final boolean mLowRam;

    private PerformanceClass(Context context) {
        mCores = Runtime.getRuntime().availableProcessors();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mLowRam = am.isLowRamDevice();
    }

    public static synchronized PerformanceClass getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PerformanceClass(context);
        }
        return sInstance;
    }

    public int getLoadImageMaxNum() {
        return mLowRam ? 6 : 12;
    }

    public int getGeneratePreviewThreadMaxNum() {
        return mLowRam ? 1 : Math.max(1, mCores / 2);
    }

    public int getDownloadMaxNum() {
        return mLowRam ? 1 : Math.min(Math.max(1, mCores), 4);
    }
}
