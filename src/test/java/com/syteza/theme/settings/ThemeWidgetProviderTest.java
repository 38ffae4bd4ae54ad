/*
 * Tests the home-screen widget that lists every theme except the applied one. The tests cover its
 * items and picture shape, taps that open a theme's preview, refreshes on theme, locale and
 * configuration changes, the list factory's behaviour when reused, the per-widget saved position,
 * and dropping its watchers when disabled. setUp nulls the static list factory and the provider's
 * static registrations, installs the device stubs, and launches the app. It then waits until the
 * themes provider has a row for each non-current theme. Launcher adds and renders widgets.
 * bindList binds ThemeWidgetListService directly to drive its factory as a host would.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.ActivityTasks;
import stubs.Device;
import stubs.DeviceFlags;
import stubs.DeviceWallpapers;
import stubs.Host;
import stubs.Launcher;
import stubs.ThemesProvider;
import stubs.WidgetLists;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, WidgetLists.class, DeviceWallpapers.class})
public class ThemeWidgetProviderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Tracks the app's activities so later steps can wait on the running app.
    private ActivityTasks mTasks;
    // The running theme list screen; tests apply themes through it.
    private Activity mActivity;
    private Launcher mLauncher;

    @Before
    public void setUp() throws Exception {
        // a new app process: no list factory nor widget registrations kept from an earlier one
        ReflectionHelpers.setStaticField(ListRemoteViewsFactory.class, "mInstance", null);
        for (String registered : new String[] {"mObserver", "mSPListener", "mConfigReceiver"}) {
            ReflectionHelpers.setStaticField(ThemeWidgetProvider.class, registered, null);
        }
        Device.install(mApp);
        // the app lists its themes and saves the previews of the non-current ones for the widget
        mTasks = new ActivityTasks(mApp, Host.launch(mApp));
        mActivity = mTasks.find(ThemeSettingActivity.class);
        // Preview saving finishes asynchronously, so this waits up to 120 seconds until there is
        // one row per theme except the current one.
        Host.runUntil(() -> rows() == Device.THEMES.length - 1, 120_000);
        mLauncher = new Launcher(mApp);
    }

    private int rows() {
        // A fresh query each time; try-with-resources closes the cursor after counting all rows.
        try (Cursor c = mApp.getContentResolver().query(ThemesProvider.THEMES_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private ListView list(int widget) {
        // Renders the widget through the launcher stub and returns its list, reflecting whatever
        // the provider last pushed.
        return mLauncher.show(widget).findViewById(R.id.list);
    }

    /** Each item of the list: its title and the shape of its picture. */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convert view makes the adapter build each row anew, so no recycled row can
            // hide stale content.
            View item = list.getAdapter().getView(i, null, list);
            Bitmap picture = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.wallpaper))
                    .getDrawable()).getBitmap();
            items.add(((TextView) item.findViewById(R.id.title)).getText()
                    + (picture.getWidth() < picture.getHeight() ? ", upright" : ", wide"));
        }
        return items;
    }

    @Test
    public void widgetShowsTheOtherThemesAndATapOpensTheThemesDetail() throws Exception {
        // Returns the new widget's id, which later calls address.
        int widget = mLauncher.add(ThemeWidgetProvider.class);
        ListView list = list(widget);
        assertTrue(WidgetLists.isZuiStyle(list));
        // Classic is applied at start, so only Ocean and Forest are listed, in that order.
        assertEquals(List.of("Ocean Theme, upright", "Forest Theme, upright"), items(list));

        // Position 1 is Forest.
        mLauncher.tap(list, 1);
        // Peeking leaves the started intent queued instead of removing it.
        Intent detail = shadowOf(mApp).peekNextStartedActivity();
        assertEquals(".ThemePreviewActivity", detail.getComponent().getShortClassName());
        assertEquals("Forest", detail.getStringExtra("theme"));
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(detail.getBooleanExtra("isOnlineTheme", true));
        assertTrue(detail.getBooleanExtra("isLaunchedFromWidget", false));
        // the running app shows that theme's page
        mTasks.runUntil(() -> mActivity.findViewById(R.id.theme_detail_pkg_version) != null
                && mActivity.findViewById(R.id.theme_detail_pkg_version).isShown(), 30_000);
        assertEquals("Forest", mActivity.getTitle().toString());
    }

    @Test
    public void themeLocaleAndConfigurationChangesRefreshTheWidget() throws Exception {
        int widget = mLauncher.add(ThemeWidgetProvider.class);
        // Renders once so the widget already holds a list before the theme changes.
        list(widget);

        // Ocean applied in the app: the widget offers the theme it replaced instead
        GridView grid = mActivity.findViewById(R.id.local_theme_grid);
        // Position 1 of the app's grid opens Ocean's detail page, whose switch button appears once
        // it is loaded.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Host.runUntil(() -> mActivity.findViewById(R.id.btn_switch_theme) != null, 30_000);
        mActivity.findViewById(R.id.btn_switch_theme).performClick();
        // After Ocean is applied, it drops out and Classic, the replaced theme, joins the list
        // after Forest.
        List<String> refreshed = List.of("Forest Theme, upright", "Classic Theme, upright");
        Host.runUntil(() -> refreshed.equals(items(list(widget))), 60_000);

        RuntimeEnvironment.setQualifiers("zh-rCN");
        mApp.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Runs the provider's handling of the broadcast on the main looper before the list is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        // The Chinese resources give titles with no space before "Theme".
        assertEquals(List.of("ForestTheme, upright", "ClassicTheme, upright"), items(list(widget)));

        // "+land" adds landscape to the current qualifiers, so the Chinese titles stay and only
        // the pictures turn wide.
        RuntimeEnvironment.setQualifiers("+land");
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ForestTheme, wide", "ClassicTheme, wide"), items(list(widget)));
    }

    /** The list service bound as a widget's host binds it, with the provider's extras. */
    private RemoteViewsService.RemoteViewsFactory bindList(int startType, String... changed) {
        // StartType 0 is a first bind and 1 a bind that reuses the list. UpdateContent names the
        // themes to reread.
        Intent intent = new Intent(mApp, ThemeWidgetListService.class)
                .putExtra("StartType", startType).putExtra("UpdateContent", changed);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                ThemeWidgetListService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        // onCreate then onDataSetChanged, the order a widget host calls them in before asking for
        // the count.
        factory.onDataSetChanged();
        return factory;
    }

    private List<String> titles(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // RemoteViews are inflated into a throwaway parent so the title text can be read.
            View item = factory.getViewAt(i).apply(mApp, new FrameLayout(mApp));
            titles.add(((TextView) item.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listRefreshesTheThemesTheIntentNamesWhileReusingTheList() {
        assertEquals(List.of("Ocean Theme", "Forest Theme"), titles(bindList(0)));
        ContentValues unsaved = new ContentValues();
        // previewSaved 0 marks Forest's previews as not saved.
        unsaved.put("previewSaved", 0);
        mApp.getContentResolver().update(ThemesProvider.THEMES_URI, unsaved, "theme=?",
                new String[] {"Forest"});
        // a refresh that keeps the list but names Forest as changed
        assertEquals(List.of("Ocean Theme"), titles(bindList(1, "Forest")));
    }

    @Test
    public void listKeepsTheAppliedThemeAsideWhileReusingTheList() {
        // a row for Classic (with Ocean's pictures), as the app writes once Classic's are saved
        ContentValues classic = new ContentValues();
        try (Cursor c = mApp.getContentResolver().query(ThemesProvider.THEMES_URI, null,
                "theme=?", new String[] {"Ocean"}, null)) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, classic);
        }
        // Without the _id, the insert gets a new key instead of clashing with Ocean's row.
        classic.remove("_id");
        classic.put("theme", "Classic");
        mApp.getContentResolver().insert(ThemesProvider.THEMES_URI, classic);
        // Classic now has a row but is the applied theme, so it is still kept out of the list.
        assertEquals(List.of("Ocean Theme", "Forest Theme"), titles(bindList(0)));
        // a configuration change, then Ocean applied: the list is reused each time
        bindList(1);
        // Applies Ocean directly through the theme property. The next reuse then sets Ocean aside
        // and brings Classic in.
        SystemProperties.set("persist.sys.zui.theme", "Ocean");
        assertEquals(List.of("Forest Theme", "Classic Theme"), titles(bindList(1)));
    }

    private String positions() {
        // Stored as "<widget id>:<position>;", as the assertions below show; null when nothing has
        // been saved.
        return mApp.getSharedPreferences("ThemeWidgetConfig", 0).getString("PositionString", null);
    }

    /** The list of the widget rests on an item, then a theme is applied in the app. */
    private void focusThenThemeChanged(int widget, int position, String themeChanged) {
        // Explicitly addressed to the provider, carrying the focused position and the widget it
        // belongs to.
        mApp.sendBroadcast(new Intent("com.syteza.theme.settings.action.LIST_FOCUS_CHANGED")
                .setComponent(new ComponentName(mApp, ThemeWidgetProvider.class))
                .putExtra("android.widget.extra.CURRENT_POSITION", position)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        shadowOf(Looper.getMainLooper()).idle();
        // commit writes synchronously; the idle that follows lets the provider react to the
        // ThemeChanged key.
        mApp.getSharedPreferences("NotifyFile", 0).edit()
                .putString("ThemeChanged", themeChanged).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appliedThemeWithOneOtherThemeAtTheSavedPositionKeepsIt() {
        int widget = mLauncher.add(ThemeWidgetProvider.class);
        // Ocean still has its row, and Forest, the one other theme, is at the saved position
        focusThenThemeChanged(widget, 1, "Ocean:1");
        assertEquals(widget + ":1;", positions());
    }

    @Test
    public void themeChangedWithoutATimeStillDrawsANewPosition() {
        int widget = mLauncher.add(ThemeWidgetProvider.class);
        // With no time part, the provider still draws a position; here it comes out as 0.
        focusThenThemeChanged(widget, 1, "Ocean");
        assertEquals(widget + ":0;", positions());
    }

    @Test
    public void disablingOnANewProviderStopsWatchingThemesSettingsAndConfiguration() {
        mLauncher.add(ThemeWidgetProvider.class);
        // the system hands each broadcast to a new provider
        new ThemeWidgetProvider().onDisabled(mApp);
        // No observer is left on the themes URI and no receiver on configuration changes.
        assertTrue(shadowOf(mApp.getContentResolver())
                .getContentObservers(ThemesProvider.THEMES_URI).isEmpty());
        assertFalse(shadowOf(mApp).hasReceiverForIntent(
                new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
        mApp.getSharedPreferences("NotifyFile", 0).edit()
                .putString("ThemeChanged", "Classic:1").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The provider no longer listens to the preference, so a theme change leaves no position
        // saved.
        assertNull(positions());
    }
}
