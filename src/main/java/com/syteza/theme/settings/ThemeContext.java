package com.syteza.theme.settings;

import android.content.Context;

/**
 * The application's context, set by ThemeSettingsApp when the app starts, for code that has no
 * other context at hand.
 */
public class ThemeContext {
    private static Context sContext;

    static void setInstance(Context context) {
        sContext = context;
    }

    public static Context getInstance() {
        return sContext;
    }
}
