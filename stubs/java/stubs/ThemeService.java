package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

import zui.themes.IThemeService;

/**
 * Stands in for the system theme service "zuithemes" (zui.themes.IThemeService) that ThemeManager
 * finds through ServiceManager. Its themes are the device's built-in ones (ro.sys.zui.theme.list)
 * plus the online themes registered through updateOnlineTheme. enableThemeOverlays turns on the
 * theme's overlays and turns the other themes' off; changeThemeIcons makes the theme current
 * (persist.sys.zui.theme) and then tells the apps with com.syteza.intent.action.THEME_CHANGED and
 * its ThemeSwitchStatus.
 */
public class ThemeService extends IThemeService.Stub {
    public static final String NAME = "zuithemes";
    public static final String THEME_CHANGED = "com.syteza.intent.action.THEME_CHANGED";
    private static final String SETTINGS_PKG = "com.syteza.theme.settings";

    private final Context mContext;
    private final String mSystemFont;
    private final List<String> mOnlineThemes = new ArrayList<>();
    private final Map<String, Boolean> mOverlays = new HashMap<>();
    private final Map<String, List<String>> mMultiThemeInfo = new HashMap<>();
    private final Map<String, Integer> mMultiThemeVersions = new HashMap<>();

    ThemeService(Context context, String systemFont) {
        mContext = context;
        mSystemFont = systemFont;
        String current = SystemProperties.get(Device.CURRENT_THEME);
        if (!current.isEmpty()) {
            mOverlays.put(overlayOf(current), true);
        }
    }

    /** Registers the service under its name, as system_server does at boot. */
    static ThemeService install(Context context, String systemFont) {
        ThemeService service = new ThemeService(context, systemFont);
        ShadowServiceManager.addBinderService(NAME, IThemeService.class, service);
        return service;
    }

    private static String overlayOf(String theme) {
        return SETTINGS_PKG + ".overlay." + theme;
    }

    @Override
    public synchronized List<String> getThemesList() {
        List<String> themes = zui.themes.ThemeUtils.convertThemesStringToList(
                SystemProperties.get(Device.THEME_LIST));
        for (String theme : mOnlineThemes) {
            if (!themes.contains(theme)) {
                themes.add(theme);
            }
        }
        return themes;
    }

    @Override
    public synchronized boolean enableThemeOverlays(String themeName) {
        if (!getThemesList().contains(themeName)) {
            return false;
        }
        for (String theme : getThemesList()) {
            mOverlays.put(overlayOf(theme), theme.equals(themeName));
        }
        return true;
    }

    @Override
    public synchronized boolean isOverlayEnabled(String targetPackageName, String packageName) {
        return SETTINGS_PKG.equals(targetPackageName) && mOverlays.getOrDefault(packageName, false);
    }

    @Override
    public void changeThemeIcons(String themeName) {
        boolean switched = isOverlayEnabled(SETTINGS_PKG, overlayOf(themeName));
        if (switched) {
            SystemProperties.set(Device.CURRENT_THEME, themeName);
        }
        Intent intent = new Intent(THEME_CHANGED);
        intent.putExtra("ThemeSwitchStatus", switched);
        mContext.sendBroadcast(intent);
    }

    @Override
    public String getSystemFont() {
        return mSystemFont;
    }

    @Override
    public synchronized void updateMultiThemeInfo(String key, List<String> value, int version) {
        mMultiThemeInfo.put(key, new ArrayList<>(value));
        mMultiThemeVersions.put(key, version);
    }

    @Override
    public synchronized void updateOnlineTheme(String themeName, boolean add) {
        mOnlineThemes.remove(themeName);
        if (add) {
            mOnlineThemes.add(themeName);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
