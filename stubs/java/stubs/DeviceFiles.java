package stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for the device's system partition: writes, at the very paths the app reads on a
 * device, the launcher's default layouts /system/etc/launcher.db and launcher_2layer.db, the
 * gallery widget's default pictures /system/etc/gallery_widget_default_{zh,en}.png, the font
 * /system/fonts/Roboto-Regular.ttf (a copy of the font the app ships), the system icon pack
 * (zui.themes.ThemeUtils.getSystemIconPackResPath("common")), the icon mask shapes
 * (getMaskShapeFilePath("circle") and "roundrect") and the built-in themes' overlay apks in
 * /system/product/overlay. The host runs as root here, so the files go to the host's /system;
 * each is written to a temporary file and moved into place, so a reader never sees half a file.
 */
public final class DeviceFiles {
    public static final String OVERLAY_DIR = "/system/product/overlay";

    /** Writes every system file but the themes. */
    public static void install(Context context) throws IOException {
        launcherDb("/system/etc/launcher.db", false);
        launcherDb("/system/etc/launcher_2layer.db", true);
        write("/system/etc/gallery_widget_default_zh.png", galleryPicture(0.58f));
        write("/system/etc/gallery_widget_default_en.png", galleryPicture(0.08f));
        try (InputStream font = context.getAssets().open("LenovoDigital.ttf")) {
            write("/system/fonts/Roboto-Regular.ttf", font.readAllBytes());
        }
        write(zui.themes.ThemeUtils.getSystemIconPackResPath("common"), commonIconPack());
        for (String shape : new String[] {"circle", "roundrect"}) {
            write(zui.themes.ThemeUtils.getMaskShapeFilePath(shape), ThemeApkSample.maskZip(shape));
        }
    }

    /** Puts a built-in theme ZuiThemeSettingsOverlay&lt;theme&gt;.apk into the overlay folder. */
    public static File installTheme(String theme, float hue, String maskShape) throws IOException {
        File apk = new File(OVERLAY_DIR, "ZuiThemeSettingsOverlay" + theme + ".apk");
        write(apk.getPath(), ThemeApkSample.overlayApk(theme, hue, maskShape));
        return apk;
    }

    private static void launcherDb(String path, boolean twoLayer) throws IOException {
        File file = File.createTempFile("launcher", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        LauncherSettingsProvider.loadDefaultLayout(db, twoLayer);
        db.close();
        write(path, Files.readAllBytes(file.toPath()));
        SQLiteDatabase.deleteDatabase(file);
    }

    /** The system's map of each app to the name of its icon in any icon pack. */
    private static byte[] commonIconPack() {
        StringBuilder map = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String pkg : ThemeApkSample.PACKAGES) {
            map.append("    <drawable name=\"").append(pkg.replace('.', '_')).append("__icon\">")
                    .append("@drawable/ic_").append(pkg.substring(pkg.lastIndexOf('.') + 1))
                    .append("</drawable>\n");
        }
        return ThemeApkSample.zip("res/update.xml",
                map.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] galleryPicture(float hue) {
        return new Pixels(400, 280).gradient(ThemeApkSample.hsv(hue, 0.5f, 0.9f),
                ThemeApkSample.hsv(hue + 0.1f, 0.6f, 0.5f)).circle(300, 90, 45, 0xFFFFF59D)
                .hills(200, 25, 260, ThemeApkSample.hsv(hue - 0.3f, 0.6f, 0.45f)).png();
    }

    private static void write(String path, byte[] data) throws IOException {
        File dir = new File(path).getParentFile();
        dir.mkdirs();
        File tmp = File.createTempFile(".stub", ".tmp", dir);
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
