/*
 * Drives the theme-switch activity the way another app would: by component name, with a target
 * theme and a silent flag. The test then waits for the integer answer that comes back as a
 * broadcast. setUp installs the device stubs and registers a receiver that appends each answer to
 * mResults. Each test starts the switch, polls until an answer lands, and then checks the theme
 * property, the wallpaper and whether the activity is finishing.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.SystemProperties;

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

import stubs.Device;
import stubs.DeviceFlags;
import stubs.DeviceWallpapers;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, DeviceWallpapers.class})
public class ThemeSwitchActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Answers in arrival order, so a second broadcast would make the single-element assertions
    // fail.
    private final List<Integer> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.install(mApp);
        // the other app listens for the answer
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra is recorded as -1, which matches neither expected
                // answer.
                mResults.add(intent.getIntExtra("switch_theme_result", -1));
            }
        }, new IntentFilter("com.syteza.theme.settings.ACTION_SWITCH_RESULT"),
                Context.RECEIVER_EXPORTED);
    }

    /** Another app starts the switch by the activity's name. */
    private Activity startSwitch(String theme, boolean silent) throws Exception {
        Intent intent = new Intent().setClassName("com.syteza.theme.settings",
                "com.syteza.theme.settings.ThemeSwitchActivity")
                .putExtra("switch_theme_target_theme", theme)
                .putExtra("switch_theme_keep_silent", silent);
        // Resolving through the package manager reads the manifest entry rather than the class.
        // The exported check then proves an outside app may start it.
        ActivityInfo info = mApp.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        // setup() takes the activity through create, start and resume, so the switch has begun by
        // the time it returns.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                intent).setup().get();
    }

    @Test
    public void switchAppliesTheThemeAndAnswers1() throws Exception {
        Activity activity = startSwitch("Forest", false);
        // The switch completes asynchronously; this polls for up to 60 seconds until the receiver
        // has recorded an answer.
        Host.runUntil(() -> !mResults.isEmpty(), 60_000);
        assertEquals(List.of(1), mResults);
        assertEquals("Forest", SystemProperties.get(Device.CURRENT_THEME));
        assertNotNull(DeviceWallpapers.get(WallpaperManager.FLAG_SYSTEM));
        assertTrue(activity.isFinishing());
        // not silent: the waiting dialog was hidden after it was shown (latest start first)
        assertEquals(2, shadowOf(mApp).getNextStartedActivity().getIntExtra("progress_activity_state", 0));
        assertEquals(1, shadowOf(mApp).getNextStartedActivity().getIntExtra("progress_activity_state", 0));
    }

    @Test
    public void aThemeTheServiceDoesNotListAnswers0() throws Exception {
        // "Nowhere" is not a theme the device lists, and silent mode means no waiting dialog is
        // started.
        Activity activity = startSwitch("Nowhere", true);
        Host.runUntil(() -> !mResults.isEmpty(), 10_000);
        assertEquals(List.of(0), mResults);
        // The current theme property keeps its starting value when the switch fails.
        assertEquals("Classic", SystemProperties.get(Device.CURRENT_THEME));
        // The activity finishes on failure as well as on success.
        assertTrue(activity.isFinishing());
    }
}
