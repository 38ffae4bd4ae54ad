/*
 * Drives ThemeSettingActivity against a ThemeCatalogServer listing two themes, through
 * downloading, installing, applying and deleting Aurora. setUp stores network consent in
 * switching_status_file before launching, so the online grid loads with no consent dialog in the
 * way, and tearDown stops the server after each test. downloadAurora is the shared first step: it
 * opens Aurora from the online grid, taps Download and returns once the install has finished. Each
 * test then works on the page that step leaves open. The last test reaches the page again through
 * the local grid after the catalogue starts failing.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Menu;
import android.widget.GridView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ActivityTasks;
import stubs.Device;
import stubs.DeviceFlags;
import stubs.DeviceWallpapers;
import stubs.Host;
import stubs.SystemPackageInstaller;
import stubs.SystemPackageInstallerSession;
import stubs.ThemeApkSample;
import stubs.ThemeCatalogServer;

/** Jobs 6 and 7: download, install and apply an online theme, and delete it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, DeviceWallpapers.class, SystemPackageInstaller.class,
        SystemPackageInstallerSession.class}, qualifiers = "w360dp-h760dp-xhdpi")
public class OnlineThemeDownloadTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Built in the constructor, and JUnit makes a new instance for each test, so every test gets
    // its own server; setUp adds the themes and starts it, and tearDown stops it.
    private final ThemeCatalogServer mServer;
    // Wraps the activities started from Host.launch; the last test replaces it when it relaunches.
    private ActivityTasks mTasks;
    private ThemeSettingActivity mActivity;

    public OnlineThemeDownloadTest() throws Exception {
        mServer = new ThemeCatalogServer();
    }

    @Before
    public void setUp() throws Exception {
        Device.install(mApp);
        // Aurora is added first, and downloadAurora taps item 0 of the online grid expecting
        // Aurora's packages to result.
        mServer.addTheme("Aurora", "Aurora", "极光", "1.0", 0.75f, "circle");
        mServer.addTheme("Sunset", "Sunset", "日落", "1.1", 0.05f, null);
        mServer.start();
        // commit writes the flag synchronously, so the activity created on the next line already
        // reads consent as given.
        mApp.getSharedPreferences("switching_status_file", Context.MODE_PRIVATE).edit()
                .putBoolean("agree_use_network", true).commit();
        mTasks = new ActivityTasks(mApp, Host.launch(mApp));
        mActivity = mTasks.find(ThemeSettingActivity.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // Asks the package manager for pkg with no flags; NameNotFoundException is read as not
    // installed, which the delete tests rely on for their assertFalse checks.
    private boolean installed(String pkg) {
        try {
            mApp.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens Aurora from the online grid and taps Download; waits for its apks' install. */
    private void downloadAurora() throws Exception {
        GridView grid = mActivity.findViewById(R.id.online_theme_grid);
        // The tap waits until both catalogue themes are in the adapter and item 0 reports
        // isLoaded, so it lands on a complete item.
        mTasks.runUntil(() -> grid.getAdapter().getCount() == 2
                && ((ThemeViewModel.ThemeInfo) grid.getAdapter().getItem(0)).isLoaded(), 120_000);
        grid.performItemClick(null, 0, 0);
        // The null check comes first because btn_download_theme only exists once Aurora's page is
        // in the view tree.
        mTasks.runUntil(() -> mActivity.findViewById(R.id.btn_download_theme) != null
                && mActivity.findViewById(R.id.btn_download_theme).isShown(), 10_000);
        mActivity.findViewById(R.id.btn_download_theme).performClick();
        // The download counts as complete when the apply button shows and ProgressDialogActivity,
        // the waiting dialog shown during the install, has gone.
        mTasks.runUntil(() -> mActivity.findViewById(R.id.btn_switch_theme).isShown()
                && mTasks.find(ProgressDialogActivity.class) == null, 120_000);
    }

    @Test
    public void downloadInstallsTheThemesApksAndApplyAppliesIt() throws Exception {
        downloadAurora();
        assertTrue(installed("com.syteza.launcher.overlay.Aurora"));
        assertTrue(installed("com.android.systemui.overlay.Aurora"));
        // The settings overlay is kept as an apk in the app's files dir, named after the theme,
        // while the launcher and systemui overlays are installed as packages.
        assertTrue(new File(mActivity.getFilesDir(), "ZuiThemeSettingsOverlayAurora.apk").exists());
        // ProgressDialogActivity's last install result names the theme as available
        assertEquals("Aurora_", Settings.System.getString(mApp.getContentResolver(),
                "local_available_theme"));

        // Applying is confirmed by the theme_switch_result_success toast, so the property and the
        // wallpaper are read only after that text appears.
        mActivity.findViewById(R.id.btn_switch_theme).performClick();
        String applied = mApp.getString(R.string.theme_switch_result_success);
        mTasks.runUntil(() -> applied.equals(ShadowToast.getTextOfLatestToast()), 60_000);
        assertEquals("Aurora", SystemProperties.get("persist.sys.zui.theme"));
        // sameAs compares pixels: the lock wallpaper must match the PNG ThemeApkSample builds from
        // 0.75f, the same value passed to addTheme for Aurora.
        assertTrue(DeviceWallpapers.get(WallpaperManager.FLAG_LOCK).sameAs(BitmapFactory.decodeByteArray(
                ThemeApkSample.wallpaperPng(0.75f, true), 0, ThemeApkSample.wallpaperPng(0.75f, true).length)));
    }

    @Test
    public void menuDeleteUninstallsTheThemeAndRemovesItsFiles() throws Exception {
        downloadAurora();
        // back to the list and into the downloaded theme again, which offers Delete
        mActivity.onBackPressed();
        GridView grid = mActivity.findViewById(R.id.online_theme_grid);
        mTasks.runUntil(grid::isShown, 10_000);
        grid.performItemClick(null, 0, 0);
        mTasks.runUntil(() -> mActivity.findViewById(R.id.btn_switch_theme).isShown(), 10_000);
        // The activity's mOptionMenu field is read by reflection, because the test needs the
        // Delete item's visibility and not just a click.
        Menu menu = ReflectionHelpers.getField(mActivity, "mOptionMenu");
        assertTrue(menu.findItem(R.id.delete).isVisible());
        shadowOf(mActivity).clickMenuItem(R.id.delete);
        String deleted = mApp.getString(R.string.theme_delete_success);
        mTasks.runUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 60_000);
        // After the delete the activity goes back to the online grid, so this wait comes before
        // the file checks.
        mTasks.runUntil(() -> mActivity.findViewById(R.id.online_theme_grid).isShown(), 10_000);
        assertFalse(installed("com.syteza.launcher.overlay.Aurora"));
        assertFalse(installed("com.android.systemui.overlay.Aurora"));
        // Both the settings and the launcher overlay apk files must be removed from the files dir,
        // not just the installed packages.
        assertFalse(new File(mActivity.getFilesDir(), "ZuiThemeSettingsOverlayAurora.apk").exists());
        assertFalse(new File(mActivity.getFilesDir(), "ZuiThemeLauncherOverlayAurora.apk").exists());
    }

    @Test
    public void aDownloadedThemeThatTheCatalogueNoLongerListsCanBeDeleted() throws Exception {
        downloadAurora();
        // From here the catalogue answers 503, so the relaunched activity lists no online themes
        // and Aurora can only be reached through the local grid.
        mServer.fail(503, "catalogue under maintenance");
        mActivity.finish();
        // The old activity must be gone before the relaunch, so that find returns the new
        // instance.
        mTasks.runUntil(() -> mTasks.find(ThemeSettingActivity.class) == null, 10_000);
        mTasks = new ActivityTasks(mApp, Host.launch(mApp));
        mActivity = mTasks.find(ThemeSettingActivity.class);
        GridView local = mActivity.findViewById(R.id.local_theme_grid);
        // Position 2 of the collapsed local grid is More; tapping it expands the list, and the
        // wait for four entries expects the downloaded Aurora among them.
        local.performItemClick(null, 2, 2);
        mTasks.runUntil(() -> local.getAdapter().getCount() == 4, 10_000);
        // Aurora's position in the expanded list is searched for rather than assumed.
        for (int i = 0; i < 4; i++) {
            if ("Aurora".equals(((ThemeViewModel.ThemeInfo) local.getAdapter().getItem(i)).mTheme)) {
                local.performItemClick(null, i, i);
            }
        }
        mTasks.runUntil(() -> mActivity.findViewById(R.id.btn_switch_theme) != null
                && mActivity.findViewById(R.id.btn_switch_theme).isShown(), 10_000);
        shadowOf(mActivity).clickMenuItem(R.id.delete);
        String deleted = mApp.getString(R.string.theme_delete_success);
        mTasks.runUntil(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 60_000);
        // Only the settings apk file is checked here, as proof that the delete ran for a theme the
        // catalogue no longer lists.
        assertFalse(new File(mActivity.getFilesDir(), "ZuiThemeSettingsOverlayAurora.apk").exists());
    }
}
