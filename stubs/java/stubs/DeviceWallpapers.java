package stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the system wallpaper service behind WallpaperManager, given in
 * @Config(shadows = ...). Robolectric 4.18.1's own WallpaperManager shadow names
 * android.app.wallpaper.WallpaperDescription, which SDK 35 lacks, so WallpaperManager cannot even
 * load with it. This keeps the home (FLAG_SYSTEM) and lock (FLAG_LOCK) wallpapers that setBitmap
 * sets; each set gets a new wallpaper id.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpapers {
    private static final Map<Integer, Bitmap> sWallpapers = new HashMap<>();
    private static int sLastId;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup,
            int which) {
        synchronized (sWallpapers) {
            for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & flag) != 0) {
                    sWallpapers.put(flag, fullImage.copy(Bitmap.Config.ARGB_8888, false));
                }
            }
            return ++sLastId;
        }
    }

    /** The wallpaper set for FLAG_SYSTEM (home) or FLAG_LOCK, or null. */
    public static Bitmap get(int which) {
        synchronized (sWallpapers) {
            return sWallpapers.get(which);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sWallpapers) {
            sWallpapers.clear();
        }
    }
}
