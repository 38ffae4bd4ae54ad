/*
 * Covers the local theme list and the detail page of ThemeSettingActivity: launching with built-in
 * themes, opening a page and swiping its previews, applying, refresh and recreation, an overlay
 * apk that is missing or damaged, and widget launches. Each test starts from launch(), which
 * installs the device, launches the host and waits for loading_more to hide. The helpers address
 * grid cells by adapter position through cell, on which name, marked and tap are built. openDetail
 * waits until the detail pager has children.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.syteza.theme.util.ThemeUtils;
import com.syteza.theme.widget.DraggableGridViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.Device;
import stubs.DeviceFiles;
import stubs.DeviceFlags;
import stubs.DeviceWallpapers;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, DeviceWallpapers.class})
public class ThemeSettingActivityTest {
    // Kept so applyMakesTheThemeCurrent can read the themes provider's res.zip.
    private Device mDevice;
    private ActivityController<? extends Activity> mController;
    private Activity mActivity;

    @Before
    public void launch() throws Exception {
        mDevice = Device.install(RuntimeEnvironment.getApplication());
        mController = Host.launch(RuntimeEnvironment.getApplication());
        mActivity = mController.get();
        Host.runUntil(() -> !mActivity.findViewById(R.id.loading_more).isShown(), 120_000);
    }

    private GridView grid() {
        return mActivity.findViewById(R.id.local_theme_grid);
    }

    private View cell(int position) {
        // Children exist only for visible positions, so the first visible position is subtracted.
        // With the grid scrolled to position 3, position 5 is child 2; an off-screen position
        // gives getChildAt null.
        return grid().getChildAt(position - grid().getFirstVisiblePosition());
    }

    private String name(int position) {
        return ((TextView) cell(position).findViewById(R.id.theme_name)).getText().toString();
    }

    private boolean marked(int position) {
        // The visible focus frame is what marks the current theme.
        return cell(position).findViewById(R.id.theme_focus_frame).getVisibility() == View.VISIBLE;
    }

    private void tap(int position) throws InterruptedException {
        grid().performItemClick(cell(position), position, position);
        Host.runUntil(() -> true, 0);
    }

    private void openDetail(int position) throws InterruptedException {
        tap(position);
        Host.runUntil(() -> {
            ViewGroup pager = mActivity.findViewById(R.id.theme_detail_show_list);
            return pager != null && pager.getChildCount() > 0;
        }, 30_000);
    }

    // Moves from 80% to 10% of the width at mid height over 100 ms of event time; one swipe is
    // expected to turn the pager by one page.
    private void swipeLeft(View v) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.8f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * 0.5f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, 0));
        Host.runUntil(() -> true, 0);
    }

    @Test
    public void launchShowsBuiltInThemesWithPreviewsAndTheCurrentOneMarked() {
        ThemeViewModel model = new ViewModelProvider((FragmentActivity) mActivity)
                .get(ThemeViewModel.class);
        assertEquals("Default", name(0));
        assertEquals("Ocean", name(1));
        // On a fresh device the first built-in theme is the current one.
        assertTrue(marked(0));
        assertFalse(marked(1));
        assertEquals(View.VISIBLE, cell(2).findViewById(R.id.show_more).getVisibility());
        // Every entry of Device.THEMES must load, not just the visible ones.
        for (String theme : Device.THEMES) {
            assertTrue(theme, model.getThemeInfo(theme).isLoaded());
        }
    }

    @Test
    public void tapOpensTheDetailPageAndBackReturnsToTheList() throws Exception {
        openDetail(1);
        assertEquals("Ocean", mActivity.getTitle().toString());
        assertEquals("Version 1.0", ((TextView) mActivity.findViewById(R.id.theme_detail_pkg_version))
                .getText().toString());
        assertTrue(mActivity.findViewById(R.id.btn_switch_theme).isShown());
        DraggableGridViewPager pager = mActivity.findViewById(R.id.theme_detail_show_list);
        // Ocean's previews fill two pager pages; the swipe moves to the second page, which shows
        // theme_detail_show_more.
        assertEquals(2, pager.getPageCount());
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentPage());
        assertTrue(mActivity.findViewById(R.id.theme_detail_show_more).isShown());

        mActivity.onBackPressed();
        Host.runUntil(() -> grid().isShown(), 10_000);
        // Going back restores the list's own title.
        assertEquals("Themes", mActivity.getTitle().toString());
    }

    @Test
    public void applyMakesTheThemeCurrent() throws Exception {
        openDetail(1);
        mActivity.findViewById(R.id.btn_switch_theme).performClick();
        Host.runUntil(() -> "Theme applied".equals(ShadowToast.getTextOfLatestToast()), 60_000);

        // Applying sets the theme property, both wallpapers and a non-empty res.zip in the themes
        // provider.
        assertEquals("Ocean", SystemProperties.get("persist.sys.zui.theme"));
        assertNotNull(DeviceWallpapers.get(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(DeviceWallpapers.get(WallpaperManager.FLAG_LOCK));
        assertTrue(mDevice.themesProvider.file("res.zip").length() > 0);

        mActivity.onBackPressed();
        Host.runUntil(() -> grid().isShown(), 10_000);
        // Back on the list, the focus frame has moved from Default to Ocean.
        assertFalse(marked(0));
        assertTrue(marked(1));
    }

    @Test
    public void refreshReloadsTheListAndRelaunchKeepsTheDetailPage() throws Exception {
        // tap(2) hits More; in the expanded list, position 2 becomes Forest.
        tap(2);
        Host.runUntil(() -> grid().getChildCount() == 3 && name(2).equals("Forest"), 10_000);
        shadowOf(mActivity).clickMenuItem(R.id.refresh);
        // Refresh shows loading_more at once, before any reload work runs.
        assertTrue(mActivity.findViewById(R.id.loading_more).isShown());
        Host.runUntil(() -> !mActivity.findViewById(R.id.loading_more).isShown(), 120_000);
        assertEquals("Forest", name(2));

        openDetail(2);
        // Switching to landscape and recreating must keep Forest's page open, not return to the
        // list.
        RuntimeEnvironment.setQualifiers("+land");
        mController.recreate();
        mActivity = mController.get();
        Host.runUntil(() -> mActivity.findViewById(R.id.theme_detail_pkg_version) != null
                && mActivity.findViewById(R.id.theme_detail_pkg_version).isShown(), 30_000);
        assertEquals("Forest", mActivity.getTitle().toString());
    }

    @Test
    public void aThemeWithoutItsOverlayIsSkippedAndTheOthersLoad() throws Exception {
        // With Ocean's overlay apk deleted, a new launch must skip Ocean, so getThemeInfo returns
        // null for it, while Forest still loads.
        new File(DeviceFiles.OVERLAY_DIR, ThemeUtils.getThemeApkName("Ocean")).delete();
        mActivity = Host.launch(RuntimeEnvironment.getApplication()).get();
        Host.runUntil(() -> !mActivity.findViewById(R.id.loading_more).isShown(), 120_000);
        ThemeViewModel model = new ViewModelProvider((FragmentActivity) mActivity)
                .get(ThemeViewModel.class);
        assertTrue(model.getThemeInfo("Forest").isLoaded());
        assertNull(model.getThemeInfo("Ocean"));
    }

    @Test
    public void applyFailsWhenTheOverlayHasLostItsWallpaper() throws Exception {
        openDetail(1);
        // Rewrites Ocean's overlay apk without its assets/wallpaper entry: the apk is copied to
        // the cache dir, and every other entry is streamed back to the original path. The page is
        // already open, so only applying meets the damaged apk.
        File apk = new File(DeviceFiles.OVERLAY_DIR, ThemeUtils.getThemeApkName("Ocean"));
        File copy = new File(mActivity.getCacheDir(), apk.getName());
        Files.copy(apk.toPath(), copy.toPath());
        try (ZipFile in = new ZipFile(copy);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                if (!entry.getName().equals("assets/wallpaper")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.getInputStream(entry).transferTo(out);
                }
            }
        }
        mActivity.findViewById(R.id.btn_switch_theme).performClick();
        String failed = mActivity.getString(R.string.theme_switch_result_fail);
        Host.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 60_000);
        // After the failure the apply button is enabled again, so another try is possible.
        assertTrue(mActivity.findViewById(R.id.btn_switch_theme).isEnabled());
    }

    private void widgetLaunch(boolean isOnlineTheme) throws InterruptedException {
        // The extras name Ocean and say whether to treat it as an online theme; the wait ends when
        // its page shows the apply button.
        Intent intent = new Intent(mActivity, ThemeSettingActivity.class)
                .putExtra("isLaunchedFromWidget", true).putExtra("theme", "Ocean")
                .putExtra("isOnlineTheme", isOnlineTheme);
        mController = Robolectric.buildActivity(ThemeSettingActivity.class, intent).setup();
        mActivity = mController.get();
        Host.runUntil(() -> mActivity.findViewById(R.id.btn_switch_theme) != null
                && mActivity.findViewById(R.id.btn_switch_theme).isShown(), 30_000);
    }

    @Test
    public void widgetLaunchesOnALocalTheme() throws Exception {
        // through the list, as for an online theme: a built-in theme offers no Delete
        widgetLaunch(true);
        // Ocean is built in, so Delete stays hidden even when it is opened as an online theme.
        Menu menu = ReflectionHelpers.getField(mActivity, "mOptionMenu");
        assertFalse(menu.findItem(R.id.delete).isVisible());

        // straight to its page: after a relaunch, back still leads to the list
        widgetLaunch(false);
        // Recreating the activity opened by the widget must still let back lead to the list titled
        // Themes.
        mController.recreate();
        mActivity = mController.get();
        Host.runUntil(() -> true, 0);
        mActivity.onBackPressed();
        Host.runUntil(() -> grid() != null && grid().isShown(), 10_000);
        assertEquals("Themes", mActivity.getTitle().toString());
    }
}
