package stubs;

import android.app.Application;
import android.os.SystemProperties;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import zui.themes.ThemeManager;

/**
 * Stands in for the device the app starts on, as it is after boot: the theme properties
 * (ro.sys.zui.theme.list, the built-in themes; persist.sys.zui.theme, the current one), the theme
 * feature, and the system services and providers that the app talks to (ThemeService,
 * ThemesProvider, DeviceIdService). The app's process is new, so the theme client's cached service
 * is dropped.
 */
public final class Device {
    public static final String THEME_LIST = "ro.sys.zui.theme.list";
    public static final String CURRENT_THEME = "persist.sys.zui.theme";
    /** The built-in themes; the first is the default and current one. */
    public static final String[] THEMES = {"Classic", "Ocean", "Forest"};

    public final ThemeService themeService;
    public final ThemesProvider themesProvider;
    public final DeviceIdService deviceIdService;

    private Device(Application app) {
        SystemProperties.set(THEME_LIST, String.join(",", THEMES));
        SystemProperties.set(CURRENT_THEME, THEMES[0]);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("com.syteza.theme", true);
        ReflectionHelpers.setStaticField(ThemeManager.class, "sService", null);
        ReflectionHelpers.setStaticField(ThemeManager.class, "sInstance", null);
        themeService = ThemeService.install(app, "Roboto-Regular");
        themesProvider = ThemesProvider.install();
        deviceIdService = DeviceIdService.install(app);
    }

    public static Device install(Application app) {
        return new Device(app);
    }
}
