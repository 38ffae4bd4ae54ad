/*
 * Exercises the online section of ThemeSettingActivity against a ThemeCatalogServer seeded with
 * two themes. The tests cover the consent dialog, the catalogue fetch with previews and new
 * badges, preview loading in batches while scrolling, the no-network and server-error cases, a
 * failed refresh, the request timestamp and a retried preview. setUp clears PerformanceClass's
 * cached sInstance so it is read from this test's device, for example the low-RAM flag set by
 * sevenThemesSixAtATime, and tearDown clears it again. Each test calls launch with the consent
 * value it needs. model() and onlineThemesShown then read the activity's live state.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.syteza.theme.util.PerformanceClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ActivityTasks;
import stubs.Device;
import stubs.DeviceFlags;
import stubs.Host;
import stubs.ThemeCatalogServer;
import zui.app.MessageDialog;

/** Job 5: the online themes from the launcher, against the stand-in catalogue server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceFlags.class, qualifiers = "w360dp-h760dp-xhdpi")
public class OnlineThemesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance in the constructor; setUp adds two themes and starts it, and
     * tearDown stops it.
     */
    private final ThemeCatalogServer mServer;
    private ActivityTasks mTasks;
    private ThemeSettingActivity mActivity;
    /**
     * Assigned by launch, so it is null until a test has launched.
     */
    private GridView mGrid;

    public OnlineThemesTest() throws Exception {
        mServer = new ThemeCatalogServer();
    }

    @Before
    public void setUp() throws Exception {
        Device.install(mApp);
        // a new process: the performance figures are read from this device
        ReflectionHelpers.setStaticField(PerformanceClass.class, "sInstance", null);
        mServer.addTheme("Aurora", "Aurora", "极光", "1.0", 0.75f, "circle");
        mServer.addTheme("Sunset", "Sunset", "日落", "1.1", 0.05f, null);
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared again after the server stops, so no later test starts with this test's cached
        // instance.
        ReflectionHelpers.setStaticField(PerformanceClass.class, "sInstance", null);
    }

    private void launch(boolean agreedBefore) throws Exception {
        // Consent is written with commit, which is synchronous, before Host.launch, so the new
        // activity sees it; false makes the consent dialog appear.
        mApp.getSharedPreferences("switching_status_file", Context.MODE_PRIVATE).edit()
                .putBoolean("agree_use_network", agreedBefore).commit();
        mTasks = new ActivityTasks(mApp, Host.launch(mApp));
        mActivity = mTasks.find(ThemeSettingActivity.class);
        mGrid = mActivity.findViewById(R.id.online_theme_grid);
    }

    private ThemeViewModel model() {
        // ViewModelProvider on the activity returns the activity's own ThemeViewModel, so the test
        // reads the same online list the grid shows.
        return new ViewModelProvider(mActivity).get(ThemeViewModel.class);
    }

    /**
     * Requires the grid on screen, an adapter of exactly count items, and isLoaded on the first
     * count online themes. With seven themes and count 6, the seventh may still be unloaded.
     */
    private boolean onlineThemesShown(int count) {
        return mGrid.isShown() && mGrid.getAdapter().getCount() == count && model()
                .getOnLineThemes().stream().limit(count).allMatch(ThemeViewModel.ThemeInfo::isLoaded);
    }

    private boolean agreed() {
        // The default is false, so a missing key reads as not agreed.
        return mApp.getSharedPreferences("switching_status_file", Context.MODE_PRIVATE)
                .getBoolean("agree_use_network", false);
    }

    @Test
    public void agreeingFetchesTheCatalogueAndShowsItsThemesWithPreviewsAndNewBadges()
            throws Exception {
        launch(false);
        // launch(false) leaves consent unset, so the latest dialog is the consent dialog.
        MessageDialog consent = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // android.R.id.button1 is the platform id of a dialog's positive button; clicking it
        // stores consent and starts the catalogue fetch.
        consent.findViewById(android.R.id.button1).performClick();
        mTasks.runUntil(() -> onlineThemesShown(2), 120_000);

        assertTrue(agreed());
        ThemeViewModel.ThemeInfo aurora = (ThemeViewModel.ThemeInfo) mGrid.getAdapter().getItem(0);
        assertEquals("Aurora", aurora.mTheme);
        assertTrue(aurora.isNewOnlineTheme());
        assertNotNull(aurora.getPreviewImage(false));
        // getView with a null convertView builds a fresh cell for Sunset, position 1, so the badge
        // is read without depending on the grid's laid-out children.
        View item = mGrid.getAdapter().getView(1, null, mGrid);
        assertEquals(View.VISIBLE, item.findViewById(R.id.theme_new_icon).getVisibility());

        // each theme's page shows its own version
        String[] versions = {"Version 1.0", "Version 1.1"};
        // Item i's page must show versions[i], the version given to addTheme: 1.0 for Aurora and
        // 1.1 for Sunset.
        for (int i = 0; i < versions.length; i++) {
            mGrid.performItemClick(mGrid.getChildAt(i), i, i);
            mTasks.runUntil(() -> {
                View v = mActivity.findViewById(R.id.theme_detail_pkg_version);
                return v != null && v.isShown();
            }, 30_000);
            assertEquals(versions[i], ((TextView) mActivity.findViewById(R.id.theme_detail_pkg_version))
                    .getText().toString());
            mActivity.onBackPressed();
            mTasks.runUntil(() -> mGrid.isShown(), 10_000);
        }

        // the preloaded local themes and More in one row; More lists every local theme
        GridView local = mActivity.findViewById(R.id.local_theme_grid);
        // Collapsed, the local grid has three cells, with More at position 2.
        assertEquals(3, local.getChildCount());
        assertTrue(local.getChildAt(2).findViewById(R.id.show_more).isShown());
        local.performItemClick(local.getChildAt(2), 2, 2);
        // After More, the online grid hides, the local grid holds every entry of Device.THEMES,
        // and position 2 is a plain theme cell whose show_more is hidden.
        mTasks.runUntil(() -> !mGrid.isShown() && local.getChildCount() == Device.THEMES.length
                && !local.getChildAt(2).findViewById(R.id.show_more).isShown(), 10_000);
        assertFalse(mActivity.findViewById(R.id.top_label).isShown());
    }

    @Test
    public void exitOnTheConsentDialogLeaves() throws Exception {
        launch(false);
        // button2 is the dialog's negative button; the activity finishes and consent stays false.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        mTasks.runUntil(() -> mTasks.find(ThemeSettingActivity.class) == null, 10_000);
        assertFalse(agreed());
    }

    /** Five more themes, on a low-RAM device, which loads previews 6 at a time. */
    private void sevenThemesSixAtATime() throws Exception {
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setIsLowRamDevice(true);
        for (int i = 0; i < 5; i++) {
            // With the two themes from setUp this makes seven; Dune0 to Dune4 get 0.1, 0.25, 0.4,
            // 0.55 and 0.7.
            mServer.addTheme("Dune" + i, "Dune " + i, "沙丘" + i, "1.0", 0.1f + i * 0.15f, null);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp-xhdpi")
    public void scrollingToTheBottomLoadsTheNextBatch() throws Exception {
        sevenThemesSixAtATime();
        launch(true);
        mTasks.runUntil(() -> onlineThemesShown(6), 120_000);
        // Only the first batch of six loads; the seventh theme is listed but not loaded.
        assertFalse(model().getOnLineThemes().get(6).isLoaded());

        View container = mActivity.findViewById(R.id.container);
        // Dragging the container up from y 1200 to -3000 scrolls it to the bottom, which starts
        // the next batch.
        drag(container, 1200, -3000);
        mTasks.runUntil(() -> onlineThemesShown(7), 60_000);
        // the top label stays above the lists and names the section scrolled under it
        TextView topLabel = mActivity.findViewById(R.id.top_label);
        // The second drag pushes the online section under the top label before the label is read.
        drag(container, 1200, -3000);
        assertEquals("Online themes", topLabel.getText().toString());
        // Dragging down from 100 to 4000 returns to the top, so the label names the local section
        // again.
        drag(container, 100, 4000);
        assertEquals("Local themes", topLabel.getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp-xhdpi")
    public void theBottomEdgeWithEveryThemeShownStartsNoBatch() throws Exception {
        sevenThemesSixAtATime();
        // Dune3's preview cannot be made, so the last batch ends with a theme still unloaded
        ReflectionHelpers.<Map<String, byte[]>>getField(mServer, "mFiles").remove("Dune3_lock.png");
        launch(true);
        // Five of the first six load: Dune3 is index 5 (Aurora, Sunset, Dune0, Dune1, Dune2,
        // Dune3) and its lock PNG is gone.
        mTasks.runUntil(() -> mGrid.getAdapter().getCount() == 6 && model().getOnLineThemes()
                .stream().limit(6).filter(ThemeViewModel.ThemeInfo::isLoaded).count() == 5, 120_000);
        View container = mActivity.findViewById(R.id.container);
        drag(container, 1200, -3000);
        // The next batch brings in the seventh theme, Dune4, loaded.
        mTasks.runUntil(() -> mGrid.getAdapter().getCount() == 7
                && model().getOnLineThemes().get(6).isLoaded(), 60_000);
        mTasks.runUntil(() -> true, 0);
        // A drag to the bottom again, with all seven listed but Dune3 unloaded, must not start
        // another batch.
        drag(container, 1200, -3000);

        // so a refresh of the local list still ends
        GridView local = mActivity.findViewById(R.id.local_theme_grid);
        local.performItemClick(null, 2, 2);
        shadowOf(mActivity).clickMenuItem(R.id.refresh);
        // The wait for loading_more to hide shows that the refresh finishes despite the unloaded
        // theme.
        mTasks.runUntil(() -> !mActivity.findViewById(R.id.loading_more).isShown(), 120_000);
    }

    /**
     * Sends DOWN at fromY, a MOVE every 100 px toward toY, then UP at toY, all at x 100 and the
     * same event time. For 1200 to -3000 the step is -100, so the moves run 1100, 1000 and on down
     * to -3000. The loop stops at toY + step, so toY itself gets a MOVE; the distance has to be a
     * multiple of 100 for y to reach that bound.
     */
    private static void drag(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        int step = toY > fromY ? 100 : -100;
        for (int y = fromY + step; y != toY + step; y += step) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void withoutANetworkTheNoNetworkViewShowsAndRetryRecovers() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared, so the retry can restore it.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(true);
        View noNetwork = mActivity.findViewById(R.id.no_network);
        // With no active network at launch, no_network shows in place of the online grid.
        assertTrue(noNetwork.isShown());
        assertFalse(mGrid.isShown());

        shadowOf(cm).setActiveNetworkInfo(network);
        mActivity.findViewById(R.id.retry).performClick();
        mTasks.runUntil(() -> onlineThemesShown(2), 120_000);
        assertFalse(noNetwork.isShown());
    }

    @Test
    public void aServerErrorShowsItsToast() throws Exception {
        mServer.fail(503, "catalogue under maintenance");
        launch(true);
        String error = mApp.getString(R.string.theme_remote_server_error);
        mTasks.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 60_000);
        // After the 503 the adapter holds no themes.
        assertEquals(0, mGrid.getAdapter().getCount());
    }

    @Test
    public void aRefreshThatFailsWhileOnlyLocalThemesShowIsMadeAgainOnReturn() throws Exception {
        launch(true);
        mTasks.runUntil(() -> onlineThemesShown(2), 120_000);
        // From here the server answers 503, so the refresh's fetch fails.
        mServer.fail(503, "catalogue under maintenance");
        shadowOf(mActivity).clickMenuItem(R.id.refresh);
        // More, before the refresh's fetch goes out
        GridView local = mActivity.findViewById(R.id.local_theme_grid);
        local.performItemClick(null, 2, 2);
        // The test waits for the online data's state to return to 0 before it ends the failure.
        mTasks.runUntil(() -> model().getOnLineThemeData().getState() == 0, 60_000);
        // fail(0, null) is used here to end the failure before going back.
        mServer.fail(0, null);
        // Going back from the expanded local list must fetch the catalogue again, and this time
        // both themes load.
        mActivity.onBackPressed();
        mTasks.runUntil(() -> onlineThemesShown(2), 120_000);
    }

    @Test
    @Config(instrumentedPackages = "com.syteza.theme.util")
    public void requestsStampTheCalendarDate() throws Exception {
        // noon on 14 February 2024, UTC: day 14 of the month, day 45 of the year (the
        // instrumented package reads this clock)
        SystemClock.setCurrentTimeMillis(1707912000000L);
        launch(true);
        // getRequestParams is called by reflection on the model's mHttpHelper. The loop checks the
        // mValue of the first param whose mKey is timestamp: it must begin with the date set above
        // and then a space. The test fails if no such param exists.
        for (Object param : (List<?>) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(model(), "mHttpHelper"), "getRequestParams")) {
            if ("timestamp".equals(ReflectionHelpers.getField(param, "mKey"))) {
                String value = ReflectionHelpers.getField(param, "mValue");
                assertTrue(value, value.startsWith("2024-02-14 "));
                return;
            }
        }
        throw new AssertionError("no timestamp");
    }

    @Test
    public void aPreviewWhoseDownloadFailedLoadsOnTheNextRequest() throws Exception {
        // The server's file map, keyed by file name, which the test edits to make single downloads
        // fail.
        Map<String, byte[]> files = ReflectionHelpers.getField(mServer, "mFiles");
        // The removed bytes are kept so the same file can be put back later.
        byte[] lock = files.remove("Sunset_lock.png");
        launch(true);
        // Sunset's icon zip is fetched after its lock screen failed with 404; Aurora's previews
        // are stored
        mTasks.runUntil(() -> new File(model().getDataDir(), "icon_Sunset.zip").exists()
                && model().getPreviewImageHelper().isPreviewGenerated("Aurora", new ArrayList<>()),
                120_000);
        // Sunset, at index 1, stays unloaded after its failed lock screen download.
        assertFalse(model().getOnLineThemes().get(1).isLoaded());

        files.put("Sunset_lock.png", lock);
        // A new preview request after the file is back loads Sunset, so the earlier failure was
        // not remembered as final.
        model().getOnLineThemeData().loadPreviewImages(0, 1);
        mTasks.runUntil(() -> onlineThemesShown(2), 60_000);
    }
}
