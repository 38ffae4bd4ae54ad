/*
 * Opens ThemeSecretSetting with eight taps on the version line of a local theme's page, then runs
 * its functions in one test. A generated res.zip of 15 icons is first saved to the themes
 * provider, so Show icons has that many to list. Files made in the app's files dir show what Clear
 * online themes keeps and what it removes. The debug switch writes debug_mode into
 * switching_status_file. Turning it off deletes the debug directory, and Show icons then lists 4.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.DeviceFlags;
import stubs.Host;
import stubs.ThemeApkSample;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceFlags.class)
public class ThemeSecretSettingTest {
    @Test
    public void eightTapsOnTheVersionOpenItToShowIconsClearOnlineFilesAndSwitchDebugMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // Applying a theme copies its res.zip (15 icons) to the themes provider.
        com.syteza.theme.util.ThemeUtils.saveFileToProvider(app,
                new ByteArrayInputStream(ThemeApkSample.iconZip(0.5f)), "res.zip");
        ThemeSettingActivity themes = (ThemeSettingActivity) Host.launch(app).get();
        // The local list must finish loading before one of its cells is tapped.
        Host.runUntil(() -> !themes.findViewById(R.id.loading_more).isShown(), 120_000);
        GridView local = themes.findViewById(R.id.local_theme_grid);
        // Position 1 is a built-in theme whose page has the version line.
        local.performItemClick(null, 1, 1);
        Host.runUntil(() -> themes.findViewById(R.id.theme_detail_pkg_version) != null, 60_000);
        View version = themes.findViewById(R.id.theme_detail_pkg_version);
        // Seven taps start nothing; the eighth starts ThemeSecretSetting, whose intent is taken
        // from the shadow and built by Robolectric.
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        assertNull(Shadows.shadowOf(themes).getNextStartedActivity());
        version.performClick();
        Activity secret = Robolectric.buildActivity(ThemeSecretSetting.class,
                Shadows.shadowOf(themes).getNextStartedActivity()).setup().get();
        File files = secret.getFilesDir();
        // A built-in theme's file that the clear must keep, beside an online theme's zip that it
        // must remove.
        File kept = new File(files, "Ocean_wallpaper.png");
        File online = new File(files, "Sunset.zip");
        File debug = new File(files, "debug");
        debug.mkdir();
        // createNewFile returns true only when it makes a new file, so this assert also shows none
        // of the three existed before.
        assertTrue(kept.createNewFile() && online.createNewFile() && new File(debug, "wallpaper.png").createNewFile());

        Switch debugSwitch = secret.findViewById(R.id.showPreviewData);
        debugSwitch.setChecked(true);
        assertTrue(secret.getSharedPreferences("switching_status_file", 0).getBoolean("debug_mode", false));
        secret.findViewById(R.id.btn_show_icons).performClick();
        GridView icons = secret.findViewById(R.id.icons);
        assertEquals(View.VISIBLE, icons.getVisibility());
        // 15 is the number of icons in the res.zip saved at the start.
        assertEquals(15, icons.getAdapter().getCount());

        secret.findViewById(R.id.btn_clear_online_theme).performClick();
        assertTrue(kept.exists());
        assertFalse(online.exists());
        assertEquals("Theme deleted", ShadowToast.getTextOfLatestToast());

        debugSwitch.setChecked(false);
        assertFalse(secret.getSharedPreferences("switching_status_file", 0).getBoolean("debug_mode", true));
        // Switching debug off deletes the debug directory along with the file created in it.
        assertFalse(debug.exists());
        // Idling the main looper runs posted work before Show icons is tapped again and the grid
        // is counted.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        secret.findViewById(R.id.btn_show_icons).performClick();
        assertEquals(4, icons.getAdapter().getCount());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, icons.getChildCount());
    }
}
