package stubs;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's framework configuration, which the app reads by number: the flags
 * 17891840 (theme widget supported) and 17891743 (online themes supported) are true on the device
 * but read false on the framework that Robolectric runs. Given in @Config(shadows = ...), it
 * answers those two as the device does and hands every other id on.
 */
@Implements(value = Resources.class, isInAndroidSdk = false)
public class DeviceFlags extends ShadowResources {
    public static final int THEME_WIDGET_SUPPORTED = 17891840;
    public static final int ONLINE_THEMES_SUPPORTED = 17891743;

    @RealObject
    private Resources mReal;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == THEME_WIDGET_SUPPORTED || id == ONLINE_THEMES_SUPPORTED) {
            return true;
        }
        return Shadow.directlyOn(mReal, Resources.class, "getBoolean",
                ClassParameter.from(int.class, id));
    }
}
