/*
 * Gives apps a process-wide entry point to the theme service. getInstance creates one ThemeManager
 * under a class lock, and its constructor finds the service binder through a reflected call to
 * android.os.ServiceManager.getService. The resulting IThemeService is cached in the static
 * sService. Each public wrapper forwards one call to that cached service and turns a
 * RemoteException into a log line and a neutral result of null, false or nothing. It does the same
 * with the NullPointerException thrown while sService is still null.
 */
package zui.themes;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import zui.util.ReflectClass;

public class ThemeManager {

    private static final String TAG = "ThemeManager";
    private static IThemeService sService;
    private static ThemeManager sInstance;
    private static Handler mHandler = null;

    private ThemeManager(Context context) {
        Log.d(TAG, "ThemeManager constructor");
        sService = getService();

        // A missing service is reported loudly only when the device declares the theme system
        // feature. Elsewhere a null service is expected, and the wrappers simply fall back.
        if (context.getPackageManager().hasSystemFeature("com.syteza.theme") && sService == null) {
            Log.wtf(TAG, "Unable to get ThemeManagerService. The service either" +
                    " crashed, was not started, or the interface has been called to early in SystemServer init");
        }
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static ThemeManager getInstance(Context context) {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test stops a second construction when two threads pass the first test together.
        // The context given on later calls is ignored.
        if (sInstance == null) {
            synchronized (ThemeManager.class) {
                if (sInstance == null) {
                    sInstance = new ThemeManager(context);
                }
            }
        }
        return sInstance;
    }

    public static IThemeService getService() {
        Log.d(TAG,"getService:sService=" + sService);
        // The cached result wins, so the reflected lookup runs only until it succeeds once. A null
        // binder is not cached, and a later call retries.
        if(sService != null) {
            return sService;
        }
        new ReflectServiceManager();
        IBinder b = ReflectServiceManager.getService("zuithemes");
        Log.d(TAG,"getService:b=" + b);
        if(b != null) {
            sService = IThemeService.Stub.asInterface(b);
            return sService;
        }
        return null;
    }

    public String getSystemFont() {
        try {
           // Uses sService directly rather than getService(), so it stays null unless the
           // constructor or a later getService() call found the service.
           return sService.getSystemFont();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get system font", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public List<String> getThemesList() {
        try {
            return sService.getThemesList();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get themes list", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public void changeThemeIcons(String themeName) {
        Log.d(TAG,"changeThemeIcons:themeName=" + themeName);
        // A null name returns without calling the service; only the debug line above is logged.
        if(themeName == null)
            return;
        try {
            sService.changeThemeIcons(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to change theme icon", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    public boolean enableThemeOverlays(String themeName){
        try {
            // Null or empty names return false without contacting the service.
            if (TextUtils.isEmpty(themeName)) return false;
            return sService.enableThemeOverlays(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to setOverlayPackageEnabled", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return false;
    }

    public boolean isOverlayEnabled(String targetPackageName, String packageName) {
        boolean enabled = false;
        try {
            enabled = sService.isOverlayEnabled(targetPackageName, packageName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to isOverlayEnabled", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return enabled;
    }

    public void updateMultiThemeInfo(String key, List<String> value, int version) {
        try {
            sService.updateMultiThemeInfo(key, value, version);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    public void updateOnlineTheme(String packageName, boolean onlyCurrent) {
        try {
            sService.updateOnlineTheme(packageName, onlyCurrent);
        } catch (RemoteException e) {
            Log.w(TAG, "Calling updateOnlineTheme failed!", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    /**
     * Wraps android.os.ServiceManager through ReflectClass. The shared mInstance resolves the
     * class once, when ReflectServiceManager is first used.
     */
    private static class ReflectServiceManager extends ReflectClass {
        private static ReflectServiceManager mInstance = new ReflectServiceManager();

        public ReflectServiceManager() {
            super("android.os.ServiceManager");
        }

        public static IBinder getService(String name) {
            return mInstance.invokeStaticMethod(
                    "getService", new Class[]{String.class}, IBinder.class, name);
        }
    }
}
