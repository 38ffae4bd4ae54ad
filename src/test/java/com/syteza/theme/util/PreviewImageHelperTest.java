/*
 * Tests PreviewImageHelper as the theme view model sets it up: the model gets the files dir as its
 * data dir and hands out the helper. getPreviewImages generates eight images from a local theme
 * package or from downloaded online theme files. saveGeneratedPreviewImages writes them under
 * fixed names, and after that, list and detail images are read back from disk. cleanup removes the
 * temporary sources and cleanPreview removes the saved images. The home layout comes from the
 * launcher provider, or from a system default file when no provider exists. Images are checked by
 * scanning for the wallpaper's and the first icon's colours; keep copies chosen outputs to
 * target/previews.
 */
package com.syteza.theme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.syteza.theme.settings.ThemeViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.DeviceFiles;
import stubs.DeviceFlags;
import stubs.LauncherSettingsProvider;
import stubs.ThemeApkSample;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceFlags.class)
public class PreviewImageHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * All sources, saved previews and the fallback layout live in this directory.
     */
    private final File mDataDir = mApp.getFilesDir();
    private PreviewImageHelper mHelper;

    @Before
    public void setUp() throws Exception {
        DeviceFiles.install(mApp);
    }

    /** What ThemeSettingActivity does: a view model whose data dir is the files dir. */
    private void startModel() {
        ThemeViewModel model = new ThemeViewModel(mApp);
        model.setDataDir(mDataDir);
        // Taken after setDataDir so the helper works in the files dir.
        mHelper = model.getPreviewImageHelper();
    }

    @Test
    public void localThemeApkGivesListDetailAndWidgetImages() throws Exception {
        LauncherSettingsProvider.install(mApp);
        startModel();
        // the home layout was copied from the launcher's provider
        assertTrue(mApp.getDatabasePath("launcher.db").exists());
        // 0.6 is the hue the sample theme uses for its icons and wallpaper; "circle" names its
        // icon mask.
        DeviceFiles.installTheme("Aurora", 0.6f, "circle");
        List<Bitmap> images = new ArrayList<>();
        // false with eight images means they were freshly generated; after saving, true with two
        // images means they were read from disk.
        assertFalse(mHelper.getPreviewImages("Aurora", images, false));
        assertEquals(8, images.size());
        mHelper.saveGeneratedPreviewImages("Aurora", images);
        // For a local theme, cleanup deletes the extracted resource and mask zips.
        mHelper.cleanup("Aurora", false);
        assertFalse(new File(mDataDir, "res_Aurora.zip").exists());
        assertFalse(new File(mDataDir, "mask_circle.zip").exists());

        images.clear();
        assertTrue(mHelper.getPreviewImages("Aurora", images, false));
        assertEquals(2, images.size());
        List<Bitmap> details = new ArrayList<>();
        List<String> names = new ArrayList<>();
        assertTrue(mHelper.getDetailImages("Aurora", details, names));
        // Detail names list the two portrait pictures first, then the two landscape ones.
        assertEquals(Arrays.asList("preview01_Aurora.png", "preview02_Aurora.png",
                "preview01_land_Aurora.png", "preview02_land_Aurora.png"), names);
        // the list image shows the lock wallpaper, the home detail image the home wallpaper
        assertShows(images.get(0), ThemeApkSample.wallpaperPng(0.6f, true), 400, 0.6f);
        assertShows(details.get(1), ThemeApkSample.wallpaperPng(0.6f, false), 1540, 0.6f);
        keep("preview_Aurora.png", "preview02_Aurora.png", "preview01_land_Aurora.png",
                "Aurora_widget_port.png", "Aurora_widget_land.png");
    }

    @Test
    public void onlineThemeSourcesGiveTheImagesAndAreRemovedAfterwards() throws Exception {
        LauncherSettingsProvider.install(mApp);
        startModel();
        // An online theme's sources are named <kind>_<theme>.<ext> in the data dir; this one uses
        // hue 0.05 and a "roundrect" mask.
        Files.write(new File(mDataDir, "wallpaper_T7.png").toPath(), ThemeApkSample.wallpaperPng(0.05f, false));
        Files.write(new File(mDataDir, "lockscreen_T7.png").toPath(), ThemeApkSample.wallpaperPng(0.05f, true));
        Files.write(new File(mDataDir, "icon_T7.zip").toPath(), ThemeApkSample.iconZip(0.05f));
        Files.write(new File(mDataDir, "mask_T7.zip").toPath(), ThemeApkSample.maskZip("roundrect"));
        List<Bitmap> images = new ArrayList<>();
        assertFalse(mHelper.getPreviewImages("T7", images, true));
        assertEquals(8, images.size());
        // The fourth generated image shows the home wallpaper.
        assertShows(images.get(3), ThemeApkSample.wallpaperPng(0.05f, false), 1540, 0.05f);
        mHelper.saveGeneratedPreviewImages("T7", images);
        // With the online flag, cleanup deletes all four downloaded sources.
        mHelper.cleanup("T7", true);
        for (String f : new String[] {"wallpaper_T7.png", "lockscreen_T7.png", "icon_T7.zip", "mask_T7.zip"}) {
            assertFalse(f, new File(mDataDir, f).exists());
        }
        keep("preview_T7.png", "preview01_T7.png", "preview02_T7.png", "T7_widget_port.png");

        mHelper.cleanPreview("T7");
        assertFalse(new File(mDataDir, "preview02_T7.png").exists());
        // Once the previews are cleaned, detail lookup reports false.
        assertFalse(mHelper.getDetailImages("T7", new ArrayList<>(), new ArrayList<>()));
    }

    @Test
    public void withoutTheLauncherProviderTheDevicesDefaultLayoutIsUsed() throws IOException {
        startModel();
        // Without the provider, nothing is created in the database path; the system layout is
        // copied byte for byte into the data dir.
        assertFalse(mApp.getDatabasePath("launcher.db").exists());
        assertTrue(Arrays.equals(Files.readAllBytes(new File("/system/etc/launcher.db").toPath()),
                Files.readAllBytes(new File(mDataDir, "launcher.db").toPath())));
    }

    @Test
    public void defaultPreviewsFillOneColumnOfTheList() {
        startModel();
        List<Bitmap> defaults = mHelper.getDefaultPreviewImages();
        int shortSide = Math.min(mApp.getResources().getDisplayMetrics().widthPixels,
                mApp.getResources().getDisplayMetrics().heightPixels);
        // 92% of the short side over 3 columns, as high as wide
        assertEquals((int) (shortSide * 0.92f / 3), defaults.get(0).getWidth());
        assertEquals((int) (shortSide * 0.92f / 3), defaults.get(0).getHeight());
        // One list name for portrait and one for landscape, derived from the theme name alone.
        assertEquals(Arrays.asList("preview_T7.png", "preview_land_T7.png"),
                mHelper.getPreviewImageNameList("T7"));
    }

    @Test
    public void homeLayoutsWithoutDockOrWithoutAppsStillGivePreviews() throws Exception {
        startModel();
        DeviceFiles.installTheme("Aurora", 0.6f, "circle");
        // the default first screen without its dock, then with only its widgets and dock
        for (String drop : new String[] {"container = -101", "container = -100 AND itemType IN (0, 2)"}) {
            File db = new File(mDataDir, "launcher.db");
            // Deleting first makes each pass start from a fresh layout rather than one already
            // trimmed.
            db.delete();
            SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
            LauncherSettingsProvider.loadDefaultLayout(sql, false);
            sql.execSQL("DELETE FROM favorites WHERE " + drop);
            sql.close();
            List<Bitmap> images = new ArrayList<>();
            assertFalse(mHelper.getPreviewImages("Aurora", images, false));
            // The condition is the message, so a failure names the pass.
            assertEquals(drop, 8, images.size());
        }
    }

    @Test
    public void aLocalThemeWithoutItsLockWallpaperGivesNoImages() throws Exception {
        startModel();
        File apk = DeviceFiles.installTheme("Dusk", 0.3f, "circle");
        try {
            // Overwrites the installed package with only the home wallpaper and theme info,
            // leaving no lock wallpaper.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/wallpaper"));
                zip.write(ThemeApkSample.wallpaperPng(0.3f, false));
                zip.putNextEntry(new ZipEntry("assets/theme_info.xml"));
                zip.write(ThemeApkSample.themeInfoXml("Dusk", "circle"));
            }
            List<Bitmap> images = new ArrayList<>();
            assertFalse(mHelper.getPreviewImages("Dusk", images, false));
            // No partial result: the list stays empty.
            assertEquals(0, images.size());
        } finally {
            // Deleted even on failure, so the altered package does not remain for later tests.
            apk.delete();
        }
    }

    /** Finds the wallpaper's colour at its left edge at height y, and the first icon's colour. */
    private static void assertShows(Bitmap image, byte[] wallpaper, int y, float iconHue) {
        int color = BitmapFactory.decodeByteArray(wallpaper, 0, wallpaper.length).getPixel(20, y);
        assertTrue("wallpaper", contains(image, color));
        // Icon colour is HSV with hue × 360, saturation 0.65 and value 0.9. For example, hue 0.6
        // gives 216°.
        assertTrue("icon", contains(image, Color.HSVToColor(new float[] {iconHue * 360f, 0.65f, 0.9f})));
    }

    private static boolean contains(Bitmap image, int color) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getPixel(x, y);
                // Each RGB channel may differ by less than 6, with alpha ignored, so scaling and
                // blending still match; the scan stops at the first match.
                if (Math.abs(Color.red(p) - Color.red(color)) < 6
                        && Math.abs(Color.green(p) - Color.green(color)) < 6
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 6) {
                    return true;
                }
            }
        }
        return false;
    }

    private void keep(String... names) throws IOException {
        File dir = new File("target/previews");
        dir.mkdirs();
        for (String name : names) {
            // Copying throws if a name was never saved, so this also checks that those files
            // exist.
            Files.copy(new File(mDataDir, name).toPath(), new File(dir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
