package stubs;

import android.app.Application;
import android.os.Environment;
import android.os.SystemProperties;

import java.io.File;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import zui.themes.ThemeManager;

/**
 * Stands in for the device the app starts on, as it is after boot: the theme properties
 * (ro.sys.zui.theme.list, the built-in themes; persist.sys.zui.theme, the current one), the theme
 * feature, the system files with the built-in themes' overlay apks (DeviceFiles), and the system
 * services and providers that the app talks to (ThemeService, ThemesProvider, DeviceIdService,
 * LauncherSettingsProvider), and the keyguard's lock-screen folders under external storage. The
 * framework flags come from DeviceFlags in @Config. The app's process is new, so the theme
 * client's cached service is dropped.
 */
public final class Device {
    public static final String THEME_LIST = "ro.sys.zui.theme.list";
    public static final String CURRENT_THEME = "persist.sys.zui.theme";
    /** The built-in themes; the first is the default and current one. */
    public static final String[] THEMES = {"Classic", "Ocean", "Forest"};
    private static final float[] HUES = {0.6f, 0.5f, 0.3f};
    private static final String[] MASKS = {"circle", "roundrect", "circle"};

    public final ThemesProvider themesProvider;

    private Device(Application app) throws Exception {
        DeviceFiles.install(app);
        for (int i = 0; i < THEMES.length; i++) {
            DeviceFiles.installTheme(THEMES[i], HUES[i], MASKS[i]);
        }
        SystemProperties.set(THEME_LIST, String.join(",", THEMES));
        SystemProperties.set(CURRENT_THEME, THEMES[0]);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("com.syteza.theme", true);
        ReflectionHelpers.setStaticField(ThemeManager.class, "sService", null);
        ReflectionHelpers.setStaticField(ThemeManager.class, "sInstance", null);
        ThemeService.install(app, "Roboto-Regular");
        themesProvider = ThemesProvider.install();
        DeviceIdService.install(app);
        LauncherSettingsProvider.install(app);
        File keyguard = new File(Environment.getExternalStorageDirectory(), ".keyguard");
        new File(keyguard, "customized_lockscreen").mkdirs();
        new File(keyguard, "video").mkdirs();
    }

    public static Device install(Application app) throws Exception {
        return new Device(app);
    }
}
