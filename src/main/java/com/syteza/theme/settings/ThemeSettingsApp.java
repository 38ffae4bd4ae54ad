/*
 * Application class that registers itself with ThemeContext at startup and keeps a map of
 * per-theme preview status codes, which other components set and query through this instance.
 */
package com.syteza.theme.settings;

import android.app.Application;
import android.util.ArrayMap;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class ThemeSettingsApp extends Application {
    private static final String CLASS = ThemeSettingsApp.class.getSimpleName();

    /**
     * synchronizedMap makes each single put, get or clear safe across threads. Values are 1 after
     * setProgressStatus and 0 after setProgressFinishStatus.
     */
    private Map<String, Integer> mPreviewProcessStatusMap =
            Collections.synchronizedMap(new ArrayMap<String, Integer>());


    @Override
    public void onCreate() {
        super.onCreate();
        ThemeContext.setInstance(this);
        Log.d("ThemeSettings", CLASS + ":enter onCreate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("ThemeSettings", CLASS + ":enter onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("ThemeSettings", CLASS + ":enter onTerminate");
    }

    public void setProgressStatus(String theme) {
        Log.d("ThemeSettings", CLASS + ":set progressing status theme = " + theme);
        mPreviewProcessStatusMap.put(theme, 1);
    }

    public void setProgressFinishStatus(String theme) {
        Log.d("ThemeSettings", CLASS + ":set finish status theme = " + theme);
        mPreviewProcessStatusMap.put(theme, 0);
    }

    /**
     * Returns the stored code, or 2 when the theme has no entry, such as a theme never set or an
     * empty map after clearProgressStatus.
     */
    public int getProgressStatus(String theme) {
        Integer status = mPreviewProcessStatusMap.get(theme);
        Log.d("ThemeSettings", CLASS + ":get progress status status = " + status + ", theme = " + theme);
        if (status != null) {
            return status;
        } else {
            return 2;
        }
    }

    public void clearProgressStatus() {
        Log.d("ThemeSettings", CLASS + ":clear progress status list");
        mPreviewProcessStatusMap.clear();
    }
}
