/*
 * Tests applying lock-screen themes in the theme settings activity, on a device stubbed with one
 * video theme. It opens the full list of local themes, then applies the video theme through apply.
 * It checks that the portrait and landscape videos and a still wallpaper were written under the
 * keyguard folder, that one keyguard-wallpaper broadcast names this package, and that the style
 * setting reads 3. It then goes back and applies a still theme, which changes the setting to 1.
 */
package com.lenovo.artlock.gallery.load;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.GridView;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeSettingActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.DeviceFlags;
import stubs.DeviceWallpapers;
import stubs.Host;
import stubs.VideoTheme;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, DeviceWallpapers.class})
public class LockScreenManagerTest {
    private ThemeSettingActivity mThemes;

    @Test
    public void applyingAThemeWithAVideoMakesItTheKeyguardWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        VideoTheme.install(app, "Aurora", 0.8f);
        mThemes = (ThemeSettingActivity) Host.launch(app).get();
        // The grid of local themes is only read once the loading indicator has gone.
        Host.runUntil(() -> !mThemes.findViewById(R.id.loading_more).isShown(), 120_000);
        GridView local = mThemes.findViewById(R.id.local_theme_grid);
        local.performItemClick(null, 2, 2); // "more" lists every local theme
        // The test goes on only after the list has grown to four themes, so positions 1 and 3
        // exist.
        Host.runUntil(() -> local.getAdapter().getCount() == 4, 30_000);

        apply(3); // Aurora
        File keyguard = new File(Environment.getExternalStorageDirectory(), ".keyguard");
        assertArrayEquals(VideoTheme.video("Aurora portrait"),
                Files.readAllBytes(new File(keyguard, "video/wallpaper_port.mp4").toPath()));
        assertArrayEquals(VideoTheme.video("Aurora landscape"),
                Files.readAllBytes(new File(keyguard, "video/wallpaper_land.mp4").toPath()));
        assertTrue(new File(keyguard, "customized_lockscreen/wallpaper").length() > 0);
        List<Intent> sets = keyguardWallpaperSets(app);
        assertEquals(1, sets.size());
        assertEquals(app.getPackageName(), sets.get(0).getStringExtra("call_package"));
        assertEquals(3, Settings.System.getInt(app.getContentResolver(), "wallpaper_style_value"));

        // apply needs the grid to be shown again, so the test leaves the detail screen first.
        mThemes.onBackPressed();
        Host.runUntil(() -> local.isShown(), 10_000);
        apply(1); // Ocean, no video: a still lock wallpaper
        // The recorded broadcasts add up over the whole test, so a total still at one means the
        // still theme sent no keyguard-wallpaper broadcast.
        assertEquals(1, keyguardWallpaperSets(app).size());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "wallpaper_style_value"));
    }

    // Opens the theme at the grid position, waits for its switch button, presses it, and returns
    // once the applied toast shows.
    private void apply(int position) throws Exception {
        GridView local = mThemes.findViewById(R.id.local_theme_grid);
        local.performItemClick(null, position, position);
        Host.runUntil(() -> mThemes.findViewById(R.id.btn_switch_theme) != null
                && mThemes.findViewById(R.id.btn_switch_theme).isShown(), 30_000);
        // Clearing toasts stops an earlier theme's toast from ending the wait too soon.
        ShadowToast.reset();
        mThemes.findViewById(R.id.btn_switch_theme).performClick();
        Host.runUntil(() -> "Theme applied".equals(ShadowToast.getTextOfLatestToast()), 60_000);
    }

    // Picks the keyguard-wallpaper broadcasts from every broadcast the application has sent since
    // the test began.
    private static List<Intent> keyguardWallpaperSets(Application app) {
        return Shadows.shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.lenovo.keyguard.set_keyguard_wallpaper".equals(i.getAction()))
                .collect(Collectors.toList());
    }
}
