/*
 * Robolectric tests of ThemeManager, one on a device set up by stubs.Device and one with no theme
 * service. The first installs the stub, lists themes, enables an overlay and switches icons, then
 * checks the system property for the current theme and the last broadcast sent. The second clears
 * two static fields so getInstance builds a fresh manager without a service, and both queries
 * answer false.
 */
package zui.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import stubs.Device;
import stubs.ThemeService;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void switchesThemesThroughTheServiceFoundByServiceManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        ThemeManager manager = ThemeManager.getInstance(app);

        assertEquals(Arrays.asList(Device.THEMES), manager.getThemesList());
        // An empty name is refused, while a name from the list succeeds.
        assertFalse(manager.enableThemeOverlays(""));
        assertTrue(manager.enableThemeOverlays("Ocean"));
        // A null name must leave the current theme at "Classic".
        manager.changeThemeIcons(null);
        assertEquals("Classic", SystemProperties.get(Device.CURRENT_THEME));
        manager.changeThemeIcons("Ocean");

        assertEquals("Ocean", SystemProperties.get(Device.CURRENT_THEME));
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must carry the THEME_CHANGED action.
        assertEquals(ThemeService.THEME_CHANGED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void answersFalseWhenTheThemeServiceIsMissing() {
        // Both fields are cleared by reflection, so getInstance cannot return a manager left there
        // by another test; setStaticField throws if a field name does not match.
        ReflectionHelpers.setStaticField(ThemeManager.class, "sService", null);
        ReflectionHelpers.setStaticField(ThemeManager.class, "sInstance", null);
        ThemeManager manager = ThemeManager.getInstance(RuntimeEnvironment.getApplication());

        assertFalse(manager.enableThemeOverlays("Ocean"));
        assertFalse(manager.isOverlayEnabled("android", "com.syteza.theme.settings.overlay.Ocean"));
    }
}
