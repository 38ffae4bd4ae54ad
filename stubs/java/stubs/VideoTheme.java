package stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a built-in theme with a dynamic (video) lock-screen wallpaper, as the system ships
 * and installs it: its overlay apk /system/product/overlay/ZuiThemeSettingsOverlay&lt;theme&gt;.apk
 * (ThemeApkSample's wallpapers and icons, a theme_info.xml naming the videos in
 * &lt;dynamic-wallpaper portrait landscape&gt;, and the videos as assets), the theme added to
 * ro.sys.zui.theme.list, and the installed overlay package
 * com.syteza.theme.settings.overlay.&lt;theme&gt;, whose resources' assets are the apk's.
 */
public final class VideoTheme {
    public static final String PORTRAIT = "wallpaper_video_port.mp4";
    public static final String LANDSCAPE = "wallpaper_video_land.mp4";

    public static File install(Context context, String theme, float hue) throws Exception {
        File apk = new File(DeviceFiles.OVERLAY_DIR, "ZuiThemeSettingsOverlay" + theme + ".apk");
        String info = new String(ThemeApkSample.themeInfoXml(theme, "circle"), StandardCharsets.UTF_8)
                .replace("</theme-info>", "    <dynamic-wallpaper portrait=\"" + PORTRAIT
                        + "\" landscape=\"" + LANDSCAPE + "\"/>\n</theme-info>");
        write(apk, ThemeApkSample.zip("assets/wallpaper", ThemeApkSample.wallpaperPng(hue, false),
                "assets/wallpaper_lock", ThemeApkSample.wallpaperPng(hue, true),
                "assets/theme_info.xml", info.getBytes(StandardCharsets.UTF_8),
                "assets/" + PORTRAIT, video(theme + " portrait"),
                "assets/" + LANDSCAPE, video(theme + " landscape"),
                "res/raw/res.zip", ThemeApkSample.iconZip(hue)));
        SystemProperties.set(Device.THEME_LIST, SystemProperties.get(Device.THEME_LIST) + "," + theme);

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.syteza.theme.settings.overlay." + theme;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.sourceDir = apk.getPath();
        Shadows.shadowOf(context.getPackageManager()).installPackage(pkg);
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        ShadowPackageManager.resources.put(pkg.packageName,
                new Resources(assets, context.getResources().getDisplayMetrics(), null));
        return apk;
    }

    /** A file that starts as an MP4 does (its ftyp box), then names what it shows. */
    public static byte[] video(String what) {
        byte[] text = what.getBytes(StandardCharsets.UTF_8);
        byte[] mp4 = new byte[24 + text.length];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, mp4, 0, 24);
        System.arraycopy(text, 0, mp4, 24, text.length);
        return mp4;
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = File.createTempFile(".stub", ".tmp", file.getParentFile());
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
