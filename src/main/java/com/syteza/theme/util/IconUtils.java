package com.syteza.theme.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Themed (single-colour) launcher icons. The launcher reads the secure setting written here.
 */
public class IconUtils {
    public static final String THEMED_ICONS = "themed_icons_enabled";

    public static void setThemedIconEnabled(Context context, boolean enabled) {
        Settings.Secure.putInt(context.getContentResolver(), THEMED_ICONS, enabled ? 1 : 0);
    }
}
