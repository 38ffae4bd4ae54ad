package zui.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    /** Records the calls that reach the "zuithemes" service. */
    static class RecordingService extends IThemeService.Stub {
        final List<String> calls = new ArrayList<>();
        public void changeThemeIcons(String themeName) { calls.add("icons:" + themeName); }
        public String getSystemFont() { return "font"; }
        public List<String> getThemesList() { return Arrays.asList("Blue", "Green"); }
        public boolean enableThemeOverlays(String themeName) { calls.add("overlay:" + themeName); return true; }
        public boolean isOverlayEnabled(String target, String overlay) { return true; }
        public void updateMultiThemeInfo(String key, List<String> value, int version) { }
        public void updateOnlineTheme(String themeName, boolean needRecover) { }
        public IBinder asBinder() { return this; }
    }

    @Test
    public void forwardsCallsToTheServiceFoundThroughServiceManager() {
        RecordingService service = new RecordingService();
        ShadowServiceManager.addBinderService("zuithemes", IThemeService.class, service);
        ThemeManager manager = ThemeManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals(Arrays.asList("Blue", "Green"), manager.getThemesList());
        assertTrue(manager.enableThemeOverlays("Blue"));
        manager.enableThemeOverlays("");
        manager.changeThemeIcons(null);
        manager.changeThemeIcons("Blue");
        assertEquals(Arrays.asList("overlay:Blue", "icons:Blue"), service.calls);
    }
}
