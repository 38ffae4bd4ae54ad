package com.syteza.theme.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zui.icon.utils.ImageShrink;

/**
 * Builds theme preview bitmaps by drawing launcher items, dock, widgets and page indicator over a
 * background. Callers own the returned bitmaps.
 *
 * Builds widget and wallpaper preview images, scales and masks icons, and draws icons with optional text.
 *
 * This class use for draw the preview image for home and lockscreen content.
 *
 * Gathers what a theme preview needs: the launcher layout read from a favorites database, per-app
 * icons from the theme's icon zip or from the installed apps, and the icon mask images.
 *
 * Builds preview bitmaps for themes and stores them as files under the model's data directory;
 * list preview sizes come from calculatePreviewListImageSize().
 */
public class PreviewImageHelper {

    /**
     * Colour for text and tints over a dark wallpaper; DARK_TEXT_COLOR is the one used over a
     * light wallpaper. Both are resolved once in the constructor, so a colour resource change
     * needs a new helper.
     */
    private final int DEFAULT_TEXT_COLOR;
    private final int DARK_TEXT_COLOR;

    /**
     * Launcher favorites provider that copyDbFileToDataFolder() queries when no local launcher.db
     * exists yet, and only after the read permission check there succeeds.
     */
    private static final Uri CONTENT_URI = Uri.parse(
            "content://com.syteza.launcher.settings/favorites");
    
    /**
     * One row of the launcher favorites table as built by parseLauncherDb(). The raw container is
     * remapped there to 0 for the desktop grid, 1 for the dock and 2 for widgets. pkgName first
     * holds the raw intent string, or the folder _id for folders, and is later reduced to a
     * package name; icon is filled from the theme zip or from the installed app.
     */
    private class LauncherItem {
        
        public int container;
        
        /**
         * Indicates the screen in which the shortcut appears.
         */
        public int screen;
        
        /**
         * Launcher item type: 2 marks a folder and is the only type that gets mFolderItems, types
         * 4 and 7 are moved to container 2 during parsing, and type 0 is the only one whose title
         * is replaced by the installed app's label.
         */
        public int itemType;
        
        /**
         * Indicates the X position of the associated cell.
         */
        public int cellX;
        
        /**
         * Indicates the Y position of the associated cell.
         */
        public int cellY;
        
        /**
         * Indicates the X cell span.
         */
        public int spanX;
        
        /**
         * Indicates the Y cell span.
         */
        public int spanY;

        /**
         * Folder contents ordered by rank. Filled only for folders whose pkgName is a numeric _id;
         * otherwise it stays null, and drawFolder() then draws nothing for the item, not even its
         * title.
         */
        public List<FolderItem> mFolderItems;
        
        /**
         * Set on every item to the highest screen id seen in the database plus one;
         * getHomePreviewImage() reads it from the first item to size the page indicator.
         */
        public int maxScreen;
        public String title;
        public String pkgName;
        public Bitmap icon;
        /**
         * True when the icon came from the theme zip or is the bundled folder image. Such icons
         * are drawn with a fresh MaskItem whose isValid is false, so they are only rescaled and
         * never run through the theme mask.
         */
        public boolean isCustomized;
        
        public LauncherItem() {
            
        }
        
        /**
         * Frees the item icon and each folder item's icon, then empties the folder list; the list
         * object itself is kept.
         */
        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
            
            if (mFolderItems != null) {
                for (FolderItem item : mFolderItems) {
                    if (item != null) {
                        item.cleanup();
                    }
                }
                mFolderItems.clear();
            }
        }        
    }

    /**
     * Icon mask set from a theme or mask zip: a background drawn behind the icon, a mask whose
     * alpha cuts the icon, and a foreground drawn on top. isValid is set only when at least one of
     * the three images decoded, and getScaledIcon() calls AddMaskForIcon() only when it is set.
     */
    private class MaskItem {
        public boolean isValid = false;    // whether the mask params are valid
        /**
         * Mask shape name. getMaskIconsFromCommonMasks() uses it to pick a shared mask zip and
         * does nothing while it is null or empty, as it is for online themes.
         */
        public String name = null;
        /**
         * Inset in pixels left on each side of the icon inside the mask. It stays zero unless
         * icons_info.xml has an icon_ofsset entry named default.
         */
        int iconOffset = 0;
        public Bitmap backgroundImg = null;
        public Bitmap foregroundImg = null;
        public Bitmap maskImg = null;

        public void cleanup() {
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);

            backgroundImg = null;
            foregroundImg = null;
            maskImg = null;
        }
    }

    /**
     * Row of the bundled widget preview database. In getWidgetPreviewImage() cellX picks the
     * icon's row and cellY its column, both counted from 1.
     */
    private class WidgetLauncherItem {
        public Bitmap icon;
        public String pkgName;
        public String title;
        public int cellX;
        public int cellY;

        public WidgetLauncherItem() {}

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
        }
    }

    /**
     * Item inside a folder: pkgName is the package of the stored intent, or the raw intent when it
     * has no component. Its icon comes only from the installed app, in getIconBitmapFromSystem().
     */
    private class FolderItem {
        public String pkgName;
        public Bitmap icon;

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
        }
    }
    
    /**
     * Work record used while searching an icon zip. pkgName and index link back to the launcher or
     * widget list entry. iconFileNameList holds the PNG names that the XML maps assign to the
     * package, and currentIconFile remembers which file supplied icon so that a later, better
     * matching file can replace it.
     */
    private class IconItem {
        public String pkgName;
        public int index;
        
        public Bitmap icon;
        public List<String> iconFileNameList;
        public String currentIconFile;
        public IconItem(String pkg, int i) {
            pkgName = pkg;
            index = i;
            iconFileNameList = new ArrayList<String>();
        }
    }

    private static byte[] mImageGray = new byte [16];

    private Context mContext;
    private ThemeViewModel mModel;
    /**
     * Name of the theme being rendered, set at the start of each generate call.
     */
    private String mTheme;
    /**
     * From ThemeUtils.isRowProduct(). It selects the two-layer default launcher database, reserves
     * the status bar height at the top of home pictures, turns folders read from launcher.db into
     * a plain item with the bundled folder image, swaps the page dots for a show-more icon and
     * picks another pad date string.
     */
    private boolean mIsRowProduct;
    private boolean mIsPad = false;
    /**
     * When set, two widget previews are generated and saved, and isPreviewGenerated() also
     * requires both widget files before reporting true.
     */
    private boolean mThemeWidgetEnabled;

    // For masking
    private Canvas mCanvas = new Canvas();
    /**
     * Used only with mCanvas inside AddMaskForIcon(), always within synchronized (mCanvas); each
     * use sets its transfer mode just before drawing.
     */
    private Paint mPaint = new Paint();

    /**
     * Portrait and landscape list thumbnail sizes, computed once by
     * calculatePreviewListImageSize() and read by zoomToPreviewListSize(); all stay zero until
     * init() runs.
     */
    private int mPreviewListImageWidth;
    private int mPreviewListImageHeight;
    private int mPreviewListImageHorizontalWidth;
    private int mPreviewListImageHorizontalHeight;
    /**
     * Launcher grid read by initCellLayout() and left at zero when the setting is missing. On
     * phones drawGalleryWidget() rescales its blocks by 4 / cellLayoutColumn.
     */
    private int cellLayoutColumn;
    private int cellLayoutRow;

    /**
     * Takes its context from the model's application and caches the two text colours and the pad,
     * widget and row-product flags, which later calls read without checking again.
     */
    public PreviewImageHelper(ThemeViewModel themeModel) {
        mContext = themeModel.getApplication();
        mModel = themeModel;
        DEFAULT_TEXT_COLOR = mContext.getColor(R.color.preview_default_text_color);
        DARK_TEXT_COLOR = mContext.getColor(R.color.preview_light_wallpaper_text_color);
        mIsPad = ThemeUtils.isPad();
        // framework boolean resource that enables the widget previews
        mThemeWidgetEnabled = mContext.getResources().getBoolean(17891840);
        mIsRowProduct = ThemeUtils.isRowProduct();
    }

    /**
     * Prepares what later calls read: the copied databases that parseLauncherDb() opens, the list
     * sizes that zoomToPreviewListSize() uses, and the grid that drawGalleryWidget() scales by.
     * Files already in the data directory are reused.
     */
    public void init() {
        copyDbFileToDataFolder(mIsRowProduct);
        calculatePreviewListImageSize();
        initCellLayout();
    }

    /**
     * Returns true only when every expected file is cached; imageList then gains just the two
     * decoded list images. Otherwise it returns false after appending freshly drawn images in the
     * listed order, which saveGeneratedPreviewImages() expects and writes out.
     */
    public boolean getPreviewImages(String themeName, List<Bitmap> imageList,
            boolean isOnlineTheme) {
        // List<Bitmap> imageList:
        // 0. and 1. preview list image,
        // 2. lock screen preview detail image,
        // 3. home screen preview detail image,
        // 4. rotated lock screen preview detail image,
        // 5. rotated home screen preview detail image,
        // followed by the two widget preview images when enabled.
        if (isPreviewGenerated(themeName, imageList)) {
            return true;
        }
        // A failure while generating is only logged inside; imageList then gets no new entries and
        // the method still returns false.
        generatePreviewWallpaperImages(themeName, imageList, isOnlineTheme);
        if (mThemeWidgetEnabled) {
            generateWidgetPreviewImages(themeName, imageList, isOnlineTheme);
        }
        return false;
    }

    /**
     * Loads the cached preview01 and preview02 images and then their landscape variants, adding
     * each file name to keyList beside its bitmap in imageList, so both lists stay the same
     * length. A landscape file that is missing or fails to decode is replaced by its portrait
     * bitmap, so one object can appear twice in imageList. Returns false and adds nothing unless
     * both portrait files exist and decode.
     */
    public boolean getDetailImages(String themeName, List<Bitmap> imageList, List<String> keyList) {
        String homeScreenName = "preview01_" + themeName + ".png";
        String lockScreenName = "preview02_" + themeName + ".png";

        File homeScreen = new File(mModel.getDataDir(), homeScreenName);
        File lockScreen = new File(mModel.getDataDir(), lockScreenName);

        if (homeScreen.exists() && lockScreen.exists()) {
            // if there is, show it directly
            Bitmap homeBitmap = BitmapFactory.decodeFile(homeScreen.getPath());
            Bitmap lockBitmap = BitmapFactory.decodeFile(lockScreen.getPath());
            // If either portrait decode fails, both are freed and nothing is added, keeping the
            // result all or nothing.
            if (homeBitmap == null || lockBitmap == null) {
                ThemeUtils.freeBitmap(homeBitmap);
                ThemeUtils.freeBitmap(lockBitmap);
                return false;
            }

            keyList.add(homeScreenName);
            imageList.add(homeBitmap);
            keyList.add(lockScreenName);
            imageList.add(lockBitmap);

            // landscape variant of the first preview, falling back to the portrait one
            String homeLandScreenName = "preview01_land_" + themeName + ".png";
            keyList.add(homeLandScreenName);
            File homeLandScreen = new File(mModel.getDataDir(), homeLandScreenName);
            if (homeLandScreen.exists()) {
                Bitmap homeLandBitmap = BitmapFactory.decodeFile(homeLandScreen.getPath());
                if (homeLandBitmap != null) {
                    imageList.add(homeLandBitmap);
                } else {
                    imageList.add(homeBitmap);
                }
            } else {
                imageList.add(homeBitmap);
            }

            // landscape variant of the second preview, falling back to the portrait one
            String lockLandScreenName = "preview02_land_" + themeName + ".png";
            keyList.add(lockLandScreenName);
            File lockLandScreen = new File(mModel.getDataDir(), lockLandScreenName);
            if (lockLandScreen.exists()) {
                Bitmap lockLandBitmap = BitmapFactory.decodeFile(lockLandScreen.getPath());
                if (lockLandBitmap != null) {
                    imageList.add(lockLandBitmap);
                } else {
                    imageList.add(lockBitmap);
                }
            } else {
                imageList.add(lockBitmap);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Placeholder list images for a theme with no generated previews: the bundled portrait and
     * landscape wallpapers, each stretched to exactly the thumbnail size from init() without
     * keeping the aspect ratio.
     */
    public List<Bitmap> getDefaultPreviewImages() {
        List<Bitmap> imageList = new ArrayList<>();
        imageList.add(zoomToPreviewListSize(BitmapFactory.decodeResource(mContext.getResources(),
            R.drawable.online_theme_default_wallpaper), false));
        imageList.add(zoomToPreviewListSize(BitmapFactory.decodeResource(mContext.getResources(),
            R.drawable.online_theme_default_wallpaper_horizontal), true));
        return imageList;
    }

    /**
     * Cache keys for the two list images, in the same order that getPreviewImages() fills them and
     * with the names that saveGeneratedPreviewImages() writes.
     */
    public List<String> getPreviewImageNameList(String themeName) {
        List<String> keyList = new ArrayList<>();
        keyList.add("preview_" + themeName + ".png");
        keyList.add("preview_land_" + themeName + ".png");
        return keyList;
    }

    /**
     * Writes a generated list to the data directory, replacing older files; fewer than six images,
     * as after a failed generation, saves nothing. Index 2, the lock-screen picture, becomes
     * preview01 and index 3, the home picture, preview02. Indexes 0 and 1 hold one shared bitmap
     * in a fresh list and are saved without freeing; the detail and widget bitmaps are freed after
     * saving and must not be used afterwards.
     */
    public void saveGeneratedPreviewImages(String themeName, List<Bitmap> imageList) {
        if (imageList.size() < 6) {
            return ;
        }
        saveBitmapImage(imageList.get(0), "preview_" + themeName + ".png", false);
        saveBitmapImage(imageList.get(1), "preview_land_" + themeName + ".png", false);
        saveBitmapImage(imageList.get(2), "preview01_" + themeName + ".png");
        saveBitmapImage(imageList.get(3), "preview02_" + themeName + ".png");
        saveBitmapImage(imageList.get(4), "preview01_land_" + themeName + ".png");
        saveBitmapImage(imageList.get(5), "preview02_land_" + themeName + ".png");
        if (mThemeWidgetEnabled && imageList.size() >= 8) {
            saveBitmapImage(imageList.get(6), themeName + "_widget_land.png");
            saveBitmapImage(imageList.get(7), themeName + "_widget_port.png");
        }
    }

    /**
     * Deletes the intermediate files a generation leaves behind. For an online theme that is its
     * downloaded wallpapers, icon zip and own mask zip. For a built-in theme it is the extracted
     * res zip and every mask_*.zip in the directory, including shape masks copied by
     * getMaskIconsFromCommonMasks(). Preview PNGs are never touched here.
     */
    public void cleanup(String themeName, boolean isOnlineTheme) {
        if (isOnlineTheme) {
            deleteIfExist("wallpaper_" + themeName + ".png");
            deleteIfExist("lockscreen_" + themeName + ".png");
            deleteIfExist("icon_" + themeName + ".zip");
            deleteIfExist("mask_" + themeName + ".zip");
        } else {
            deleteIfExist("res_" + themeName + ".zip");
            File dataDir = mModel.getDataDir();
            if (dataDir.isDirectory()) {
                String[] tempList = dataDir.list();
                for (int i = 0; i < tempList.length; i++) {
                    String fileName = tempList[i];
                    if (!TextUtils.isEmpty(fileName) && fileName.startsWith("mask_")
                            && fileName.endsWith(".zip")) {
                        File file = new File(mModel.getDataDir(), fileName);
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes only the four detail images. The list and widget images stay, but
     * isPreviewGenerated() needs all four, so the next getPreviewImages() call redraws everything.
     */
    public void cleanPreview(String themeName) {
        deleteIfExist("preview01_" + themeName + ".png");
        deleteIfExist("preview02_" + themeName + ".png");
        deleteIfExist("preview01_land_" + themeName + ".png");
        deleteIfExist("preview02_land_" + themeName + ".png");
    }

    /**
     * The && chain stops at the first missing file. Only the two list images are decoded into
     * imageList, and because they are checked after the four detail files they are added only when
     * those exist. A missing landscape list file, or missing widget files when widgets are
     * enabled, can still leave list images in imageList while the result is false.
     */
    public boolean isPreviewGenerated(String themeName, List<Bitmap> imageList) {
        boolean result = isPreviewExist("preview01_" + themeName + ".png", null)
                && isPreviewExist("preview02_" + themeName + ".png", null)
                && isPreviewExist("preview01_land_" + themeName + ".png", null)
                && isPreviewExist("preview02_land_" + themeName + ".png", null)
                && isPreviewExist("preview_" + themeName + ".png", imageList)
                && isPreviewExist("preview_land_" + themeName + ".png", imageList);
        if (mThemeWidgetEnabled) {
            result = result && isPreviewExist(themeName + "_widget_port.png", null)
                    && isPreviewExist(themeName + "_widget_land.png", null);
        }
        return result;
    }

    /**
     * Existence alone counts: a file that fails to decode still returns true and appends null to
     * imgList.
     */
    private boolean isPreviewExist(String name, List<Bitmap> imgList) {
        File file = new File(mModel.getDataDir(), name);
        if (file.exists()) {
            if (imgList != null) {
                imgList.add(BitmapFactory.decodeFile(file.getPath()));
            }
            return true;
        }
        return false;
    }

    /**
     * Produces the six images in the order documented in getPreviewImages(). It parses the home
     * layout from launcher.db and the main-list layout from theme_main_list_preview.db, loads both
     * wallpapers with theme icons and mask, falls back to the named mask shape and installed app
     * icons, then draws and rounds each picture. Nothing is appended if fewer than two wallpapers
     * load.
     */
    private void generatePreviewWallpaperImages(String themeName, List<Bitmap> imageList, boolean isOnlineTheme) {
        mTheme = themeName;
        // true reads the copied launcher.db for the home screen, false the bundled main-list
        // database; either result is null if its file is missing.
        List<LauncherItem> launcherItemsHome = parseLauncherDb(true);
        List<LauncherItem> launcherItemsMainList = parseLauncherDb(false);
        List<Bitmap> bmpWallpaperList = new ArrayList<>();
        MaskItem maskItem = new MaskItem();

        // For an online theme the first call also loads the wallpaper and lockscreen PNGs and may
        // set the mask; the second call only resolves icons for the main-list items and skips the
        // mask file when the first call already made the mask valid.
        if (isOnlineTheme) {
            getBitmapIconAndMaskForOnlineTheme(themeName, bmpWallpaperList,
                    launcherItemsHome, maskItem, true);
            getBitmapIconAndMaskForOnlineTheme(themeName, bmpWallpaperList,
                    launcherItemsMainList, maskItem, false);

        } else {
            // For a built-in theme the overlay APK supplies the wallpapers and the mask shape
            // name; each of the two item lists then extracts and scans the theme's res zip
            // separately.
            maskItem.name = getWallpaperFromApk(themeName, bmpWallpaperList);
            getIconBitmapFromApk(themeName, launcherItemsHome, maskItem);
            getIconBitmapFromApk(themeName, launcherItemsMainList, maskItem);

        }
        // Index 0 must be the home wallpaper and index 1 the lock wallpaper. With fewer than two,
        // everything loaded so far is freed and imageList is left as it was.
        if (bmpWallpaperList.size() < 2) {
            Log.d("ThemeSettings", "PreviewImageHelper:get wallpapers failed!");
            ThemeUtils.freeBitmapList(bmpWallpaperList);

            if (launcherItemsHome != null) {
                for (LauncherItem item : launcherItemsHome) {
                    item.cleanup();
                }
                launcherItemsHome.clear();
            }

            if (launcherItemsMainList != null) {
                for (LauncherItem item : launcherItemsMainList) {
                    item.cleanup();
                }
                launcherItemsMainList.clear();
            }

            maskItem.cleanup();
            return ;
        }
        // Brightness is judged per screen, so home and lock pictures can end up with different
        // text colours.
        boolean isHomeScreenWallpaperDark = isBlackWallpaper(bmpWallpaperList.get(0));
        boolean isLockScreenWallpaperDark = isBlackWallpaper(bmpWallpaperList.get(1));

        // Reached only when neither the theme zip nor a mask file supplied mask images. The shape
        // name from the theme info is tried next; for an online theme the name is still null, so
        // this does nothing.
        if (!maskItem.isValid) {
            getMaskIconsFromCommonMasks(maskItem);
        }
        // Icons still missing on the home list are taken from the installed apps. The main list
        // gets no such fallback, so its items without a theme icon are logged and left out when
        // drawn.
        if (launcherItemsHome != null) {
            getIconBitmapFromSystem(launcherItemsHome);
        }
        if (bmpWallpaperList.size() > 1) {
            // Bitmaps already in imageList, such as list images decoded by isPreviewGenerated(),
            // are freed before the new images are appended.
            ThemeUtils.freeBitmapList(imageList);
            // The main-list thumbnail is drawn over the lock-screen wallpaper at index 1, not the
            // home one.
            Bitmap mainListBitmap = getMainListPreviewImage(bmpWallpaperList.get(1),
                    launcherItemsMainList, maskItem);
            int mainListRadius = mContext.getResources().getDimensionPixelSize(
                                R.dimen.theme_item_preview_image_radius_row_main_list);
            // the same rounded image serves both preview list entries
            Bitmap roundedMainListBitmap = addRoundCornerForBitmap(mainListBitmap, mainListRadius,
                true, true, true, true, false);
            imageList.add(roundedMainListBitmap);
            imageList.add(roundedMainListBitmap);
            // The unrounded source is freed here because the rounding call above was told not to
            // free it.
            ThemeUtils.freeBitmap(mainListBitmap);

            int radius = mContext.getResources().getDimensionPixelSize(R.dimen.theme_item_preview_image_radius);
            // These two are rounded without freeing because the landscape step below still reads
            // them; both are freed after that step.
            Bitmap lockPreviewImage = getLockScreenPreviewImage(
                    bmpWallpaperList.get(1), false, isLockScreenWallpaperDark);
            Bitmap homePreviewImage = getHomePreviewImage(bmpWallpaperList.get(0),
                    false, isHomeScreenWallpaperDark, launcherItemsHome, maskItem);
            imageList.add(addRoundCornerForBitmap(lockPreviewImage,
                radius, true, true, true, true, false));
            imageList.add(addRoundCornerForBitmap(homePreviewImage,
                radius, true, true, true, true, false));
            // Phones reuse the portrait pictures rotated by -90 degrees for the landscape entries;
            // the rotated copies are rounded and then freed by the six-argument
            // addRoundCornerForBitmap(). Pads draw real landscape layouts instead.
            if (!mIsPad) {
                Matrix mtx = new Matrix();
                mtx.setRotate(-90);
                imageList.add(addRoundCornerForBitmap(Bitmap.createBitmap(lockPreviewImage, 0, 0,
                        lockPreviewImage.getWidth(), lockPreviewImage.getHeight(), mtx, false),
                        radius, true, true, true, true));
                imageList.add(addRoundCornerForBitmap(Bitmap.createBitmap(homePreviewImage, 0, 0,
                        homePreviewImage.getWidth(), homePreviewImage.getHeight(), mtx, false),
                        radius, true, true, true, true));
            } else {
                Bitmap previewImage = getLockScreenPreviewImage(bmpWallpaperList.get(1),
                        true, isLockScreenWallpaperDark);
                imageList.add(addRoundCornerForBitmap(previewImage, radius,
                        true, true, true, true));
                previewImage = getHomePreviewImage(bmpWallpaperList.get(0), true,
                        isHomeScreenWallpaperDark, launcherItemsHome, maskItem);
                imageList.add(addRoundCornerForBitmap(previewImage, radius,
                        true, true, true, true));

            }
            ThemeUtils.freeBitmap(lockPreviewImage);
            ThemeUtils.freeBitmap(homePreviewImage);
        }
        // The wallpapers and the mask images are owned here and freed once every picture has been
        // drawn.
        ThemeUtils.freeBitmapList(bmpWallpaperList);

        maskItem.cleanup();
    }

    /**
     * Appends two widget previews, landscape first, over a single background: an online theme's
     * lockscreen PNG, or the first object the overlay APK yields for a built-in theme. Icons come
     * from the theme zip, then from the installed apps, and sit on a fixed grid read from a
     * bundled database. A built-in theme always uses the circle mask shape name. If no background
     * loads, nothing is appended and the item icons and mask are freed.
     */
    private void generateWidgetPreviewImages(String themeName, List<Bitmap> imageList, boolean isOnlineTheme) {
        mTheme = themeName;
        List<WidgetLauncherItem> launcherItems = parseWidgetLauncherDb();
        MaskItem maskItem = new MaskItem();
        Bitmap wallpaperBitmap;

        if (isOnlineTheme) {
            wallpaperBitmap = getBitmapIconAndMaskForOnlineThemeWidget(themeName,
                    launcherItems, maskItem);
        } else {
            maskItem.name = "circle";
            wallpaperBitmap = getWallpaperFromApkWidget(themeName);
            getIconBitmapFromApkWidget(themeName, launcherItems, maskItem);
        }

        if (wallpaperBitmap == null) {
            Log.d("ThemeSettings", "PreviewImageHelper:get lock wallpaper for widget failed!");
            if (launcherItems != null) {
                for (WidgetLauncherItem item : launcherItems) {
                    item.cleanup();
                }
                launcherItems.clear();
            }

            maskItem.cleanup();
            return ;
        }

        if (!maskItem.isValid) {
            getMaskIconsFromCommonMasks(maskItem);
        }

        if (launcherItems != null) {
            getIconBitmapFromSystemWidget(launcherItems);
        }
        // The first cellCount items go to the landscape image and the rest to the portrait one;
        // parseWidgetLauncherDb() puts the pad_land or phone_small rows first.
        int cellCount = ThemeUtils.isPad() ? 8 : 4;
        imageList.add(getWidgetPreviewImage(wallpaperBitmap, launcherItems, 0, cellCount));
        imageList.add(getWidgetPreviewImage(wallpaperBitmap, launcherItems, 1, cellCount));
        ThemeUtils.freeBitmap(wallpaperBitmap);

        if (launcherItems != null) {
            for (WidgetLauncherItem item : launcherItems) {
                item.cleanup();
            }
            launcherItems.clear();
        }

        maskItem.cleanup();
    }

    /**
     * Draws a lock icon, a fixed time and the localized date string, each horizontally centred,
     * over the wallpaper fitted to the preview size. Vertically they stack from the top padding:
     * icon, time padding, time, date padding, date. Sizes come from pad or phone and portrait or
     * landscape dimens, and isBlackWallpaper picks the light colour for both tint and text.
     */
    private Bitmap getLockScreenPreviewImage(Bitmap wallpaperImg, boolean isLandscape, boolean isBlackWallpaper) {
        // Step 1: get the standard background for the orientation
        Bitmap bitmapBg = getStandardBg(wallpaperImg, isLandscape);

        // Step 2: Prepare the canvas and its bitmap.
        Bitmap previewImage = bitmapBg.copy(Bitmap.Config.ARGB_8888, true);
        ThemeUtils.freeBitmap(bitmapBg);

        int w = previewImage.getWidth();
        int h = previewImage.getHeight();

        Canvas canvas = new Canvas(previewImage);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Step 3: draw the lock icon at given position.
        Drawable lockIcon = mContext.getDrawable(R.drawable.ic_lock);
        // The tint follows the wallpaper: the light default colour over a dark wallpaper, the dark
        // colour otherwise.
        setColorForVectorDrawable(lockIcon, isBlackWallpaper ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR, true);

        int lockIconWidth = lockIcon.getIntrinsicWidth();
        int lockIconHeight = lockIcon.getIntrinsicHeight();
        int topPadding = 0;
        if (isLandscape) {
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_top_padding_horizontal_pad : R.dimen.preview_lockscreen_top_padding_horizontal);
        } else {
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_top_padding_pad : R.dimen.preview_lockscreen_top_padding);
        }
        Rect iconRect = new Rect();
        // Centring example: a 400 px wide preview and a 48 px icon give left = (400 - 48) / 2 =
        // 176.
        iconRect.left = (w - lockIconWidth) / 2;
        iconRect.right = iconRect.left + lockIconWidth;
        iconRect.top = topPadding;
        iconRect.bottom = topPadding + lockIconHeight;
        lockIcon.setBounds(iconRect);
        lockIcon.draw(canvas);

        // Step 4: draw the time and the date below the lock icon.
        int timePadding = 0;
        int datePadding = 0;
        if (isLandscape) {
            timePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_time_top_padding_horizontal_pad : R.dimen.preview_lockscreen_time_top_padding_horizontal);
            datePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_date_top_padding_horizontal_pad : R.dimen.preview_lockscreen_date_top_padding_horizontal);
        } else {
            timePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_time_top_padding_pad : R.dimen.preview_lockscreen_time_top_padding);
            datePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_date_top_padding_pad : R.dimen.preview_lockscreen_date_top_padding);
        }

        int timeTop = iconRect.bottom + timePadding;
        // Both orientations read the same dimens, so only pad versus phone changes the time size.
        int timeSize = -1;
        if (isLandscape) {
            if (mIsPad) {
                timeSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_lockscreen_time_font_size_pad);
            } else {
                timeSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_lockscreen_time_font_size);
            }
        } else {
            if (mIsPad) {
                timeSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_lockscreen_time_font_size_pad);
            } else {
                timeSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_lockscreen_time_font_size);
            }
        }

        // Both measurements are moved to start at 0,0, so only their width and height are used
        // below.
        Rect timeRect = getTimeDrawingRect(timeSize, true);
        Rect dateRect = getDateDrawingRect(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_date_font_size_pad : R.dimen.preview_date_font_size));
        int timeX = (w - timeRect.width()) / 2;

        // timeY is the vertical centre of the time, not its baseline; drawTimeWidget() converts
        // it. A 60 px tall time with timeTop 120 gives timeY 150.
        int timeY = timeRect.height() / 2 + timeTop;
        if (mIsPad) {
            // On a pad in landscape the time centre is instead (h - date height) / 2, independent
            // of the lock icon: h 800 and a 40 px date give 380.
            if (isLandscape) {
                timeY = (h - dateRect.bottom + dateRect.top) / 2;
            }
        }
        // dateTop is the date's centre: half the time height below timeY, plus the padding, plus
        // half the date height.
        int dateTop = timeY + timeRect.height() / 2 + datePadding + dateRect.height() / 2;

        drawTimeWidget(canvas, paint, timeSize, timeX, timeY, isBlackWallpaper);

        int weekdayTxtX = (w - dateRect.width()) / 2;
        String weekStr = mContext.getString(R.string.preview_lockscreen_date_text);
        drawDateWidget(canvas, paint, weekdayTxtX, dateTop, weekStr,  isBlackWallpaper);

        // Detaching the bitmap leaves previewImage to the caller, who owns it from here.
        canvas.setBitmap(null);
        return previewImage;
    }
    
    private Bitmap getHomePreviewImage(Bitmap origin, boolean isLandscape, boolean useLightTextColor, List<LauncherItem> launcherItems, MaskItem maskItem) {
        Bitmap bkg = getStandardBg(origin, isLandscape);
        Bitmap copy = bkg.copy(Bitmap.Config.ARGB_8888, true);
        int previewImageWidth = copy.getWidth();
        int previewImageHeight = copy.getHeight();
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        int textColor = useLightTextColor ? DEFAULT_TEXT_COLOR: DARK_TEXT_COLOR;
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        List<Integer> cellXs = new ArrayList<Integer>();
        List<Integer> cellYs = new ArrayList<Integer>();
        // Starts at 1 so the divisions below stay valid with no items. With items it counts dock
        // entries, plus one more on a pad for the extra icon drawn after the split line.
        int dockItemCount = 1;
        // When any dock item has a nonzero cellY the dock is ordered by cellY, otherwise by cellX;
        // see the dock case below.
        int maxDockItemCellY = 0;
        if (launcherItems != null) {
            dockItemCount = 0;
            for (LauncherItem launcherItem : launcherItems) {
                int container = launcherItem.container;
                // container 1 is the dock, container 0 the desktop grid
                if (container == 1) {
                    dockItemCount++;
                    maxDockItemCellY = Math.max(maxDockItemCellY, launcherItem.cellY);
                } else if (container == 0) {
                    if (!cellXs.contains(launcherItem.cellX)) {
                        cellXs.add(launcherItem.cellX);
                    }
                    if (!cellYs.contains(launcherItem.cellY)) {
                        cellYs.add(launcherItem.cellY);
                    }
                }
            }
            if (mIsPad) {
                dockItemCount ++;
            }
        }
        int gridRowCount;
        int gridColCount;
        int iconSize;
        int offsetTop = 0;
        // A value such as "4x6" gives columns before the x and rows after it, here 4 and 6, and
        // takes precedence over inferring the grid from the items.
        String layoutConfig = Settings.System.getString(mContext.getContentResolver(),
                    "extra_new_layout_config");
        if (layoutConfig != null) {
            String[] s = layoutConfig.split("x");
            gridColCount = Integer.valueOf(s[0]);
            gridRowCount = Integer.valueOf(s[1]);
        } else {
            // Columns are the number of distinct cellX values, while rows are the largest cellY
            // plus one. For cellX {0,1,3} and cellY {0,2,3}, that is 3 columns and 4 rows. A
            // column with no item is not counted, but an empty row below the last used one is.
            // Without desktop items the grid keeps one column, as it keeps one row.
            gridColCount = Math.max(cellXs.size(), 1);
            gridRowCount = 0;
            for (int i = 0; i < cellYs.size(); i++) {
                if (gridRowCount < cellYs.get(i)) {
                    gridRowCount = cellYs.get(i);
                }
            }
            gridRowCount += 1;
        }
        iconSize = getIconSizeFromConfig(gridRowCount, gridColCount, isLandscape, mIsPad);
        // Row products reserve the platform status bar height at the top of the picture.
        if (mIsRowProduct) {
            offsetTop = getStatusbarHeight(isLandscape);
        }

        int dockItemCellWidth = 0;
        int dockItemCellHeight = 0;
        int gridWidth;
        int gridHeight;
        int startX;
        int startY ;
        int homeScreenStartHorizontalPadding;
        int homeScreenStartTopPadding;
        int homeScreenBottomindicatorHeight;
        int dockStartTopPadding;
        int dockStartBottomPadding;
        int dockEndHorizontalPadding;
        int dockItemStartHorizontalPadding;
        // Only a phone in landscape moves the dock into a side column; a pad in landscape keeps a
        // bottom dock.
        boolean isPhoneLandscape = !mIsPad && isLandscape;
        if (isLandscape) {
            homeScreenStartHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_start_padding_horizontal_pad
                    : R.dimen.preview_home_start_padding_horizontal);
            homeScreenStartTopPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_top_padding_horizontal_pad
                    : R.dimen.preview_home_top_padding_horizontal);
            homeScreenBottomindicatorHeight = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_indicator_height_horizontal_pad
                    : R.dimen.preview_home_indicator_height_horizontal);
            dockStartTopPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_top_padding_horizontal_pad
                    : R.dimen.preview_home_dock_top_padding_horizontal);
            dockStartBottomPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_bottom_padding_horizontal_pad
                    : R.dimen.preview_home_dock_bottom_padding_horizontal);
            dockEndHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_end_padding_horizontal_pad
                    : R.dimen.preview_home_dock_end_padding_horizontal);
            dockItemStartHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_icon_start_padding_horizontal_pad
                    : R.dimen.preview_home_dock_icon_start_padding_horizontal);
        } else {
            homeScreenStartHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_start_padding_pad
                    : R.dimen.preview_home_start_padding);
            homeScreenStartTopPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_top_padding_pad
                    : R.dimen.preview_home_top_padding);
            homeScreenBottomindicatorHeight = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_indicator_height_pad
                    : R.dimen.preview_home_indicator_height);
            dockStartTopPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_top_padding_pad
                    : R.dimen.preview_home_dock_top_padding);
            dockStartBottomPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_bottom_padding_pad
                    : R.dimen.preview_home_dock_bottom_padding);
            dockEndHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_end_padding_pad
                    : R.dimen.preview_home_dock_end_padding);
            dockItemStartHorizontalPadding = mContext.getResources().getDimensionPixelSize(
                    mIsPad ? R.dimen.preview_home_dock_icon_start_padding_pad
                    : R.dimen.preview_home_dock_icon_start_padding);
        }

        int dockItemSplitScaleRectWidth = mContext.getResources().getDimensionPixelSize(
                mIsPad ? R.dimen.preview_home_dock_split_rect_width_pad
                : R.dimen.preview_home_dock_split_rect_width);
        int dockItemSpliceLineWidth = mContext.getResources().getDimensionPixelSize(
                mIsPad ? R.dimen.preview_home_dock_split_line_width_pad
                : R.dimen.preview_home_dock_split_line_width);
        int dockItemSpliceLineHeight = mContext.getResources().getDimensionPixelSize(
                mIsPad ? R.dimen.preview_home_dock_split_line_height_pad
                : R.dimen.preview_home_dock_split_line_height);
        // Phone landscape: the dock column spans the height below the status bar minus the
        // indicator band and is one icon plus two paddings wide; the grid gets the remaining width
        // and the same height.
        if (isPhoneLandscape) {
            dockItemCellHeight = previewImageHeight - offsetTop - homeScreenBottomindicatorHeight;
            dockItemCellWidth = iconSize
                    + 2 * mContext.getResources().getDimensionPixelSize(mIsPad
                    ? R.dimen.preview_home_dock_icon_start_padding_horizontal_pad
                    : R.dimen.preview_home_dock_icon_start_padding_horizontal);
            gridWidth = previewImageWidth - homeScreenStartHorizontalPadding - dockItemCellWidth
                    - dockEndHorizontalPadding;
            gridHeight = dockItemCellHeight;
        } else {
            // Otherwise the dock is a strip one icon plus two paddings tall. On a pad it is as
            // wide as its slots plus the split strip, so 5 slots with 60 px icons, 10 px padding
            // and a 20 px strip give 20 + 5 * 80 = 420 px; on a phone it spans the width inside
            // the side paddings. The grid gets the height left after top padding, indicator band,
            // dock and dock paddings.
            dockItemCellHeight = iconSize + 2
                    * mContext.getResources().getDimensionPixelSize(mIsPad
                    ? R.dimen.preview_home_dock_icon_top_padding_pad
                    : R.dimen.preview_home_dock_icon_top_padding);
            if (mIsPad) {
                dockItemCellWidth = dockItemSplitScaleRectWidth + dockItemCount
                        * (iconSize + 2 * dockItemStartHorizontalPadding);
            } else {
                dockItemCellWidth = previewImageWidth - 2 * homeScreenStartHorizontalPadding;
            }
            gridHeight = previewImageHeight
                    - offsetTop
                    - homeScreenStartTopPadding
                    - homeScreenBottomindicatorHeight
                    - dockItemCellHeight
                    - dockStartTopPadding
                    - dockStartBottomPadding;
            gridWidth = previewImageWidth - 2 * homeScreenStartHorizontalPadding;
        }
        // Integer division drops the remainder: 1000 px over 6 columns gives 166 px per cell and
        // leaves 4 px unused.
        int itemWidth = gridWidth / gridColCount;
        int itemHeight = gridHeight / gridRowCount;
        int horizontalItemCellWidth = 0;
        if (isPhoneLandscape) {
            // In phone landscape the dock is a column at the right edge, split between its items
            dockItemCellHeight /= Math.max(dockItemCount, 1);
            // Each dock cell in the side column is as wide as the column itself.
            horizontalItemCellWidth = dockItemCellWidth;
            startX = gridWidth + homeScreenStartHorizontalPadding;
            startY = offsetTop;
        } else {
            startX = (previewImageWidth - dockItemCellWidth) / 2;
            // Bottom dock: it is centred horizontally and the split strip width is removed before
            // dividing among the slots, so a 420 px dock with a 20 px strip and 5 slots gives 80
            // px cells. Its top sits below the grid, the indicator band and the dock top padding.
            horizontalItemCellWidth = (dockItemCellWidth - dockItemSplitScaleRectWidth)
                    / Math.max(dockItemCount, 1);
            startY = offsetTop + homeScreenStartTopPadding + gridHeight
                    + homeScreenBottomindicatorHeight + dockStartTopPadding;
        }

        // On a pad the dock gets a blurred, tinted, rounded backing cut from this picture, widened
        // by the end padding on both sides; it is drawn before any icon so the icons sit on top of
        // it.
        if (mIsPad) {
            Rect dockBkgRect = new Rect();
            dockBkgRect.left = startX - dockEndHorizontalPadding;
            dockBkgRect.top = startY;
            dockBkgRect.right = dockBkgRect.left + dockItemCellWidth + 2 * dockEndHorizontalPadding;
            dockBkgRect.bottom = dockBkgRect.top + dockItemCellHeight;
            int dockBackgroundRadius = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_dock_corner_radius);
            int dockShadowOffset = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_dock_border);
            drawGuassBlurInRect(canvas, paint, copy, dockBkgRect, dockBackgroundRadius, dockShadowOffset);
        }
        if (launcherItems != null) {
            for (LauncherItem item : launcherItems) {
                switch (item.container) {
                case 0:
                    // desktop grid item
                    Rect cellBound = new Rect();
                    // Cell position from the item's grid cell: cellX 2 with 150 px cells and 20 px
                    // side padding gives left = 320.
                    cellBound.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                    cellBound.top = offsetTop + homeScreenStartTopPadding + item.cellY
                            * itemHeight;
                    cellBound.right = cellBound.left + itemWidth;
                    cellBound.bottom = cellBound.top + itemHeight;
                    // item type 2 is a folder
                    if (item.itemType == 2) {
                        drawFolder(canvas, paint, cellBound, iconSize, iconSize,
                                item.mFolderItems, maskItem, item.title, isPhoneLandscape,
                                useLightTextColor);
                    } else {
                        // With isPhoneLandscape set, desktop items also use the side-by-side
                        // style: icon at a fixed inset and label to its right instead of below.
                        drawCenteredIconAndText(canvas, paint,
                                item.icon, iconSize, iconSize,
                                (item.isCustomized ? new MaskItem() : maskItem),
                                item.title, cellBound, isPhoneLandscape, false, useLightTextColor);
                    }
                    break;
                case 1:
                    // dock item
                    int index = 0;
                    // index is the slot within the dock, so in phone landscape it steps down the
                    // column and otherwise along the row.
                    if (maxDockItemCellY > 0) {
                        index = item.cellY;
                    } else {
                        index = item.cellX;
                    }
                    Rect rect = new Rect();
                    if (isPhoneLandscape) {
                        rect.left = startX;
                        rect.top = startY + index * dockItemCellHeight;
                    } else {
                        rect.left = startX + index * horizontalItemCellWidth;
                        rect.top = startY;
                    }
                    rect.right = rect.left + horizontalItemCellWidth;
                    rect.bottom = rect.top + dockItemCellHeight;
                    // Dock icons have no label and pass twoLine true, which centres the icon in
                    // its slot both ways in either dock layout.
                    drawCenteredIconAndText(canvas, paint,
                            item.icon, iconSize, iconSize,
                            item.isCustomized ? new MaskItem() : maskItem,
                            null, rect, isPhoneLandscape, true, useLightTextColor);
                    break;
                case 2:
                    // widget
                    if (item.title.contains("SearchWidgetView")) {
                        rect = new Rect();
                        rect.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                        rect.top = offsetTop + homeScreenStartTopPadding + item.cellY
                                * itemHeight;
                        rect.right = rect.left + item.spanX * itemWidth;
                        rect.bottom = rect.top + item.spanY * itemHeight;
                        drawSearchBar(canvas, paint, rect, isLandscape, useLightTextColor);
                    } else if ("com.google.android.googlequicksearchbox".equals(item.title)) {
                        rect = new Rect();
                        rect.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                        rect.top = offsetTop + homeScreenStartTopPadding + item.cellY
                                * itemHeight;
                        rect.right = rect.left + item.spanX * itemWidth;
                        rect.bottom = rect.top + item.spanY * itemHeight;
                        drawGoogleSearchBarWidget(canvas, rect, isLandscape);
                    } else if ("com.google.android.deskclock".equals(item.title)) {
                        rect = new Rect();
                        rect.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                        rect.top = offsetTop + homeScreenStartTopPadding + item.cellY
                                * itemHeight;
                        rect.right = rect.left + item.spanX * itemWidth;
                        rect.bottom = rect.top + item.spanY * itemHeight;
                        drawGoogleDeskClock(canvas, paint, rect, isLandscape);
                    } else if ("com.syteza.gallery".equals(item.title)) {
                        rect = new Rect();
                        rect.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                        rect.top = offsetTop + homeScreenStartTopPadding + item.cellY
                                * itemHeight;
                        rect.right = rect.left + item.spanX * itemWidth;
                        rect.bottom = rect.top + item.spanY * itemHeight;
                        drawGalleryWidget(canvas, paint, origin, rect, isLandscape, useLightTextColor);
                    } else if (item.title.contains("LenovoCPuViewChild")) {
                        if (item.cellY == 0 && item.spanY >= 1) {
                            int width = item.spanX * itemWidth;
                            int height = item.spanY * itemHeight;
                            int left = homeScreenStartHorizontalPadding;
                            int top = offsetTop + homeScreenStartTopPadding;
                            drawPerformanceWidget(canvas, paint, width, height, left, top,
                                    isLandscape, mIsPad, useLightTextColor);
                        }
                    } else if ("com.syteza.weather".equals(item.title)) {
                        int width = item.spanX * itemWidth;
                        int height = item.spanY * itemHeight;
                        int left = homeScreenStartHorizontalPadding;
                        int top = offsetTop + homeScreenStartTopPadding;
                        drawWeatherWidget(canvas, paint, width, height, left + item.cellX * itemWidth, top + item.cellY * itemHeight,
                                isLandscape, mIsPad, useLightTextColor);
                    } else {
                        if (item.cellY == 0 && item.spanY > 1) {
                            int width = item.spanX * itemWidth;
                            int height = item.spanY * itemHeight;
                            int left = homeScreenStartHorizontalPadding;
                            int top = offsetTop + homeScreenStartTopPadding;
                            drawWeatherWidget(canvas, paint, width, height, left, top,
                                    isLandscape, mIsPad, useLightTextColor);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            // The split line goes in the slot after the last regular dock item, since
            // dockItemCount includes the extra pad slot, and the extra icon is drawn just past the
            // strip.
            if (mIsPad) {
                Rect scaleRect = new Rect();
                scaleRect.left = startX + horizontalItemCellWidth * (dockItemCount - 1);
                scaleRect.top = startY;
                scaleRect.right = scaleRect.left + dockItemSplitScaleRectWidth;
                scaleRect.bottom = scaleRect.top + dockItemCellHeight;
                drawDockSplitLine(canvas, paint, scaleRect, useLightTextColor, dockItemSpliceLineWidth,
                        dockItemSpliceLineHeight);
                // Moving scaleRect past the strip turns it into the final icon slot.
                scaleRect.left = scaleRect.left + dockItemSplitScaleRectWidth;
                scaleRect.top = startY;
                scaleRect.right = scaleRect.left + horizontalItemCellWidth;
                scaleRect.bottom = startY + dockItemCellHeight;
                // The extra icon gets a fresh MaskItem, so it is only scaled and not masked.
                drawCenteredIconAndText(canvas, paint,
                        BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.split_search),
                        iconSize, iconSize,
                        new MaskItem(), null, scaleRect, isPhoneLandscape, true,
                        useLightTextColor);
            }
            // The indicator band sits just below the grid. In phone landscape its width argument
            // is startX, the dock's left edge, so the indicator is centred over the grid;
            // otherwise it is centred over the whole picture.
            int indicatorTop;
            int indicatorLeft = startX;
            if (isPhoneLandscape) {
                indicatorTop = offsetTop + gridHeight;
            } else {
                indicatorTop = offsetTop + homeScreenStartTopPadding + gridHeight;
                indicatorLeft = previewImageWidth;
            }
            // Row products show a single show-more icon; other builds draw one dot per page, and
            // only when the list has at least one item.
            if (mIsRowProduct) {
                drawShowMoreIndicator(canvas, indicatorTop, indicatorLeft,
                        homeScreenBottomindicatorHeight, useLightTextColor);
            } else if (launcherItems.size() > 0) {
                int totalScreensCount = launcherItems.get(0).maxScreen + 1;
                drawPageIndicator(canvas, indicatorTop, indicatorLeft,
                        homeScreenBottomindicatorHeight, totalScreensCount, useLightTextColor);
            }
        }
        
        canvas.setBitmap(null);
        
        return copy;
    }

    /**
     * Draws the main-list thumbnail: a strip cut from the wallpaper by getPreviewBg(), with
     * unlabelled icons on a grid whose icon size and gaps are fractions of the strip's width and
     * height. Every item is drawn as an icon whatever its container or type.
     */
    private Bitmap getMainListPreviewImage(Bitmap origin, List<LauncherItem> launcherItems, MaskItem maskItem) {

        Bitmap bkg = getPreviewBg(origin);
        
        Bitmap copy = bkg.copy(Bitmap.Config.ARGB_8888, true);
        
        ThemeUtils.freeBitmap(bkg);
        
        int previewImageWidth = copy.getWidth();
        int previewImageHeight = copy.getHeight();

        Resources resources = mContext.getResources();
        
        // Example: a 300 px wide strip and a ratio of 0.15 give 45 px icons.
        int iconSize = (int) (previewImageWidth * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_size_ratio));
        int paddingLeft = (int) (previewImageWidth * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_start_padding_ratio));
        int paddingTop = (int) (previewImageHeight * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_top_padding_ratio));
        int paddingLeft2 = (int) (previewImageWidth * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_end_padding_ratio));
        int paddingBottom = (int) (previewImageHeight * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_bottom_padding_ratio));
        
        // Phones use their own top padding ratio in place of the one read above.
        if (!ThemeUtils.isPad()) {
            paddingTop = (int) (previewImageHeight * ThemeUtils.getFloat(resources, R.dimen.preview_main_list_image_icon_top_padding_ratio_phone));
        }
        
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        paint.setColor(DEFAULT_TEXT_COLOR);
        paint.setAntiAlias(true);
        if (launcherItems != null) {
            for (LauncherItem item : launcherItems) {
                Rect rect = new Rect();
                // Cells advance by icon size plus gap: with 20 px start padding, 10 px gaps and 45
                // px icons, cellX 2 starts at 20 + 2 * 55 = 130.
                rect.left = paddingLeft + item.cellX * (paddingLeft2 + iconSize);
                rect.top = paddingTop + item.cellY * (paddingBottom + iconSize);
                rect.right = rect.left + iconSize;
                rect.bottom = rect.top + iconSize;
                drawCenteredIconAndText(canvas, paint,
                                item.icon, iconSize, iconSize,
                                (item.isCustomized?new MaskItem():maskItem),
                                null, rect, false, false, true);
            }
        }

        canvas.setBitmap(null);
        return copy;
    }

    // preview image of widget
    private Bitmap getWidgetPreviewImage(Bitmap wallpaperBitmap, List<WidgetLauncherItem> items, int screenOrientation, int cellCount) {
        boolean isLandscape = screenOrientation == 0;
        int width;
        int height;
        int apps_start_padding_l;
        int apps_start_padding_t;
        int right_padding_l;
        int bottom_padding_p;
        int iconSize;

        if (mIsPad) {
            width = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_width_horizontal_pad : R.dimen.preview_widget_width_pad);
            height = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_height_horizontal_pad : R.dimen.preview_widget_height_pad);
            apps_start_padding_l = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_title_start_padding_horizontal_pad : R.dimen.preview_widget_title_start_padding_pad);
            right_padding_l = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_icon_gap_land_horizontal_pad : R.dimen.preview_widget_icon_gap_land_pad);
            bottom_padding_p = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_icon_gap_port_horizontal_pad : R.dimen.preview_widget_icon_gap_port_pad);
            apps_start_padding_t = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_icon_top_padding_horizontal_pad : R.dimen.preview_widget_icon_top_padding_pad);
            iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_size_pad);

        } else {
            width = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_width_horizontal : R.dimen.preview_widget_width);
            height = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_height_horizontal : R.dimen.preview_widget_height);
            apps_start_padding_l = mContext.getResources().getDimensionPixelSize(isLandscape ? R.dimen.preview_widget_title_start_padding_horizontal : R.dimen.preview_widget_title_start_padding);
            // Phones use one set of gaps, top padding and icon size for both orientations; only
            // the overall size and start padding change.
            right_padding_l = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_gap_land);
            bottom_padding_p = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_gap_port);
            apps_start_padding_t = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_top_padding);

            iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_size);
        }

        Bitmap previewBitmap = getStandardBgWidget(wallpaperBitmap, width, height).copy(Bitmap.Config.ARGB_8888, true);
        Canvas myCanvas = new Canvas(previewBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Orientation 0 draws the items before the split index, any other orientation the rest
        int startIndex = isLandscape ? 0 : cellCount;
        int endIndex = isLandscape ? cellCount : items.size();
        if (items != null) {
            for (int i = startIndex; i < endIndex; i++) {
                WidgetLauncherItem item = items.get(i);
                Rect rect = new Rect();
                // Counting from 1, cellY 1 sits at the start padding and each further column adds
                // one icon plus gap: cellY 3 with 48 px icons and 12 px gaps is 120 px in.
                rect.left = apps_start_padding_l + (item.cellY - 1) * (iconSize + right_padding_l);
                rect.top = apps_start_padding_t + (item.cellX - 1) * (iconSize + bottom_padding_p);
                rect.right = rect.left + iconSize;
                rect.bottom = rect.top + iconSize;
                if (item.icon == null || item.icon.isRecycled()) {
                    Log.e("ThemeSettings", "PreviewImageHelper: icon res is recycled, so cannot draw");
                } else {
                    Bitmap bitmap = Bitmap.createScaledBitmap(item.icon, iconSize, iconSize, true);
                    myCanvas.drawBitmap(bitmap, rect.left, rect.top, paint);
                }
            }
        }
        myCanvas.setBitmap(null);

        return compressImage(previewBitmap);
    }

    /**
     * Round-trips the image through an in-memory PNG and returns the decoded copy, or the null
     * input unchanged. The input is recycled only when decoding succeeds; if it fails the result
     * is null and the input is kept.
     */
    private Bitmap compressImage(Bitmap image) {

        if (image == null) {
            return image;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 90, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        if (bitmap != null) {
            IoUtils.closeQuietly(isBm);
            IoUtils.closeQuietly(baos);
            image.recycle();
        }
        return bitmap;
    }

    /**
     * Reads the theme's overlay APK from the product overlay directory and returns the theme
     * info's mask shape name, or null when no theme info came back.
     */
    private String getWallpaperFromApk(String themeName, List<Bitmap> wallpaperList) {
        List<Object> themeResForWall = new ArrayList<Object>();

        ThemeUtils.getContentsFromOverlayApk(themeName, "/system/product/overlay", themeResForWall, true, true, true, mModel);

        // The list holds the wallpapers that decoded, in entry order, and the theme info. A
        // missing wallpaper leaves fewer than two, which the caller rejects.
        ThemeViewModel.ThemeInfo info = null;
        for (Object res : themeResForWall) {
            if (res instanceof Bitmap) {
                wallpaperList.add((Bitmap) res);
            } else if (res instanceof ThemeViewModel.ThemeInfo) {
                info = (ThemeViewModel.ThemeInfo) res;
            }
        }
        themeResForWall.clear();

        return info != null ? info.getMaskShape() : null;
    }

    /**
     * Returns the first object getContentsFromOverlayApk() adds, cast to Bitmap, or null when it
     * adds nothing.
     */
    private Bitmap getWallpaperFromApkWidget(String themeName) {
        List<Object> themeResForWall = new ArrayList<Object>();

        ThemeUtils.getContentsFromOverlayApk(themeName, "/system/product/overlay", themeResForWall, false, true, false, null);

        Bitmap wallpaperBitmap = themeResForWall.isEmpty() ? null : (Bitmap) themeResForWall.get(0);

        themeResForWall.clear();

        return wallpaperBitmap;
    }

    /**
     * Reads single characters of the setting, position 0 as columns and position 2 as rows, so
     * "4x6" gives 4 columns and 6 rows; both stay as they were when the setting is absent or
     * shorter than three characters.
     */
    private void initCellLayout() {
        final String launcherProperty = "extra_new_layout_config";
        String cellLayoutProperty = Settings.System.getString(mContext.getContentResolver(), launcherProperty);
        if (cellLayoutProperty != null && cellLayoutProperty.length() >= 3) {
            cellLayoutRow = Integer.parseInt(String.valueOf(cellLayoutProperty.charAt(2)));
            cellLayoutColumn = Integer.parseInt(String.valueOf(cellLayoutProperty.charAt(0)));
        }

    }

    /**
     * Fits a wallpaper to the preview size. For landscape the standard width and height are
     * swapped, and on phones the wallpaper is also rotated -90 degrees so a portrait image fills
     * the landscape frame. A differing aspect ratio crops the largest centred area of the target
     * ratio and scales it; an equal ratio only scales, or copies when the sizes already match.
     */
    private Bitmap getStandardBg(Bitmap bgBitmap, boolean isLandSpace) {
        Bitmap resultBitmap = null;
        int originWidth = bgBitmap.getWidth();
        int originHeight = bgBitmap.getHeight();

        Bitmap bgTmpBitmap = bgBitmap;
        int standardWidth = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_image_default_width_pad : R.dimen.preview_image_default_width);
        int standardHeight = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_image_default_height_pad : R.dimen.preview_image_default_height);
        if (isLandSpace && !mIsPad) {
            int temp = standardWidth;
            standardWidth = standardHeight;
            standardHeight = temp;

            Matrix m = new Matrix();
            m.setRotate(-90.0f);
            bgTmpBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, originWidth, originHeight, m, false);
            int tempWidth = originWidth;
            originWidth = originHeight;
            originHeight = tempWidth;
        } else if (isLandSpace) {
            int temp = standardWidth;
            standardWidth = standardHeight;
            standardHeight = temp;
        }

        // The ratios are compared with a 1e-8 tolerance so float rounding does not force a crop.
        float value = (float) originWidth / (float) originHeight;
        float portConfigure = (float) standardWidth / (float) standardHeight;

        // Aspect ratios differ: crop the centre, then scale
        if (Math.abs(value - portConfigure) >= 1e-08) {
            // Example: a 1080x2400 wallpaper into a 360x720 frame gives scale = min(3.0, 3.33) =
            // 3.0, a 1080x2160 crop starting at y 120, then a 1/3 scale to 360x720.
            float scale = Math.min(Float.valueOf(originWidth) / Float.valueOf(standardWidth),
                    Float.valueOf(originHeight) / Float.valueOf(standardHeight));
            int wTmp = (int) (scale * standardWidth);
            int hTmp = (int) (scale * standardHeight);
            int x = (originWidth - wTmp) / 2;
            int y = (originHeight - hTmp) / 2;
            Matrix matr = new Matrix();
            float s = 1.0f / scale;
            matr.postScale(s, s);
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, x, y, wTmp, hTmp, matr, false);
        } else if ((standardWidth == originWidth) && (standardHeight == originHeight)) {
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, 0, 0, standardWidth, standardHeight);
        } else {
            // Equal ratios but different sizes: both axes are scaled by their own factor, which
            // are equal here, with filtering.
            float sw = standardWidth / Float.valueOf(originWidth);
            float sh = standardHeight / Float.valueOf(originHeight);
            Matrix matr = new Matrix();
            matr.postScale(sw, sh);
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, 0, 0, originWidth, originHeight, matr, true);
        }

        return resultBitmap;
    }

    /**
     * Cuts the main-list strip from the upper part of the wallpaper without scaling: a centred
     * band of the list width starting pTmp pixels down, with height from the landscape
     * width-to-height ratio. A 600 px list width and a ratio of 0.5 give a 300 px band, starting
     * at x 240 on a 1080 px wallpaper.
     */
    private Bitmap getPreviewBg(Bitmap bgBitmap) {
        int bgWidth = bgBitmap.getWidth();

        Resources res = mContext.getResources();
        int wTmp = res.getDimensionPixelSize(R.dimen.preview_main_list_image_width);
        float whRatio = ThemeUtils.getFloat(res, mIsPad ? R.dimen.preview_image_width_height_ratio_land_pad : R.dimen.preview_image_width_height_ratio_land);
        int hTmp = (int) (wTmp * whRatio);
        int pTmp = res.getDimensionPixelSize(R.dimen.preview_main_list_image_padding_top_in_bg);

        int x = 0;
        // A wallpaper narrower than the list width is used at full width and the band height
        // shrinks with it.
        if (bgWidth < wTmp) {
            hTmp = (int) (bgWidth * whRatio);

        } else {
            x = (bgWidth - wTmp) / 2;
            bgWidth = wTmp;
        }
        return Bitmap.createBitmap(bgBitmap, x, pTmp, bgWidth, hTmp);
    }

    /**
     * Same crop-and-scale as getStandardBg() for an explicit target size, with no rotation.
     */
    private Bitmap getStandardBgWidget(Bitmap bgBitmap, int standardWidth, int standardHeight) {
        int x, y;
        Bitmap resultBitmap = null;
        int originWidth = bgBitmap.getWidth();
        int originHeight = bgBitmap.getHeight();

        Bitmap bgTmpBitmap = bgBitmap;
        float value = (float) originWidth / (float) originHeight;
        float portConfigure = (float) standardWidth / (float) standardHeight;

        // Aspect ratios differ: crop the centre, then scale
        if (Math.abs(value - portConfigure) >= 1e-08) {
            float scale = Math.min(Float.valueOf(originWidth) / Float.valueOf(standardWidth),
                    Float.valueOf(originHeight) / Float.valueOf(standardHeight));
            int wTmp = (int) (scale * standardWidth);
            int hTmp = (int) (scale * standardHeight);
            x = (originWidth - wTmp) / 2;
            y = (originHeight - hTmp) / 2;
            Matrix matr = new Matrix();
            float s = 1.0f / scale;
            matr.postScale(s, s);
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, x, y, wTmp, hTmp, matr, false);
        } else if ((standardWidth == originWidth) && (standardHeight == originHeight)) {
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, 0, 0, standardWidth, standardHeight);
        } else {
            float sw = standardWidth / Float.valueOf(originWidth);
            float sh = standardHeight / Float.valueOf(originHeight);
            Matrix matr = new Matrix();
            matr.postScale(sw, sh);
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, 0, 0, originWidth, originHeight, matr, true);
        }
        return resultBitmap;
    }

    /**
     * Only the listed row and column pairs have their own size. Every other pair, and a phone at
     * 5x4 in portrait, falls back to the 5x4 default.
     */
    private int getIconSizeFromConfig(int rowCount, int columnCount, boolean isLandscape, boolean isPad) {
        int resId = R.dimen.preview_home_5x4_icons_size;
        if (isPad) {
            if (rowCount == 4 && columnCount == 6) {
                resId = R.dimen.preview_home_4x6_pad_icons_size;
            } else if (rowCount == 5 && columnCount == 6) {
                resId = R.dimen.preview_home_5x6_pad_icons_size;
            } else if (rowCount == 4 && columnCount == 5) {
                resId = R.dimen.preview_home_4x5_pad_icons_size;
            }
        } else {
            if (rowCount == 5 && columnCount == 4) {
                if (isLandscape) {
                    resId = R.dimen.preview_home_5x4_horizontal_icons_size;
                }
            } else if (rowCount == 5 && columnCount == 5) {
                resId = isLandscape ? R.dimen.preview_home_5x5_horizontal_icons_size : R.dimen.preview_home_5x5_icons_size;
            } else if (rowCount == 6 && columnCount == 5) {
                resId = isLandscape ? R.dimen.preview_home_6x5_horizontal_icons_size : R.dimen.preview_home_6x5_icons_size;
            }
        }

        return mContext.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Do thumbnail with the ImageShrink class if needed.
     *
     * @param src the original image
     * @param w   expected width
     * @param h   expected height
     * @return A thumbnail for the specified image.
     */
    public static Bitmap shrinkBitmapIfNeeded(Bitmap src, int w, int h) {
        if (w <= 0 || h <= 0) {
            Log.e("ThemeSettings", "PreviewImageHelper:shrinkBitmapIfNeeded: target width or height is 0");
            return src;
        }

        int sw = src.getWidth();
        int sh = src.getHeight();
        Bitmap b;

        float scaleW = (float) w / sw;
        float scaleH = (float) h / sh;
        if (w < sw && h < sh) {
            b = (new ImageShrink(src)).getShrinkBitmap(w, h);
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);
            b = Bitmap.createBitmap(src, 0, 0, sw, sh, matrix, true);
        }

        return b;
    }

    /**
     * Composes a masked icon on a new standardW by standardH bitmap. The icon, shrunk to leave
     * iconOffset on each side, is drawn first; DST_IN keeps it only where the mask is opaque;
     * DST_OVER adds the background underneath; the foreground is drawn plainly on top. A 60 px
     * target with offset 6 shrinks the icon to 48 px.
     */
    private Bitmap AddMaskForIcon(Bitmap img, MaskItem mask, int standardW, int standardH) {
        Bitmap background = mask.backgroundImg;
        Bitmap foreground = mask.foregroundImg;
        Bitmap mask_mask = mask.maskImg;
        int img_offset = mask.iconOffset;
        Bitmap scaledIcon = shrinkBitmapIfNeeded(img, standardW - img_offset * 2, standardH - img_offset * 2);

        Canvas maskCanvas = mCanvas;
        Paint paint = mPaint;
        Bitmap result = Bitmap.createBitmap(standardW, standardH, Bitmap.Config.ARGB_8888);
        // Every use of the shared mCanvas and mPaint stays inside this block, so concurrent calls
        // on this helper can't retarget the canvas mid-draw.
        synchronized (mCanvas) {
            maskCanvas.setBitmap(result);
            maskCanvas.drawBitmap(scaledIcon, img_offset, img_offset, null);
            if (mask_mask != null) {
                if ((mask_mask.getWidth() != standardW) || (mask_mask.getHeight() != standardH)) {
                    // Rescaled mask layers are local copies; the MaskItem keeps its original
                    // images, so each call rescales again.
                    mask_mask = Bitmap.createScaledBitmap(mask_mask, standardW, standardH, true);
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                maskCanvas.drawBitmap(mask_mask, 0, 0, paint);
            }
            if (background != null) {
                if ((background.getWidth() != standardW) || (background.getHeight() != standardH)) {
                    background = Bitmap.createScaledBitmap(background, standardW, standardH, true);
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                maskCanvas.drawBitmap(background, 0, 0, paint);
            }
            if (foreground != null) {
                if ((foreground.getWidth() != standardW) || (foreground.getHeight() != standardH)) {
                    foreground = Bitmap.createScaledBitmap(foreground, standardW, standardH, true);
                }
                maskCanvas.drawBitmap(foreground, 0, 0, null);
            }
            maskCanvas.setBitmap(null);
            return result;
        }
    }

    /**
     * Returns an icon of exactly the target size: masked when the MaskItem is valid, otherwise
     * rescaled only when the size differs, in which case img itself can be returned.
     */
    private Bitmap getScaledIcon(Bitmap img, MaskItem mask, int standardW, int standardH) {
        int originWidth = img.getWidth();
        int originHeight = img.getHeight();
        Bitmap IcoBitmap = img;
        if (mask.isValid) {
            IcoBitmap = AddMaskForIcon(img, mask, standardW, standardH);
        } else {
            if ((originWidth != standardW) || (originHeight != standardH)) {
                IcoBitmap = Bitmap.createScaledBitmap(img, standardW, standardH, true);
            }
        }
        return IcoBitmap;
    }

    /**
     * Draws a vertical line heightOffset long, centred in iconRect, translucent white when
     * dockDark is true and translucent black otherwise. Callers pass the light-text flag, which is
     * true over a dark wallpaper. It changes paint's colour and stroke width.
     */
    private void drawDockSplitLine(Canvas myCanvas, Paint paint, Rect iconRect, boolean dockDark, int width, int heightOffset) {
        if (dockDark) {
            paint.setColor(0x66FFFFFF);
        } else {
            paint.setColor(0x66000000);
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f * width);
        myCanvas.drawLine((iconRect.right + iconRect.left) * 1.0f / 2, (iconRect.top + iconRect.bottom - heightOffset) * 1.0f / 2,
                (iconRect.right + iconRect.left) * 1.0f / 2, (iconRect.top + iconRect.bottom + heightOffset) * 1.0f / 2, paint);
    }

    /**
     * Two layouts. Normally the icon and optional label are stacked and centred together in
     * iconRect. With isRightDock the icon sits at a fixed inset, or centred when twoLine is set,
     * and the label goes to its right at mid-height. The label's y is its vertical centre,
     * converted to a baseline from the font metrics; paint keeps the text settings made here.
     */
    private void drawCenteredIconAndText(Canvas myCanvas, Paint paint, Bitmap icon, int iconWidth, int iconHeight,
                                         MaskItem mask, String iconName, Rect iconRect, boolean isRightDock, boolean twoLine, boolean useLightTextColor) {
        int textHeight = 0;
        int topPadding = 0;
        boolean hasText = !TextUtils.isEmpty(iconName);
        Rect textBounds = new Rect(0, 0, 0, 0);
        int iconX;
        int iconY;
        int textX;
        int textY;
        iconX = iconRect.left;
        iconY = iconRect.top;
        // drawBitmap() applies the paint's alpha, so the icon is drawn with the alpha of
        // DEFAULT_TEXT_COLOR.
        paint.setColor(DEFAULT_TEXT_COLOR);

        if (hasText) {
            paint.setAntiAlias(true);
            paint.setTextSize(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_font_size_pad : R.dimen.preview_home_icon_font_size));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.getTextBounds(iconName, 0, iconName.length(), textBounds);
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_text_top_padding_pad : R.dimen.preview_home_icon_text_top_padding);
        }

        if (isRightDock) {
            iconX += twoLine ? (iconRect.width() - iconWidth) / 2 : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_start_padding);
            iconY += (iconRect.height() - iconHeight) / 2;
        } else {
            textHeight = textBounds.height();
            // Example: a 48 px icon, 14 px text and a 6 px gap need 68 px, so in a 100 px tall
            // cell the icon starts 16 px down.
            int iconTextHeight = iconHeight + textHeight + topPadding;
            iconX += ((iconRect.width() - iconWidth) / 2);
            iconY += ((iconRect.height() - iconTextHeight) / 2);
        }


        if (icon == null || icon.isRecycled()) {
            Log.e("ThemeSettings", "PreviewImageHelper: icon not found");
        } else {
            Bitmap bitmapScaled = getScaledIcon(icon, mask, iconWidth, iconHeight);
            myCanvas.drawBitmap(bitmapScaled, iconX, iconY, paint);
        }

        if (isRightDock) {
            textX = iconX + iconWidth + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_text_start_padding);
            textY = iconRect.top + iconRect.height() / 2;
        } else {
            textX = iconRect.left + (iconRect.width() - textBounds.width()) / 2;
            textY = iconY + iconHeight + topPadding;
        }

        paint.setColor(useLightTextColor ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
        if (hasText) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float descent = fontMetrics.descent;
            // Offset that centres the text vertically on textY
            int baseLine = (int) ((descent - fontMetrics.ascent) / 2.0f - descent);
            myCanvas.drawText(iconName, textX, textY + baseLine, paint);
        }
    }

    /**
     * Draws a folder as the bundled folder drawable with up to max_rows * max_cols item icons in a
     * grid, each scaled and masked to a sub_item_width square, plus the title below it or, with
     * isDock, to its right. A null list draws nothing, not even the title; an empty list draws
     * only the title.
     */
    private void drawFolder(Canvas canvas, Paint p, Rect area, int icon_width, int icon_height, List<FolderItem> list, MaskItem mask, String title, boolean isDock, boolean isLight) {
        boolean hasText = !TextUtils.isEmpty(title);
        Rect textRect = new Rect(0, 0, 0, 0);

        int x = area.left;
        int y = area.top;

        if (list == null) {
            return;
        }

        int textHeight = 0;
        if (hasText) {
            p.setAntiAlias(true);
            p.setTextSize(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_font_size_pad : R.dimen.preview_home_icon_font_size));
            p.setTextAlign(Paint.Align.LEFT);
            p.getTextBounds(title, 0, title.length(), textRect);
            textHeight = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_text_top_padding_pad : R.dimen.preview_home_icon_text_top_padding);
        }
        int totalHeight = icon_height + textRect.height() + textHeight;

        if (list.size() > 0) {
            int max_cols = mContext.getResources().getInteger(R.integer.preview_home_icon_folder_max_column);
            int max_rows = mContext.getResources().getInteger(R.integer.preview_home_icon_folder_max_row);
            // Example: a 60 px folder, a 6 px offset and 3 columns give (60 - 12) / 3 = 16 px per
            // item icon.
            int sub_item_width = (icon_width - mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_folder_subitem_offset) * 2) / max_cols;
            int xStart;
            int yStart;
            if (isDock) {
                xStart = x + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_start_padding);
                yStart = y + (area.height() - icon_height) / 2;
            } else {
                xStart = x + (area.width() - icon_width) / 2;
                yStart = y + (area.height() - totalHeight) / 2;
            }
            Rect iconRect = new Rect();
            iconRect.left = xStart;
            iconRect.right = iconRect.left + icon_width;
            iconRect.top = yStart;
            iconRect.bottom = iconRect.top + icon_height;

            Drawable icon;
            if (isLight) {
                icon = mContext.getDrawable(R.drawable.home_folder);
            } else {
                icon = mContext.getDrawable(R.drawable.home_folder_dark);
            }
            icon.setBounds(iconRect);
            icon.draw(canvas);

            // The item grid is centred in the folder icon; rows use the same sub_item_width as
            // columns, so the cells are square.
            x = xStart + (icon_width - sub_item_width * max_cols) / 2;
            y = yStart + (icon_height - sub_item_width * max_rows) / 2;
            for (int i = 0; i < list.size(); i++) {
                if (i >= max_cols * max_rows) {
                    break;
                }
                int x_item = x + i % max_cols * sub_item_width;
                int y_item = y + i / max_cols * sub_item_width;

                Bitmap item = list.get(i).icon;
                if (item != null && !item.isRecycled()) {
                    canvas.drawBitmap(getScaledIcon(item, mask, sub_item_width, sub_item_width), x_item, y_item, p);
                }
            }
        }

        if (hasText) {
            int text_x;
            int text_y;
            if (isDock) {
                text_x = area.left + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_start_padding) + icon_width + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_text_start_padding);
                text_y = area.top + (area.height() / 2);
            } else {
                text_x = area.left + (area.width() - textRect.width()) / 2;
                // Here textHeight holds the text top padding rather than a height, so the label
                // centre sits that far below the icon.
                text_y = area.top + (area.height() - totalHeight) / 2 + icon_height + textHeight;
            }

            Paint.FontMetrics fontMetrics = p.getFontMetrics();
            float descent = fontMetrics.descent;
            float ascent = fontMetrics.ascent;
            float baseline = (descent - ascent) / 2 - descent;

            int baseBottom = text_y + (int) baseline;
            canvas.drawText(title, text_x, baseBottom, p);
        }
    }

    /**
     * isColor true means colorId is already a colour value, false means it is a colour resource to
     * resolve. Only a VectorDrawable is tinted; any other drawable keeps its colours.
     */
    private void setColorForVectorDrawable(Drawable bitmapDrawable, int colorId, boolean isColor) {
        if(bitmapDrawable instanceof VectorDrawable) {
            int color = isColor ? colorId : mContext.getColor(colorId);
            bitmapDrawable.setTint(color);
        }
    }

    /**
     * Lays out one first-page icon, one selected icon and total - 2 unselected dots in a row,
     * centred between 0 and width, separated by itemPadding and each centred vertically in the
     * band from y to y + height. isLight picks the light colour set. The first two icons are drawn
     * whatever total is.
     */
    private void drawPageIndicator(Canvas canvas, int y, int width, int height, int total, boolean isLight) {
        Drawable iconHeathNormal = mContext.getResources().getDrawable(mIsPad ? R.drawable.ic_page_health_pad : R.drawable.ic_page_health);
        Drawable iconSelected = mContext.getResources().getDrawable(mIsPad ? R.drawable.ic_page_selected_pad : R.drawable.ic_page_selected);
        Drawable iconUnselected = mContext.getResources().getDrawable(mIsPad ? R.drawable.ic_page_unselected_pad : R.drawable.ic_page_unselected);

        if (isLight) {
            setColorForVectorDrawable(iconHeathNormal, R.color.preview_home_ic_pager_health_color, false);
            setColorForVectorDrawable(iconSelected, R.color.preview_home_ic_pager_selected_color, false);
            setColorForVectorDrawable(iconUnselected, R.color.preview_home_ic_pager_unselected_color, false);
        } else {
            setColorForVectorDrawable(iconHeathNormal, R.color.preview_home_ic_pager_health_color_dark, false);
            setColorForVectorDrawable(iconSelected, R.color.preview_home_ic_pager_selected_color_dark, false);
            setColorForVectorDrawable(iconUnselected, R.color.preview_home_ic_pager_unselected_color_dark, false);
        }

        int itemPadding = mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_indicator_item_padding);
        int totalWidth = 0;
        // Example: three 10 px icons with 8 px padding give 10 + 10 + 10 * 1 + 8 * 2 = 46 px.
        totalWidth = iconHeathNormal.getIntrinsicWidth() + iconSelected.getIntrinsicWidth() + iconUnselected.getIntrinsicWidth() * (total - 2) + itemPadding * (total - 1);

        int xBegin = (width - totalWidth) / 2;
        int yBegin = 0;

        Rect area = new Rect();
        int x = xBegin;
        yBegin = y + (height - iconHeathNormal.getIntrinsicHeight()) / 2;
        area.set(x, yBegin, x + iconHeathNormal.getIntrinsicWidth(), yBegin + iconHeathNormal.getIntrinsicHeight());
        iconHeathNormal.setBounds(area);
        iconHeathNormal.draw(canvas);

        x = x + iconHeathNormal.getIntrinsicWidth() + itemPadding;
        yBegin = y + (height - iconSelected.getIntrinsicHeight()) / 2;
        area.set(x, yBegin, x + iconSelected.getIntrinsicWidth(), yBegin + iconSelected.getIntrinsicHeight());
        iconSelected.setBounds(area);
        iconSelected.draw(canvas);

        x = x + iconSelected.getIntrinsicWidth() + itemPadding;
        yBegin = y + (height - iconUnselected.getIntrinsicHeight()) / 2;
        for (int i = 0; i < total - 2; i++) {
            area.set(x, yBegin, x + iconUnselected.getIntrinsicWidth(), yBegin + iconUnselected.getIntrinsicHeight());
            iconUnselected.setBounds(area);
            iconUnselected.draw(canvas);
            x = x + iconUnselected.getIntrinsicWidth() + itemPadding;
        }
    }

    /**
     * One show-more icon, tinted for the wallpaper and centred in the band, horizontally between 0
     * and width.
     */
    private void drawShowMoreIndicator(Canvas canvas, int y, int width, int height, boolean isLight) {
        // Show More icon
        Drawable icon = mContext.getDrawable(R.drawable.ic_show_more_indicator);

        if (isLight) {
            setColorForVectorDrawable(icon, R.color.preview_home_ic_show_more_color, false);
        } else {
            setColorForVectorDrawable(icon, R.color.preview_home_ic_show_more_color_dark, false);
        }

        Rect area = new Rect();
        int x = 0, y1 = 0;
        x = (width - icon.getIntrinsicWidth()) / 2;
        y1 = y + (height - icon.getIntrinsicHeight()) / 2;
        area.left = x;
        area.top = y1;
        area.right = area.left + icon.getIntrinsicWidth();
        area.bottom = area.top + icon.getIntrinsicHeight();

        icon.setBounds(area);
        icon.draw(canvas);
    }

    /**
     * Measures the fixed sample time "10:12" at size sz in one of two bundled asset typefaces and
     * returns its bounds moved to the origin, so only width and height carry meaning.
     */
    private Rect getTimeDrawingRect(int sz, boolean isGenericStyle) {
        Rect ret = new Rect();
        Paint p = new Paint();
        p.setAntiAlias(true);
        if(isGenericStyle){
            p.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "QiheiLenovoNumber-40S.ttf"));
        }else{
            p.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "LenovoDigital.ttf"));
        }
        p.setTextSize(sz);

        p.getTextBounds("10:12", 0, 5, ret);
        ret.right -= ret.left;
        ret.left = 0;
        ret.bottom -= ret.top;
        ret.top = 0;

        return ret;
    }

    /**
     * Draws "10:12" in the digital asset typeface with y as the text's vertical centre: the
     * baseline is y + (descent - ascent) / 2 - descent. Ascent -40 and descent 10 give an offset
     * of 15, so a centre of 100 draws at baseline 115. Typeface, size, alignment and colour stay
     * set on p.
     */
    private void drawTimeWidget(Canvas canvas, Paint p, int sz, int x, int y, boolean isLight) {
        p.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "LenovoDigital.ttf"));
        p.setTextSize(sz);

        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(isLight ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float baseline = (descent - ascent) / 2 - descent;

        int baseBottom = y + (int) baseline;
        canvas.drawText("10:12", x, baseBottom, p);
    }

    /**
     * Measures the date string with the default typeface at size sz and moves the bounds to the
     * origin.
     */
    private Rect getDateDrawingRect(int sz) {
        Rect ret = new Rect();
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(sz);

        String text = mContext.getString(R.string.preview_lockscreen_date_text);
        p.getTextBounds(text, 0, text.length(), ret);
        ret.right -= ret.left;
        ret.left = 0;
        ret.bottom -= ret.top;
        ret.top = 0;

        return ret;
    }

    /**
     * Draws dateStr with the default typeface, always at the phone date font size, using the same
     * centre-to-baseline offset as drawTimeWidget().
     */
    private void drawDateWidget(Canvas canvas, Paint p, int x, int y, String dateStr, boolean isLight) {
        p.setTypeface(null);
        p.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.preview_date_font_size));

        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(isLight ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float baseline = (descent - ascent) / 2 - descent;

        int baseBottom = y + (int) baseline;

        canvas.drawText(dateStr, x, baseBottom, p);
    }

    /**
     * isLandscape switches to the "horizontal" set of bar padding, height and text size.
     */
    private void drawSearchBar(Canvas canvas, Paint p, Rect area, boolean isLandscape, boolean isLight) {
        Drawable searchbar;
        // isLight picks the light bar drawable and the search-bar text colour; otherwise the dark
        // drawable and the dark text colour.
        if (isLight) {
            searchbar = mContext.getDrawable(R.drawable.home_search_bar);
        } else {
            searchbar = mContext.getDrawable(R.drawable.home_search_bar_dark);
        }

        int width_padding = isLandscape ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_width_horizontal_padding)
                : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_width_padding);
        int height = isLandscape ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_height_horizontal) : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_height);

        Rect bound = new Rect();

        // The bar is inset by width_padding on both sides and centred vertically at a fixed
        // height: a 320 px wide area with 16 px padding gives a 288 px bar.
        int left = area.left + width_padding;
        bound.left = left;
        int top = area.top + (area.bottom - area.top - height) / 2;
        bound.top = top;
        bound.right = left + area.right - area.left - width_padding * 2;
        bound.bottom = top + height;

        searchbar.setBounds(bound);
        searchbar.draw(canvas);

        int text_x = bound.left + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_padding);
        int text_size = isLandscape ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_size_horizontal) :
                mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_size);

        p.setColor(isLight ? mContext.getColor(R.color.preview_home_searchbar_text_color) : mContext.getColor(R.color.preview_light_wallpaper_text_color));
        p.setTextSize(text_size);
        p.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float baseline = (descent - ascent) / 2 - descent;

        // height_max is the baseline that centres the hint text vertically in the bar.
        int height_max = bound.top + (bound.bottom - bound.top) / 2 + (int) baseline;
        canvas.drawText(mContext.getString(R.string.preview_home_searchbar_text), text_x, height_max, p);
    }

    /**
     * Draw the performance widget
     *
     * @param canvas Canvas that used for draw
     * @param paint Paint that used for draw
     * @param clickImageWidth The click part width
     * @param clickImageLeft The click part left position
     * @param clickImageTop the click part top position
     * @param clickImageHeight the click part height
     * @param isHorizontal is horizontal orientation
     */
    private void drawPerformanceWidget(Canvas canvas, Paint paint, int clickImageWidth,
                                       int clickImageHeight, int clickImageLeft, int clickImageTop,
                                       boolean isHorizontal, boolean onlyPadStyle, boolean useLightTextColor) {
        // Pad style: time at the left, date beside it after one bar width and gap, then two labels
        // on one row with a node bar under each, all left-aligned from the weather left padding.
        // The time is measured in the same typeface drawTimeWidget() uses.
        if (onlyPadStyle) {//Pad style.
            int pad_time_size = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_time_font_size_horizontal_pad
                            : R.dimen.preview_home_time_font_size_pad);
            int pad_date_size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_date_font_size_pad);
            int performance_bar_bar_width = mContext.getResources()
                    .getDimensionPixelSize(isHorizontal ?
                            R.dimen.preview_home_performance_bar_width_horizontal_pad :
                            R.dimen.preview_home_performance_bar_width);

            int pad_performance_text_size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_performance_font_size_pad);
            int pad_performance_text_top_padding = mContext.getResources()
                    .getDimensionPixelSize(isHorizontal ? R.dimen.preview_performance_text_top_padding_horizontal_pad :
                            R.dimen.preview_performance_text_top_padding_pad);
            int performance_bar_top_padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_performance_top_padding_pad);
            int performance_bar_height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_height_pad);
            int pad_performance_text_space = mContext.getResources()
                    .getDimensionPixelSize(isHorizontal ? R.dimen.preview_performance_text_to_text_gap_horizontal_pad :
                            R.dimen.preview_performance_text_to_text_gap_pad);
            Rect rect = getTimeDrawingRect(pad_time_size, false);
            paint.setColor(useLightTextColor ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
            int pad_home_weather_left_padding = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_weather_left_padding_horizontal :
                            R.dimen.preview_home_weather_left_padding);
            // text_y is the time's centre, chosen so the whole stack of time, gap, label, gap and
            // bar is centred in the widget height.
            int text_y = clickImageTop + (clickImageHeight - (rect.height() + pad_performance_text_top_padding
                    + pad_performance_text_size + performance_bar_top_padding + performance_bar_height)) / 2
                    + rect.height() / 2;
            int performance_x_start = clickImageLeft + pad_home_weather_left_padding;//Text left is the position of performance bar
            drawTimeWidget(canvas, paint, pad_time_size, performance_x_start, text_y, useLightTextColor);
            int date_text_y = text_y + (rect.height() / 2 - pad_date_size / 2);
            int date_text_x = performance_x_start + (performance_bar_bar_width + pad_performance_text_space);
            drawDateWidget(canvas, paint, date_text_x, date_text_y,
                    mContext.getString(R.string.preview_lockscreen_date_text), useLightTextColor);

            paint.setTextSize(pad_performance_text_size);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            text_y += rect.height() / 2 + pad_performance_text_top_padding + pad_performance_text_size / 2;
            if (isHorizontal) {
                canvas.drawText(
                        mContext.getString(R.string.preview_home_performance_gpu_text_horizontal),
                        performance_x_start, text_y + (int) offset, paint);
            } else {
                canvas.drawText(mContext.getString(R.string.preview_home_performance_gpu_text),
                        performance_x_start, text_y + (int) offset, paint);
            }
            if (isHorizontal) {
                canvas.drawText(
                        mContext.getString(R.string.preview_home_performance_cpu_text_horizontal),
                        date_text_x, text_y + (int) offset, paint);
            } else {
                canvas.drawText(mContext.getString(R.string.preview_home_performance_cpu_text),
                        date_text_x, text_y + (int) offset, paint);
            }
            text_y += pad_performance_text_size / 2 + performance_bar_top_padding;
            int performance_bar_node_width = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_performance_bar_node_width_horizontal_pad :
                            R.dimen.preview_home_performance_bar_node_width);
            int performance_bar_node_dash = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_performance_bar_node_dash_horizontal_pad :
                            R.dimen.preview_home_performance_bar_node_dash);
            Drawable before = mContext.getDrawable(R.drawable.before);
            int left_pos = performance_x_start, node_index = 0;
            // The first bar is 13 filled nodes followed by 7 empty ones; the second, starting at
            // the date column, is 10 filled and 10 empty. Each empty run continues from the last
            // filled node's position.
            for (int i = 0; i < 13; i++) {
                node_index = i;
                left_pos = performance_x_start + (performance_bar_node_width + performance_bar_node_dash)
                        * node_index;
                rect.left = left_pos;
                rect.right = left_pos + performance_bar_node_width;
                rect.top = text_y;
                rect.bottom = text_y + performance_bar_height;
                before.setBounds(rect);
                before.draw(canvas);
            }

            Drawable rest;
            if (useLightTextColor) {
                rest = mContext.getDrawable(R.drawable.rest_dark);
            } else {
                rest = mContext.getDrawable(R.drawable.rest);
            }

            for (int i = 1; i <= 7; i++) {
                left_pos += (performance_bar_node_width + performance_bar_node_dash);
                rect.left = left_pos;
                rect.right = left_pos + performance_bar_node_width;
                rect.top = text_y;
                rect.bottom = text_y + performance_bar_height;
                rest.setBounds(rect);
                rest.draw(canvas);
            }

            for (int i = 0; i < 10; i++) {
                node_index = i;
                left_pos = date_text_x + (performance_bar_node_width + performance_bar_node_dash) * node_index;
                rect.left = left_pos;
                rect.right = left_pos + performance_bar_node_width;
                rect.top = text_y;
                rect.bottom = text_y + performance_bar_height;
                before.setBounds(rect);
                before.draw(canvas);
            }

            for (int i = 1; i <= 10; i++) {
                left_pos += (performance_bar_node_width + performance_bar_node_dash);
                rect.left = left_pos;
                rect.right = left_pos + performance_bar_node_width;
                rect.top = text_y;
                rect.bottom = text_y + performance_bar_height;
                rest.setBounds(rect);
                rest.draw(canvas);
            }
        } else {//cell style
            int home_performance_time_size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_time_size);
            Rect rect = getTimeDrawingRect(home_performance_time_size, false);
            int home_performance_date_size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_date_size);
            Rect date_rect = getDateDrawingRect(home_performance_date_size);
            int home_performance_text_size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_performance_font_size);
            paint.setColor(useLightTextColor ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
            int rect_group_height = rect.height() + date_rect.height()
                    + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_time_date_space);
            int home_date_performance_space = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_date_performance_space);
            int performance_bar_width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_width);
            int performance_bar_height = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_height);
            int time_date_space = isHorizontal ? mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_time_date_space_horizontal) :
                    mContext.getResources().getDimensionPixelSize(
                            R.dimen.preview_home_performance_time_date_space);
            int text_space = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_top_padding);
            int tip_row = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_tip_top_padding);

            // The time starts 8 px right of where the centring formula puts it; the date below
            // uses the same formula without that shift.
            int text_x = clickImageLeft + ((clickImageWidth - rect.width() - home_date_performance_space
                    - performance_bar_width) / 2) + 8;
            int text_y = clickImageTop + (clickImageHeight - rect_group_height) / 2;
            int text_y_time = text_y + rect.height() / 2;
            drawTimeWidget(canvas, paint, home_performance_time_size, text_x, text_y_time, useLightTextColor);
            int text_x_date = clickImageLeft + ((clickImageWidth - date_rect.width() - home_date_performance_space
                    - performance_bar_width) / 2);
            int text_y_date = text_y_time + rect.height() / 2 + time_date_space + date_rect.height() / 2;
            drawDateWidget(canvas, paint, text_x_date, text_y_date,
                    mContext.getString(R.string.preview_lockscreen_date_text), useLightTextColor);

            // The translation lets labels and bars use local coordinates starting beside the date,
            // one third of the time height below the block top; restore() undoes it.
            canvas.save();
            canvas.translate(text_x_date + date_rect.width() + home_date_performance_space,
                    text_y + rect.height() / 3);
            int performance_bar_node_width = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_node_width);
            int performance_bar_node_dash = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_performance_bar_node_dash);

            paint.setTextSize(home_performance_text_size);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            canvas.drawText(
                    mContext.getString(R.string.preview_home_performance_gpu_text),
                    0, (int) offset, paint);
            text_space += home_performance_text_size / 2;
            Drawable before = mContext.getDrawable(R.drawable.before);
            int node_x = 0;
            for (int i = 0; i < 13; i++) {
                node_x = (performance_bar_node_width + performance_bar_node_dash) * i;
                rect.left = node_x;
                rect.right = node_x + performance_bar_node_width;
                rect.top = text_space;
                rect.bottom = text_space + performance_bar_height;
                before.setBounds(rect);
                before.draw(canvas);
            }

            Drawable rest;
            if (useLightTextColor) {
                rest = mContext.getDrawable(R.drawable.rest_dark);
            } else {
                rest = mContext.getDrawable(R.drawable.rest);
            }
            for (int i = 1; i <= 7; i++) {
                node_x += (performance_bar_node_width + performance_bar_node_dash);
                rect.left = node_x;
                rect.right = node_x + performance_bar_node_width;
                rect.top = text_space;
                rect.bottom = text_space + performance_bar_height;
                rest.setBounds(rect);
                rest.draw(canvas);
            }

            text_space += tip_row + performance_bar_height + home_performance_text_size / 2;
            canvas.drawText(
                    mContext.getString(R.string.preview_home_performance_cpu_text),
                    0, text_space + (int) offset, paint);

            // Moves text_space so the second bar sits as far below the second label as the first
            // bar sits below the first, whose label was drawn at local y 0.
            text_space = text_space + text_space - tip_row - performance_bar_height
                    - home_performance_text_size / 2;
            for (int i = 0; i < 10; i++) {
                node_x = (performance_bar_node_width + performance_bar_node_dash) * i;
                rect.left = node_x;
                rect.right = node_x + performance_bar_node_width;
                rect.top = text_space;
                rect.bottom = text_space + performance_bar_height;
                before.setBounds(rect);
                before.draw(canvas);
            }
            for (int i = 1; i <= 10; i++) {
                node_x += (performance_bar_node_width + performance_bar_node_dash);
                rect.left = node_x;
                rect.right = node_x + performance_bar_node_width;
                rect.top = text_space;
                rect.bottom = text_space + performance_bar_height;
                rest.setBounds(rect);
                rest.draw(canvas);
            }

            canvas.restore();
        }
    }

    /**
     * Draw the weather widget
     *
     * @param canvas Canvas that used for draw
     * @param paint Paint that used for draw
     * @param clickImageWidth The click part width
     * @param clickImageLeft The click part left position
     * @param clickImageTop the click part top position
     * @param clickImageHeight the click part height
     * @param isHorizontal is horizontal orientation
     */
    private void drawWeatherWidget(Canvas canvas, Paint paint, int clickImageWidth,
                                   int clickImageHeight, int clickImageLeft, int clickImageTop,
                                   boolean isHorizontal, boolean onlyPadStyle, boolean useLightTextColor) {
        // Three layouts: pad style (time, date, then a rounded backing with icon and text, all
        // left-aligned), landscape (time and date side by side, icon and text below the date), and
        // portrait (time, date, icon stacked and centred). Font sizes follow mIsPad while the
        // layout follows onlyPadStyle, which the home preview also passes as mIsPad.
        int home_time_size = mContext.getResources().getDimensionPixelSize(
                mIsPad ? R.dimen.preview_home_time_font_size_pad :
                        R.dimen.preview_home_time_font_size);
        Rect rect = getTimeDrawingRect(home_time_size, false);
        int home_date_size = mContext.getResources().getDimensionPixelSize(mIsPad ?
                R.dimen.preview_date_font_size_pad : R.dimen.preview_date_font_size);
        Rect date_rect = getDateDrawingRect(home_date_size);
        int home_weather_text_size = mContext.getResources().getDimensionPixelSize(
                mIsPad ? R.dimen.preview_home_weather_text_font_size_pad :
                        R.dimen.preview_home_weather_text_font_size);
        paint.setColor(useLightTextColor ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
        if (onlyPadStyle) {
            int home_weather_date_top_padding = mContext.getResources()
                    .getDimensionPixelSize(isHorizontal ? R.dimen.preview_home_weather_date_top_padding_horizontal_pad :
                            R.dimen.preview_home_weather_date_top_padding_pad);
            int pad_home_weather_left_padding = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_weather_left_padding_horizontal :
                            R.dimen.preview_home_weather_left_padding);
            // The group height used for vertical centring counts the date height twice plus the
            // date and weather paddings.
            int rect_group_height = rect.height() + date_rect.height() * 2 + home_weather_date_top_padding
                    + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_top_padding_pad);
            int left = clickImageLeft + pad_home_weather_left_padding;
            int top = clickImageTop + (clickImageHeight - rect_group_height) / 2;
            int text_y = top + rect.height() / 2;
            drawTimeWidget(canvas, paint, home_time_size, left, text_y, useLightTextColor);
            text_y += (rect.height() / 2 + home_weather_date_top_padding + date_rect.height() / 2);
            // Row products show their own pad date string.
            drawDateWidget(canvas, paint, left, text_y,
                    mIsRowProduct ? mContext.getString(R.string.preview_home_date_text_pad_row) :
                            mContext.getString(R.string.preview_home_date_text_pad), useLightTextColor);

            text_y += mContext.getResources()
                    .getDimensionPixelSize(R.dimen.preview_home_weather_top_padding_pad);
            Drawable bg;
            if (useLightTextColor) {
                bg = mContext.getDrawable(R.drawable.weather_bg_pad);
            } else {
                bg = mContext.getDrawable(R.drawable.weather_bg_pad_dark);
            }
            // The background is drawn before the icon and text, so they stay on top of it.
            rect.left = left;
            rect.top = text_y - mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_bg_top_padding);
            rect.right = rect.left + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_bg_width);
            rect.bottom = rect.top + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_bg_height);
            bg.setBounds(rect);
            bg.setFilterBitmap(true);
            bg.draw(canvas);
            int weather_bg_left_padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_bg_left_padding);
            Drawable weather = mContext.getDrawable(R.drawable.ic_home_weather);
            rect.left = left + weather_bg_left_padding;
            rect.right = rect.left + weather.getIntrinsicWidth();
            rect.top = text_y;
            rect.bottom = text_y + weather.getIntrinsicHeight();
            weather.setBounds(rect);
            weather.draw(canvas);

            int text_x = rect.right + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_right_padding);
            int text_center_y = rect.top + rect.height() / 2 + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_icon_text_extra_padding_top);
            paint.setTextSize(home_weather_text_size);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            canvas.drawText(mContext.getString(R.string.preview_home_weather_text_pad),
                    text_x, text_center_y + (int) offset, paint);

            return;
        }

        int text_space = 0;
        if (isHorizontal) {
            int home_date_top_padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_date_top_padding_horizontal);
            int rect_group_width = rect.width() + date_rect.width()
                    + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_date_left_padding);
            // Landscape: time and date side by side with the pair centred, so a 200 px time, 100
            // px date and 10 px gap in a 500 px area start at (500 - 310) / 2 = 95.
            int left = clickImageLeft + (clickImageWidth - rect_group_width) / 2;
            int text_y = clickImageTop + (clickImageHeight - rect.height()) / 2
                    + rect.height() / 2 + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_widget_extra_top_padding);
            drawTimeWidget(canvas, paint, home_time_size, left, text_y, useLightTextColor);
            left += rect.width() + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_date_left_padding);
            // The date's centre is set so its top lines up with the time's top.
            text_y = text_y - rect.height() / 2 + date_rect.height() / 2;
            drawDateWidget(canvas, paint, left, text_y,
                    mContext.getString(R.string.preview_lockscreen_date_text), useLightTextColor);

            text_space = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_top_padding_horizontal);
            text_y += text_space;
            Drawable weather = mContext.getDrawable(R.drawable.ic_home_weather);
            int weatherIconSize = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_icon_size_horizontal);
            int icon_padding_top = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_icon_text_top_padding);

            rect.left = left;
            rect.right = left + weatherIconSize;
            rect.top = text_y + icon_padding_top;
            rect.bottom = rect.top + weatherIconSize;
            weather.setBounds(rect);
            weather.draw(canvas);

            text_space = rect.right + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_right_padding);
            text_y = rect.top + rect.height() / 2;
            paint.setTextSize(home_weather_text_size);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            canvas.drawText(mContext.getString(R.string.preview_home_weather_text),
                    text_space, text_y + (int) offset, paint);
            return;
        }

        int home_weather_date_top_padding = mContext.getResources().getDimensionPixelSize(
                R.dimen.preview_home_weather_date_top_padding);
        int rect_group_height = rect.height() + date_rect.height() * 2 + home_weather_date_top_padding
                + mContext.getResources().getDimensionPixelSize(
                R.dimen.preview_home_weather_top_padding);

        int left = clickImageLeft + (clickImageWidth - rect.width()) / 2;
        int top = clickImageTop + (clickImageHeight - rect_group_height) / 2;
        int text_y = top + rect.height() / 2;
        drawTimeWidget(canvas, paint, home_time_size, left, text_y, useLightTextColor);
        left = clickImageLeft + (clickImageWidth - date_rect.width()) / 2;
        text_y += (rect.height() / 2 + home_weather_date_top_padding + date_rect.height() / 2);
        drawDateWidget(canvas, paint, left, text_y,
                mContext.getString(R.string.preview_lockscreen_date_text), useLightTextColor);
        //draw the icon
        text_space = mContext.getResources()
                .getDimensionPixelSize(R.dimen.preview_home_weather_top_padding);
        text_y += text_space;
        Drawable weather = mContext.getDrawable(R.drawable.ic_home_weather);
        rect.left = left;
        rect.right = left + weather.getIntrinsicWidth();
        rect.top = text_y;
        rect.bottom = text_y + weather.getIntrinsicHeight();
        weather.setBounds(rect);
        weather.draw(canvas);

        text_space = rect.right + mContext.getResources().getDimensionPixelSize(
                R.dimen.preview_home_weather_right_padding);
        text_y = rect.top + rect.height() / 2;
        paint.setTextSize(home_weather_text_size);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
        canvas.drawText(mContext.getString(R.string.preview_home_weather_text),
                text_space, text_y + (int) offset, paint);
    }
	
	/**
	 * Draws the search-bar drawable across the bounds less left_padding on both sides, at its
	 * intrinsic height and centred vertically. The drawable follows the system night mode, not the
	 * wallpaper brightness.
	 */
	private void drawGoogleSearchBarWidget(Canvas canvas,Rect bounds, boolean isHorizon){
		Drawable google_searchbar;
		
		boolean isDarkTheme = ((mContext.getResources().getConfiguration().uiMode
		        & Configuration.UI_MODE_NIGHT_MASK)
		        == Configuration.UI_MODE_NIGHT_YES);
		if(isDarkTheme){
			google_searchbar = mContext.getDrawable(R.drawable.home_google_searchbar_dark);
		}else{
			google_searchbar = mContext.getDrawable(R.drawable.home_google_searchbar);
		}

        int left_padding;

        if(isHorizon){
			int horizontal_padding = R.dimen.preview_home_google_searchbar_left_padding_horizontal;
			if(mIsPad){
				horizontal_padding = R.dimen.preview_home_google_searchbar_left_padding_horizontal_pad;
			}
			left_padding = mContext.getResources()
					.getDimensionPixelSize(horizontal_padding);

        }else{
			int portrait_padding = R.dimen.preview_home_google_searchbar_left_padding;
			if(mIsPad){
				portrait_padding = R.dimen.preview_home_google_searchbar_left_padding_pad;
			}
			left_padding = mContext.getResources()
					.getDimensionPixelSize(portrait_padding);
        }

		int left = bounds.left + left_padding;
		int right = bounds.right - left_padding;
		// top briefly holds the bounds height before becoming the centred top edge.
		int top = bounds.height();
		int height = google_searchbar.getIntrinsicHeight();
		top = bounds.top + (top-height) / 2;
		int bottom = top + height;
		
		Rect destBound = new Rect();
		destBound.left = left;
		destBound.right = right;
		destBound.top = top;
		destBound.bottom = bottom;
		
		google_searchbar.setBounds(destBound);
		google_searchbar.draw(canvas);
	}
	
	/**
	 * Looks up the platform dimen status_bar_height_portrait or status_bar_height_landscape by
	 * name in the system resources; returns 0 when no such resource exists.
	 */
	private int getStatusbarHeight(boolean isLandscape) {
		String status_bar_name = "status_bar_height_portrait";
		if(isLandscape){
			status_bar_name = "status_bar_height_landscape";
		}
	       
        Resources resources = Resources.getSystem();

        int resourceId = resources.getIdentifier(status_bar_name,"dimen", "android");

        int statusBarHeight = 0;

        if (resourceId != 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
		
	}
	
	/**
	 * Draws the fixed time "10:12" and the upper-cased date string centred in the bounds with a
	 * drop shadow, time above date. The date is measured with 0.3 letter spacing, the same spacing
	 * it is drawn with. Outside landscape the time is lifted by margin_top_of_time and the date
	 * follows it. Letter spacing and shadow are reset at the end; the typeface stays sans-serif.
	 */
	private void drawGoogleDeskClock(Canvas canvas, Paint paint, Rect bounds_clock ,boolean isLandscape){
		
		String text_f = "10:12";
		int clock_left = bounds_clock.left;
		int clock_top = bounds_clock.top;
		
		int clock_width = bounds_clock.width();
		int clock_height = bounds_clock.height();
		
		int textsize_time = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_google_deskclock_time_font_size);
		int textsize_date = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_google_deskclock_date_font_size);
		String text_d = mContext.getString(R.string.preview_lockscreen_date_text).toUpperCase();
		
		int margin_top_of_time = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_google_deskclock_time_offset);
		int margin_top_of_date = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_google_deskclock_date_top_padding);
		Rect timeTextBound = new Rect();
		Rect dateTextBound = new Rect();

		paint.setAntiAlias(true);
		Typeface type = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
		paint.setTypeface(type);
		paint.setTextSize(textsize_time);
		paint.getTextBounds(text_f, 0, text_f.length(), timeTextBound);
		int time_text_height = timeTextBound.height();
		int time_text_width = timeTextBound.width();

		paint.setTextSize(textsize_date);
		paint.setLetterSpacing(0.3f);
		paint.getTextBounds(text_d, 0, text_d.length(), dateTextBound);
		int date_text_height = dateTextBound.height();
		int date_text_width = dateTextBound.width();

		int time_text_startX = 0;
		int time_text_startY = 0;
		int date_text_startX = 0;
		int date_text_startY = 0;
		if(isLandscape){

			time_text_startX = clock_left + ( clock_width - time_text_width) /2;
			// Example: a 120 px tall area with a 40 px time, a 16 px date and an 8 px gap puts the
			// time centre at (120 - 64) / 2 + 20 = 48.
			time_text_startY = clock_top + (clock_height - time_text_height - date_text_height - margin_top_of_date )/2 + time_text_height/2;

			date_text_startX = clock_left + (clock_width - date_text_width) /2;
			date_text_startY = time_text_startY + margin_top_of_date + time_text_height/2 + date_text_height/2;
		}else{

			// the time is shifted up by the offset outside landscape
			time_text_startX = clock_left + ( clock_width - time_text_width) /2;
			time_text_startY = clock_top + (clock_height - time_text_height - date_text_height - margin_top_of_date )/2 + time_text_height/2 -margin_top_of_time;

			date_text_startX = clock_left + (clock_width - date_text_width) /2;
			date_text_startY = time_text_startY + margin_top_of_date + time_text_height/2 + date_text_height/2;

		}

		paint.setTextSize(textsize_time);
		paint.setLetterSpacing(0.0f);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float baseLineTime = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;


		int DEFAULT_CLOCK_SHADOW_COLOR = mContext.getColor(R.color.preview_home_goolge_clock_font_shadow_color);
		paint.setShadowLayer(3.0f, 0, 3.0f, DEFAULT_CLOCK_SHADOW_COLOR);
		canvas.drawText(text_f, time_text_startX, time_text_startY + baseLineTime, paint);

		paint.setTextSize(textsize_date);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setLetterSpacing(0.3f);
		fontMetrics = paint.getFontMetrics();
		float baseLineDate = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;

		paint.setShadowLayer(3.0f, 0, 3.0f, DEFAULT_CLOCK_SHADOW_COLOR);
		canvas.drawText(text_d, date_text_startX, date_text_startY+baseLineDate, paint);
		paint.setLetterSpacing(0.0f);
		paint.clearShadowLayer();
	}
	
	/**
	 * Returns a bitmap from srcMiddle with its whole area painted over by a rectangle of
	 * maskColor, used to tint the blurred crops.
	 */
	private Bitmap addMaskLayerForTimeRect(Bitmap srcMiddle, int maskColor){
		Bitmap dstBitmap = Bitmap.createBitmap(srcMiddle);
		
		int width = srcMiddle.getWidth();
		int height = srcMiddle.getHeight();
		
		Canvas canvas = new Canvas(dstBitmap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(maskColor);
		
		Rect rect = new Rect(0,0,width,height);
		
		canvas.drawRect(rect, paint);
		
		canvas.setBitmap(null);
		
		return dstBitmap;
	}
	
	/**
	 * Convenience form that frees the source bitmap after rounding.
	 */
	private Bitmap addRoundCornerForBitmap(Bitmap bitmap,
			int cornerRadius,
			boolean isTopLeft,
			boolean isTopRight,
			boolean isBottomLeft,
			boolean isBottomRight) {
		return addRoundCornerForBitmap(bitmap, cornerRadius, isTopLeft, isTopRight, isBottomLeft, isBottomRight, true);
	}
	
	/**
	 * Paints an opaque round rectangle, squares back the corners meant to stay sharp, then draws
	 * the bitmap with SRC_IN so only pixels inside that shape remain. The result is a new
	 * ARGB_8888 bitmap of the same size; the source is freed only when isFreeSrc is true.
	 */
	private Bitmap addRoundCornerForBitmap(Bitmap bitmap,
			int cornerRadius,
			boolean isTopLeft,
			boolean isTopRight,
			boolean isBottomLeft,
			boolean isBottomRight,
			boolean isFreeSrc) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);

		Bitmap outbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(outbitmap);
		c.drawARGB(0, 0, 0, 0);
		c.drawRoundRect(new RectF(0, 0, width, height),
				cornerRadius,
				cornerRadius, p);
		// corners that stay square are filled back in
		if (!isTopLeft) {
			// Example: radius 16 with isTopLeft false fills the 16x16 square at the top left,
			// keeping that corner sharp.
			c.drawRect(new RectF(0, 0, cornerRadius, cornerRadius), p);
		}
		if (!isTopRight) {
			c.drawRect(new RectF(width - cornerRadius, 0, width, cornerRadius), p);
		}
		if (!isBottomLeft) {
			c.drawRect(new RectF(0, height - cornerRadius, cornerRadius, height), p);
		}
		if (!isBottomRight) {
			c.drawRect(new RectF(width - cornerRadius, height - cornerRadius, width, height), p);
		}
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect srcRect = new Rect(0,0,width,height);
		c.drawBitmap(bitmap, srcRect, srcRect, p);
		c.setBitmap(null);
		if(isFreeSrc){
			ThemeUtils.freeBitmap(bitmap);
		}
		
		return outbitmap;
	}
	
	/**
	 * Draws the bitmap through a clamped, unscaled shader into a rounded rectangle of the same
	 * size and, when border is positive, strokes a faint dark outline on that rectangle. Returns
	 * null for null input; the source bitmap is not freed.
	 */
	private Bitmap getRoundBitmapByShader(Bitmap bitmap, int outerRadius,
            int border) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(1.0f, 1.0f);

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        BitmapShader bitmapShader = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        RectF rect = new RectF(0, 0, width, height);

        canvas.drawRoundRect(rect, outerRadius, outerRadius, paint);

        if (border > 0) {
            final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(0x1A000000);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border);
            canvas.drawRoundRect(rect, outerRadius, outerRadius, borderPaint);
        }
        canvas.setBitmap(null);
        return outBitmap;
    }
	
	/**
	 * Blurs the part of srcBitmap under dstRect, tints it, rounds it and draws it back at the same
	 * place. A positive border gives the dock style: dock mask colour, all corners rounded and an
	 * outline. Zero gives the gallery style: gallery mask colour with only the left corners
	 * rounded. A rect starting left of or above the bitmap is logged and skipped.
	 */
	private void drawGuassBlurInRect (Canvas canvas ,Paint paint ,Bitmap srcBitmap ,Rect dstRect,int roundRadius, int border){
		
		if(dstRect.left<0 || dstRect.top<0){
			Log.e("ThemeSettings", "PreviewImageHelper:drawGuassBlurInRect: start point error, draw no guass");
			return;
		}
		
		Bitmap partBitmap = Bitmap.createBitmap(srcBitmap,dstRect.left,dstRect.top,dstRect.width(),dstRect.height());
		partBitmap = FastBlur.blur(partBitmap, 100, true);
		Bitmap dstAlphaBitmap;
		if(border > 0){
			dstAlphaBitmap = addMaskLayerForTimeRect(partBitmap,mContext.getColor(R.color.preview_home_dock_mask_color));
			Bitmap dstsrcBitmap = getRoundBitmapByShader(dstAlphaBitmap, roundRadius, border);
			canvas.drawBitmap(dstsrcBitmap, dstRect.left, dstRect.top, paint);
			ThemeUtils.freeBitmap(dstsrcBitmap);
		}else{

			dstAlphaBitmap = addMaskLayerForTimeRect(partBitmap,mContext.getColor(R.color.preview_home_gallery_mask_color));
			Bitmap dstsrcBitmap = addRoundCornerForBitmap(dstAlphaBitmap, roundRadius, true, false, true, false);
			canvas.drawBitmap(dstsrcBitmap, dstRect.left, dstRect.top, paint);
			ThemeUtils.freeBitmap(dstsrcBitmap);
		}
		
		ThemeUtils.freeBitmap(partBitmap);
		ThemeUtils.freeBitmap(dstAlphaBitmap);
		
	}
	
	private void drawGalleryWidget(Canvas canvas,Paint paint ,Bitmap srcBitmap, Rect bounds,boolean isHorizon, boolean isDarkBg){
		
		int week_plug_left_padding = mContext.getResources()
				.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_week_plug_left_padding_pad :
						R.dimen.preview_home_gallery_week_plug_left_padding);
		int time_textsize = mContext.getResources()
				.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_time_font_size_pad :
						R.dimen.preview_home_gallery_time_font_size);
		int week_date_textsize = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_gallery_date_font_size);

		int hour_width ;
		int time_height;
		int week_plug_head_width;
		int week_plug_height;
		
		int hour_leftpadding;
		int hour_topmargin;
		
		int week_topmargin;
		int week_date_topmargin;

		if(isHorizon){
			hour_width = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_time_rect_width_horizontal_pad :
							R.dimen.preview_home_gallery_time_rect_width_horizontal);
			time_height = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_time_rect_height_horizontal_pad :
							R.dimen.preview_home_gallery_time_rect_height_horizontal);

			week_plug_head_width = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_pic_rect_width_horizontal_pad :
							R.dimen.preview_home_gallery_pic_rect_width_horizontal);
			week_plug_height = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_pic_rect_height_horizontal_pad :
							R.dimen.preview_home_gallery_pic_rect_height_horizontal);

			hour_leftpadding = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_hour_left_padding_horizontal_pad :
							R.dimen.preview_home_gallery_hour_left_padding_horizontal);
			hour_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_hour_top_padding_horizontal_pad :
							R.dimen.preview_home_gallery_hour_top_padding_horizontal);

			week_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_week_top_padding_horizontal_pad :
							R.dimen.preview_home_gallery_week_top_padding_horizontal);
			week_date_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_date_top_padding_horizontal_pad :
							R.dimen.preview_home_gallery_date_top_padding_horizontal);
		}else{
			hour_width = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_time_rect_width_pad :
							R.dimen.preview_home_gallery_time_rect_width);
			time_height = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_time_rect_height_pad :
							R.dimen.preview_home_gallery_time_rect_height);

			week_plug_head_width = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_pic_rect_width_pad :
							R.dimen.preview_home_gallery_pic_rect_width);
			week_plug_height = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_pic_rect_height_pad :
							R.dimen.preview_home_gallery_pic_rect_height);

			hour_leftpadding = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_hour_left_padding_pad :
							R.dimen.preview_home_gallery_hour_left_padding);
			hour_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_hour_top_padding_pad :
							R.dimen.preview_home_gallery_hour_top_padding);

			week_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_week_top_padding_pad :
							R.dimen.preview_home_gallery_week_top_padding);
			week_date_topmargin = mContext.getResources()
					.getDimensionPixelSize(mIsPad ? R.dimen.preview_home_gallery_date_top_padding_pad :
							R.dimen.preview_home_gallery_date_top_padding);
		}

		if(!mIsPad && cellLayoutColumn != 4) {
			// On a 5-column phone grid a 300 px block becomes 300 * 4 / 5 = 240 px.
			hour_width = hour_width * 4 / cellLayoutColumn;
			week_plug_head_width = week_plug_head_width * 4 / cellLayoutColumn;
        }

        // time block and picture block are centered side by side in the bounds
		int left = (bounds.right + bounds.left - hour_width - week_plug_head_width) / 2;
		// Places the picture block centred vertically in the bounds and the time block aligned to
		// its bottom; a negative top falls back to a fixed dimen.
		int top = (bounds.bottom + bounds.top + week_plug_height) / 2 - time_height;
		if(top < 0) {
			top = mContext.getResources()
					.getDimensionPixelSize(R.dimen.preview_home_gallery_date_top_position);
		}
		
		int start_x = left + hour_leftpadding;
		int start_y = top + hour_topmargin + time_textsize/2;
		
		// The copy is mutable; the fitted bitmap it came from is freed right away.
		Bitmap standard_bitmap = getStandardBg(srcBitmap, isHorizon);
		Bitmap picture_bitmap = standard_bitmap.copy(Bitmap.Config.ARGB_8888, true);
		ThemeUtils.freeBitmap(standard_bitmap);
		
		int corner_radius = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_gallery_corner_radius);
		
		Rect dstRect = new Rect();
		int time_rect_right = left + hour_width;
		dstRect.set(left, top, time_rect_right, top + time_height);
		
		drawGuassBlurInRect(canvas, paint, picture_bitmap,
				dstRect, corner_radius , 0);
		
		Typeface tp = Typeface.createFromAsset(mContext.getAssets(), "QiheiLenovoNumber-55S.ttf");
		paint.setTypeface(tp);
		paint.setTextSize(time_textsize);
		
		paint.setTextAlign(Paint.Align.LEFT);
		
		paint.setColor(isDarkBg?DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float baseLineTime = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
		
		String text_hour = mContext.getString(R.string.preview_home_gallery_time_hour_text);
		canvas.drawText(text_hour, start_x, start_y +(int)baseLineTime, paint);
		
		paint.getTextBounds(text_hour, 0, text_hour.length(), dstRect);
		
		int time_height_inner = mContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_home_gallery_minute_top_padding);
		start_y += time_textsize + time_height_inner;
		String text_min = mContext.getString(R.string.preview_home_gallery_time_minute_text);
		canvas.drawText(text_min, start_x,start_y +(int)baseLineTime, paint);
		
		paint.getTextBounds(text_min, 0, text_min.length(), dstRect);
		
		start_y += time_textsize/2 + week_topmargin + week_date_textsize/2;
		
		paint.setTypeface(null);
		paint.setTextSize(week_date_textsize);
		
		String text_week = mContext.getString(R.string.preview_home_gallery_time_week_text);
		fontMetrics = paint.getFontMetrics();
		float baseLineDate = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
		canvas.drawText(text_week, start_x + week_plug_left_padding, start_y +(int)baseLineDate, paint);
		
		paint.getTextBounds(text_week, 0, text_week.length(), dstRect);
		
		String text_date = mContext.getString(R.string.preview_home_gallery_time_date_text);
		canvas.drawText(text_date, start_x + week_plug_left_padding,
				start_y + (week_date_textsize + week_date_topmargin) +(int)baseLineDate, paint);

		int widget_top = top - (week_plug_height - time_height);
		
		// A missing locale setting counts as zh, and the match is a substring test, so any value
		// containing "zh" picks the zh picture.
		String localUtil = Settings.System.getString(mContext.getContentResolver(), "system_locales");
		if(localUtil == null){
			localUtil = "zh";
		}
		
		File file;
		if(localUtil.contains("zh")){
			file = new File("/system/etc/"+"gallery_widget_default_zh"+".png");
		}else{
			file = new File("/system/etc/"+"gallery_widget_default_en"+".png");
		}

		// When the chosen picture file is missing, only the time block is drawn.
		if(file.exists()){
			Bitmap widgetDefaultBitmap =
					BitmapFactory.decodeFile(file.getPath());
			Bitmap standardWidgetBitmap = getStandardBgWidget(widgetDefaultBitmap,
					week_plug_head_width, week_plug_height);
			ThemeUtils.freeBitmap(widgetDefaultBitmap);

			paint.setColor(DEFAULT_TEXT_COLOR);
			Bitmap roundWidgetBitmap = addRoundCornerForBitmap(standardWidgetBitmap , corner_radius, true, true, false, true);
			
			canvas.drawBitmap(roundWidgetBitmap, time_rect_right, widget_top, paint);
			paint.setColor(isDarkBg?DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
			
			ThemeUtils.freeBitmap(roundWidgetBitmap);
		}
		
		ThemeUtils.freeBitmap(picture_bitmap);
	}
	
	/**
	 * Extracts package and class from an intent URI string: the text after "component=" up to
	 * ";end", split at the first slash. Returns null for empty input, no component, or no ";end"
	 * after it. "#Intent;component=com.example.app/.Main;end" yields [com.example.app, .Main].
	 */
	private List<String> parsePkgNameAndClassFromIntent(String intent,String realTitle){
		if(TextUtils.isEmpty(intent)){
			return null;
		}
		int componentIndex = intent.indexOf("component=");
		if(componentIndex > 0){
			String temp = intent.substring(componentIndex + 10);
			String target = ";end";
			int targetIndex = temp.indexOf(target);
			if(targetIndex > 0){
				temp = temp.substring(0, targetIndex);
				int slashIndex = temp.indexOf("/");
				String pkg = temp.substring(0, slashIndex);
				// the Contacts entry is mapped from the dialer package to the contacts app
				if("通讯录".equals(realTitle)){
					if("com.android.dialer".equals(pkg)){
						pkg = "com.syteza.contacts";
					}
				}
				List<String> result = new ArrayList<String>();
				result.add(pkg);
				result.add(temp.substring(slashIndex + 1));

				return result;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

    /**
     * Replaces each item's raw intent in pkgName with the component's package; strings that don't
     * parse, such as folder ids, keep their value. Only plain items (itemType 0) also get the
     * installed app's label as title, and a package missing from the system keeps the stored
     * title.
     */
    private void parsePkgNameAndTitleFromIntent(List<LauncherItem> itemList){
        
        PackageManager pm = mContext.getPackageManager();
        for (LauncherItem item : itemList) {
            
            List<String> nameList = parsePkgNameAndClassFromIntent(item.pkgName, item.title);
            if(nameList!=null){
                item.pkgName = nameList.get(0);
                
                if(item.itemType == 0){
                    try {
                        item.title = (String) (pm.getApplicationInfo(item.pkgName, PackageManager.GET_META_DATA))
                        .loadLabel(pm);
                        
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("ThemeSettings", "PreviewImageHelper:parsePkgNameAndTitleFromIntent:"+item.pkgName+" does not exist in ROM");
                    }                    
                }
            }
        }
    }
    

    /**
     * Decides whether newFile is a better icon file for pkg than currentFile. The package is split
     * at dots, dropping the segments "com", "android" and "zui", and a file matches if it contains
     * any remaining segment. A match beats no match; otherwise a new file containing "launcher"
     * wins over a current one without it. For com.android.camera, "camera_launcher.png" beats
     * "ic_default.png". An empty pkg returns false.
     */
    private boolean hasMoreMatchedIcon(String pkg, String currentFile, String newFile) {

        boolean ret = false;

        if (TextUtils.isEmpty(pkg) == false) {
            String[] tmpStrArray = pkg.split("\\.");
            List<String> strList = new ArrayList<String>();
            boolean currentMatched = false;
            boolean newMatched = false;
            for (int i = 0; i < tmpStrArray.length; i++) {
                if (("com".equals(tmpStrArray[i])) == false && ("android".equals(tmpStrArray[i])) == false
                        && ("zui".equals(tmpStrArray[i])) == false) {
                    strList.add(tmpStrArray[i]);
                }
            }

            for (int i = 0; i < strList.size(); i++) {
                if (currentFile.contains(strList.get(i))) {
                    currentMatched = true;
                    break;
                }
            }

            for (int i = 0; i < strList.size(); i++) {
                if (newFile.contains(strList.get(i))) {
                    newMatched = true;
                    break;
                }
            }

            if (currentMatched && (newMatched == false)) {

                ret = false;

            } else if (newMatched && (currentMatched == false)) {
                ret = true;
            } else if (currentFile.contains("launcher") == false && newFile.contains("launcher")) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Reads drawable entries whose name attribute is a package with underscores, then "__" and a
     * suffix, and whose text is a path. Underscores in the name part become dots to form the
     * package, and the text after the first slash plus ".png" is the file name;
     * "com_android_camera__0" with "drawable/camera" gives com.android.camera and camera.png. Each
     * matching IconItem gets the file once.
     */
    private void parseIconMapXml(InputStream in, List<IconItem> list, boolean isCommonRes){

       
        String pullTag = "drawable";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (pullTag.equals(parser.getName())) {

                            // get name
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.nextText();
                            // With isCommonRes a new match replaces the item's whole list, so the
                            // common map keeps only its last match; the theme's own map adds its
                            // candidates after it. Item package names have their underscores
                            // turned into dots before comparing.
                            String pkgName = name.substring(0, name.indexOf("__"));
                            pkgName = pkgName.replace("_", ".");

                            for (IconItem item : list) {
                                String currentPkg = item.pkgName;
                                if (currentPkg.contains("_")) {
                                    currentPkg = currentPkg.replace("_", ".");
                                }
                                if (currentPkg.equals(pkgName)) {

                                    String file = value.substring(value.indexOf("/") + 1,
                                            value.length()) + ".png";
                                    if (item.iconFileNameList.contains(file) == false) {
                                        if(isCommonRes){
                                            item.iconFileNameList.clear();
                                        }
                                        item.iconFileNameList.add(file);
                                    }
                                }
                            }

                        }
                        break;

                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Reacts only to icon_ofsset tags: the tag text is consumed but not used, and one named
     * default sets iconOffset to a fixed dimen.
     */
    private void parseIconInfoXml(InputStream in,MaskItem maskItem){
               
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("icon_ofsset".equals(parser.getName())) {

                            String name = parser.getAttributeValue(null, "name");
                            parser.nextText();
                            if ("default".equals(name)) {
                              maskItem.iconOffset = mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_icon_maskshape_default_offset);
                            }
                        }
                        break;

                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads only res/update.xml from the shared icon pack zip, as the common map, and stops
     * scanning there. Errors are printed and leave the list as filled so far; the streams are
     * closed again in finally.
     */
    private void parseCommonIconMapFromZipFile(File file, List<IconItem> list) {
        
        InputStream is = null;
        ZipInputStream zipin = null;
        try {
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);

            ZipEntry entry = zipin.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
               
                if("res/update.xml".equals(name)){
                    parseIconMapXml(zipin, list, true);
                    break;
                }
                entry = zipin.getNextEntry();
            }
            
            zipin.close();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
             IoUtils.closeQuietly(zipin);
             IoUtils.closeQuietly(is);          
        }
    }
    
    /**
     * Makes two passes over the same zip. The first reads the icon map and icon info XML and
     * decodes the three mask images by name; if any decoded they replace the MaskItem's images and
     * mark it valid. A ZipInputStream can't rewind and the map must be complete before files are
     * matched, so the second pass reopens the file and gives each entry's bitmap to every IconItem
     * whose candidates name it.
     */
    private void parseIconAndMaskFromZipFile(File file, List<IconItem> list, MaskItem mask) {

        InputStream is = null;
        ZipInputStream zipin = null;
        Iterator<IconItem> iter = null;
        Bitmap bg = null;
        Bitmap fg = null;
        Bitmap msk = null;
       
        try {
            
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);

            ZipEntry entry = zipin.getNextEntry();
            
            while (entry != null) {
                String name = entry.getName();
                if ("res/icons.xml".equals(name)) {
                    parseIconMapXml(zipin, list, false);              
                }else if("res/icons_info.xml".equals(name)){
                    parseIconInfoXml(zipin, mask);
                }else if(TextUtils.isEmpty(name) == false){
                    if(name.contains("theme_appbg.png")){
                        bg = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }else if(name.contains("theme_appmask.png")){
                        msk = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }else if(name.contains("theme_appfg.png")){
                        fg = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }  
                }
           
                entry = zipin.getNextEntry();
            }
       
            zipin.close();
            is.close();
            
            // Any of the three may be null; a mask with only a background still counts as valid.
            if(bg!=null || msk!= null || fg != null){
                mask.backgroundImg = bg;
                mask.foregroundImg = fg;
                mask.maskImg = msk;
                mask.isValid = true;
            }
            
            // second pass: match icon files against the parsed file name lists
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);
            entry = zipin.getNextEntry();
            
            while (entry != null) {

                if (entry.isDirectory()) {
                    // do nothing;
                } else {
                    String fileName = entry.getName();
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

                    iter = list.iterator();
                    boolean matched = false;
                    // decoded once per entry and shared by all items that match it
                    Bitmap icon = null;
                    while (iter.hasNext()) {
                        IconItem item = iter.next();
                        // One candidate: the entry matches by name and replaces any earlier icon.
                        // Several candidates: a name match is taken while the item has no icon;
                        // after that only a launcher- or logo-named file can replace it, and only
                        // if hasMoreMatchedIcon() prefers it.
                        if (item.iconFileNameList.size() == 1) {
                            if(fileName.equals(item.iconFileNameList.get(0))){
                                matched = true;
                            }else{
                                matched = false;
                            }
                        } else if (item.iconFileNameList.size() > 1) {
                            matched = false;
                            for (String name : item.iconFileNameList) {
                                if (fileName.equals(name)) {
                                    if (item.icon == null) {
                                        matched = true;

                                    } else {
                                        if (fileName.contains("launcher") || fileName.contains("logo")) {
                                            boolean moreMatched = hasMoreMatchedIcon(item.pkgName,
                                                    item.currentIconFile, fileName);
                                            if (moreMatched) {
                                                matched = true;
                                            } else {
                                                matched = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            matched = false;
                        }
                        if(matched){

                            if(icon==null){
                                icon = ThemeUtils.createBitmapFromZipEntry(zipin);
                            }
                            // Items matched by the same entry hold the same Bitmap object, so they
                            // share it.
                            item.icon = icon;
                            item.currentIconFile = fileName;
                        }
                    }

                }
                entry = zipin.getNextEntry();
            }
          
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
             IoUtils.closeQuietly(zipin);
             IoUtils.closeQuietly(is);       
        }

        
    }
    
    /**
     * Copies the current zip entry, the theme's nested res zip, to res_<theme>.zip in the data
     * directory because parseIconAndMaskFromZipFile() opens the file twice. The common pack map is
     * read first, so the theme's own mappings are added after it.
     */
    private void parseResZipFile(ZipInputStream zipin, String themeName, List<IconItem> list, MaskItem mask) {

        File file = new File(mModel.getDataDir(), "res_" + themeName + ".zip");
        FileOutputStream os = null;
        
        try {
           
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];// 1K
            int count = 0;

            while ((count = zipin.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            IoUtils.closeQuietly(os);
        }

        // The common pack is optional; without it only the theme's own map supplies candidates.
        File commonFile = new File(zui.themes.ThemeUtils.getSystemIconPackResPath("common"));
        if (commonFile.exists()) {
            parseCommonIconMapFromZipFile(commonFile, list);
        }
        parseIconAndMaskFromZipFile(file, list, mask);
   
    }

    /**
     * Collects items that have a package string and are not widgets, finds res/raw/res.zip inside
     * the theme's overlay APK and copies found icons back to the items by index, marking them
     * customized. Only the first such entry is used; a missing APK or entry just leaves the icons
     * null.
     */
    private void getIconBitmapFromApk(String themeName, List<LauncherItem> itemList, MaskItem mask) {
        if (itemList == null) {
            return;
        }
        List<IconItem> list = new ArrayList<IconItem>();
        for (int i = 0; i < itemList.size(); i++) {
            LauncherItem item = itemList.get(i);
            if (item.container == 2 || TextUtils.isEmpty(item.pkgName)) {
                continue;
            }
            list.add(new IconItem(item.pkgName, i));
        }

        if (list.size() > 0) {
            File f = new File("/system/product/overlay", "ZuiThemeSettingsOverlay" + themeName + ".apk");

            InputStream is = null;
            ZipInputStream zipin = null;
            try {
                is = new FileInputStream(f);
                zipin = new ZipInputStream(is);

                ZipEntry entry = zipin.getNextEntry();

                while (entry != null) {
                    String name = entry.getName();

                    if ("res/raw/res.zip".equals(name)) {
                        parseResZipFile(zipin, themeName, list, mask);
                        break;
                    }

                    entry = zipin.getNextEntry();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                IoUtils.closeQuietly(zipin);
                IoUtils.closeQuietly(is);
            }

            for (IconItem item : list) {
                LauncherItem record = itemList.get(item.index);
                record.icon = item.icon;
                if (record.icon != null) {
                    record.isCustomized = true;
                }
            }
        }
    }
    
    /**
     * Widget variant: no container filter and no customized flag, since getWidgetPreviewImage()
     * only scales icons and never masks them.
     */
    private void getIconBitmapFromApkWidget(String themeName, List<WidgetLauncherItem> itemList, MaskItem mask) {
        if (itemList == null) {
            return;
        }
        List<IconItem> list = new ArrayList<IconItem>();
        for (int i = 0; i < itemList.size(); i++) {
            WidgetLauncherItem item = itemList.get(i);           
            if (TextUtils.isEmpty(item.pkgName)) {
                continue;
            }
            list.add(new IconItem(item.pkgName, i));
        }

        if (list.size() > 0) {
            File f = new File("/system/product/overlay", "ZuiThemeSettingsOverlay" + themeName + ".apk");

            InputStream is = null;
            ZipInputStream zipin = null;
            try {
                is = new FileInputStream(f);
                zipin = new ZipInputStream(is);

                ZipEntry entry = zipin.getNextEntry();

                while (entry != null) {
                    String name = entry.getName();

                    if ("res/raw/res.zip".equals(name)) {
                        parseResZipFile(zipin, themeName, list, mask);
                        break;
                    }

                    entry = zipin.getNextEntry();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                IoUtils.closeQuietly(zipin);
                IoUtils.closeQuietly(is);
            }

            for (IconItem item : list) {
                WidgetLauncherItem record = itemList.get(item.index);              
                record.icon = item.icon;              
            }
        }
    }

    /*
     * get bitmap of wallpaper, lockscreen, icon and mask
     * */
    private void getBitmapIconAndMaskForOnlineTheme(String themeId, List<Bitmap> wpImgs,
            List<LauncherItem> launcherItems, MaskItem maskItem, boolean isExtract) {
        // get wallpaper bitmap
        String dataFolderPath = mModel.getDataDir().getPath() + File.separator;

        // With isExtract both PNGs must exist and decode, otherwise it returns before touching
        // icons or the mask. On success the home wallpaper and then the lockscreen are appended,
        // which the caller reads as indexes 0 and 1.
        if(isExtract) {
            File wallpaperFile = new File(dataFolderPath, "wallpaper_" + themeId + ".png");
            File lockscreenFile = new File(dataFolderPath, "lockscreen_" + themeId + ".png");
            if(!wallpaperFile.exists() || !lockscreenFile.exists())
                return;
            Bitmap wbmp = BitmapFactory.decodeFile(wallpaperFile.getPath());
            Bitmap lbmp = BitmapFactory.decodeFile(lockscreenFile.getPath());
            if(wbmp == null || lbmp == null)
                return;
            wpImgs.add(wbmp);
            wpImgs.add(lbmp);
        }

        // get icon bitmap
        File iconFile = new File(mModel.getDataDir(), "icon_" + themeId + ".zip");
        // Icons come from icon_<id>.zip, with the common pack map read first; found icons are
        // marked customized.
        if(iconFile.exists() && launcherItems != null) {
            List<IconItem> iconItemList = new ArrayList<>();
            for(int i =0; i < launcherItems.size(); i++) {
                LauncherItem item = launcherItems.get(i);
                if(item.container != 2 && !TextUtils.isEmpty(item.pkgName))
                    iconItemList.add(new IconItem(item.pkgName, i));
            }
            if(iconItemList.size() > 0) {
                File commonFile = new File(zui.themes.ThemeUtils.getSystemIconPackResPath("common"));
                if(commonFile.exists())
                    parseCommonIconMapFromZipFile(commonFile, iconItemList);
                parseIconAndMaskFromZipFile(iconFile, iconItemList, maskItem);

                for(IconItem item : iconItemList) {
                    LauncherItem lItem = launcherItems.get(item.index);
                    lItem.icon = item.icon;
                    if(lItem.icon != null)
                        lItem.isCustomized = true;
                }
            }
        }

        // get mask bitmap
        if(!maskItem.isValid) {
            // from mask_${themeId}.zip
            File maskFile = new File(mModel.getDataDir(), "mask_" + themeId + ".zip");
            // The mask zip is only a fallback when the icon zip supplied no mask images.
            if(maskFile.exists()) {
                getMaskIconFromFile(maskFile, maskItem);
            }
        }
    }

    /**
     * Widget variant: loads only the lockscreen PNG and returns it as the background, or null if
     * it is missing or fails to decode, in which case no icons or mask are loaded. Icons are not
     * marked customized.
     */
    private Bitmap getBitmapIconAndMaskForOnlineThemeWidget(String themeId,
            List<WidgetLauncherItem> launcherItems, MaskItem maskItem) {
        // get lockscreen bitmap
        String dataFolderPath = mModel.getDataDir().getPath() + File.separator;

        File lockscreenFile = new File(dataFolderPath,
                "lockscreen_" + themeId + ".png");

        if (!lockscreenFile.exists()) {
            return null;
        }
        Bitmap lbmp = BitmapFactory.decodeFile(lockscreenFile.getPath());
        if (lbmp == null) {
            return null;
        }

        // get icon bitmap
        File iconFile = new File(mModel.getDataDir(), "icon_" + themeId + ".zip");
        if(iconFile.exists() && launcherItems != null) {
            List<IconItem> iconItemList = new ArrayList<>();
            for (int i = 0; i < launcherItems.size(); i++) {
                WidgetLauncherItem item = launcherItems.get(i);
                if (!TextUtils.isEmpty(item.pkgName)) {
                    iconItemList.add(new IconItem(item.pkgName, i));
                }
            }
            if(iconItemList.size() > 0) {
                File commonFile = new File(zui.themes.ThemeUtils.getSystemIconPackResPath("common"));
                if(commonFile.exists())
                    parseCommonIconMapFromZipFile(commonFile, iconItemList);
                parseIconAndMaskFromZipFile(iconFile, iconItemList, maskItem);

                for(IconItem item : iconItemList) {
                    WidgetLauncherItem lItem = launcherItems.get(item.index);
                    lItem.icon = item.icon;
                }
            }
        }

        // get mask bitmap
        if(!maskItem.isValid) {
            // from mask_${themeId}.zip
            File maskFile = new File(mModel.getDataDir(), "mask_" + themeId + ".zip");
            if(maskFile.exists()) {
                getMaskIconFromFile(maskFile, maskItem);
            }
        }

        return lbmp;
    }

    /**
     * Scans a mask zip for the three mask images and icons_info.xml. I/O errors are swallowed, and
     * images decoded before an error are still applied. The MaskItem becomes valid only if at
     * least one image decoded.
     */
    private void getMaskIconFromFile(File file, MaskItem maskItem) {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        Bitmap bgBmp = null;
        Bitmap maskBmp = null;
        Bitmap fgBmp = null;
        try {
            fis = new FileInputStream(file);
            zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String filename = ze.getName();
                if(!TextUtils.isEmpty(filename)) {
                    if(filename.contains("theme_appbg.png")) {
                        bgBmp = ThemeUtils.createBitmapFromZipEntry(zis);
                    }else if(filename.contains("theme_appmask.png")) {
                        maskBmp = ThemeUtils.createBitmapFromZipEntry(zis);
                    }else if(filename.contains("theme_appfg.png")) {
                        fgBmp = ThemeUtils.createBitmapFromZipEntry(zis);
                    }else if("res/icons_info.xml".equals(filename)) {
                        parseIconInfoXml(zis, maskItem);
                    }
                }
                ze = zis.getNextEntry();
            }
        }catch(FileNotFoundException e) {
        }catch(IOException e){
        }finally {
            IoUtils.closeQuietly(zis);
            IoUtils.closeQuietly(fis);
        }
        if(bgBmp != null || maskBmp != null || fgBmp != null) {
            maskItem.backgroundImg = bgBmp;
            maskItem.foregroundImg = fgBmp;
            maskItem.maskImg = maskBmp;
            maskItem.isValid = true;
        }
    }

    /**
     * Copies the named shape's mask zip from the platform mask path into the data directory as
     * mask_<name>.zip and reads it; cleanup() later deletes that copy for built-in themes. A null
     * or empty name does nothing.
     */
    private void getMaskIconsFromCommonMasks(MaskItem maskItem) {
        if (!TextUtils.isEmpty(maskItem.name)) {
            File maskSrcFile = new File(zui.themes.ThemeUtils
                    .getMaskShapeFilePath(maskItem.name));
            File maskFile = new File(mModel.getDataDir(), "mask_" + maskItem.name + ".zip");
            ThemeUtils.copyFile(maskSrcFile, maskFile, false);
            getMaskIconFromFile(maskFile, maskItem);
        }
    }

    /**
     * Loads the app's icon through the app's own Resources. A BitmapDrawable's bitmap is returned
     * as is, not copied; an AdaptiveIconDrawable is drawn at its intrinsic size onto a new bitmap
     * through the caller's canvas. Any other drawable type returns null, as does any lookup
     * failure.
     */
    private Bitmap getIconFromPkg(PackageManager pm, Canvas canvas, String pkgName) {
        Bitmap iconBmp = null;
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName,  0);
            Resources res = pm.getResourcesForApplication(info);
            Drawable iconDraw = res.getDrawable(info.icon, null);
            if (iconDraw == null) {
                return null;
            }
            if (iconDraw instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) iconDraw;
                iconBmp = bd.getBitmap();
            } else if (iconDraw instanceof AdaptiveIconDrawable) {
                int width = iconDraw.getIntrinsicWidth();
                int height = iconDraw.getIntrinsicHeight();

                Bitmap drawnBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(drawnBmp);

                iconDraw.setBounds(0, 0, iconDraw.getIntrinsicWidth(), iconDraw.getIntrinsicHeight());
                iconDraw.draw(canvas);
                // the drawn bitmap is kept even if detaching it from the canvas fails
                iconBmp = drawnBmp;
                canvas.setBitmap(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconBmp;
    }

    /**
     * Folders get each item's installed icon. Other items without a theme icon get their app's
     * icon or, when they have no package such as the row-product replacement item, the bundled
     * folder image marked customized. An item whose app isn't installed keeps a null icon.
     */
    private void getIconBitmapFromSystem(List<LauncherItem> lItems) {
        PackageManager pm = mContext.getPackageManager();
        Canvas canvas = new Canvas();
        for (LauncherItem item : lItems) {
            if(item.itemType == 2 && item.mFolderItems != null) {
                for(FolderItem folderItem : item.mFolderItems) {
                    if(!TextUtils.isEmpty(folderItem.pkgName))
                        folderItem.icon = getIconFromPkg(pm, canvas, folderItem.pkgName);
                }
            }else if(item.icon == null) {
                if(!TextUtils.isEmpty(item.pkgName))
                    item.icon = getIconFromPkg(pm, canvas, item.pkgName);
                else {
                    item.icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder);
                    item.isCustomized = true;
                }
            }
        }
    }

    /**
     * Fills only missing icons; items without a package keep no icon and are logged and skipped
     * when drawn.
     */
    private void getIconBitmapFromSystemWidget(List<WidgetLauncherItem> lItems) {
        PackageManager pm = mContext.getPackageManager();
        Canvas canvas = new Canvas();

        for (WidgetLauncherItem item : lItems) {
            if (item.icon == null) {
                if (!TextUtils.isEmpty(item.pkgName)) {
                    item.icon = getIconFromPkg(pm, canvas, item.pkgName);
                }
            }
        }
    }

    /**
     * Makes sure launcher.db and theme_main_list_preview.db exist in the data directory.
     * launcher.db is first built from the launcher provider when the permission is held, and
     * copied from the app's databases folder where LauncherDbHelper wrote it. Without permission,
     * or when that fails, a default from /system/etc is copied, the two-layer one when
     * has2layerIcon is set. The main-list database is copied from assets, and a failed copy is
     * deleted so the next run tries again.
     */
    private void copyDbFileToDataFolder(boolean has2layerIcon) {
        boolean isBackupLauncherDb = false;
        String dbName = "launcher.db";
        File launcherDbFile = new File(mModel.getDataDir(), dbName);
        if(!launcherDbFile.exists()) {
            if(checkPermission("com.syteza.launcher.permission.READ_SETTINGS")) {
                Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
                if(new LauncherDbHelper(mContext).createLocalDb("launcher.db", c))
                    isBackupLauncherDb = true;

                if(isBackupLauncherDb) {
                    String rootPath = mModel.getDataDir().getPath();
                    // The databases folder is a sibling of files: "/data/user/0/app/files/theme"
                    // gives "/data/user/0/app", then "/databases/launcher.db" is appended.
                    String parentPath = rootPath.substring(0, rootPath.lastIndexOf("files") - 1);
                    String resPath = parentPath + File.separator + "databases" + File.separator + "launcher.db";
                    Log.d("ThemeSettings", "PreviewImageHelper:copyDbFileToDataFolder:rootPath=" + rootPath +" sourcePath="+resPath);
                    File resFile = new File(resPath);
                    ThemeUtils.copyFile(resFile, launcherDbFile, true);
                }
                if(c != null) {
                    c.close();
                }
            }else
                Log.d("ThemeSettings", "PreviewImageHelper:copyDbFileToDataFolder:lack of permission to access launcher provider.");
            if(!isBackupLauncherDb) {
                File dbFile;
                if(has2layerIcon)
                    dbFile = new File("/system/etc", "launcher_2layer.db");
                else
                    dbFile = new File("/system/etc", dbName);
                ThemeUtils.copyFile(dbFile, launcherDbFile, false);
            }
        }

        String assetFilePath = mModel.getDataDir().getPath() + File.separator + "theme_main_list_preview.db";
        File assetFile = new File(assetFilePath);
        if(!assetFile.exists()) {
            AssetManager am = mContext.getResources().getAssets();
            if(am != null) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = am.open("theme_main_list_preview.db");
                    byte[] temp = new byte[1024];
                    int read = 0;
                    fos = new FileOutputStream(assetFile);
                    while(!((read = is.read(temp))==-1)) {
                        fos.write(temp, 0, read);
                    }
                    fos.flush();
                } catch (IOException e) {
                    Log.e("ThemeSettings", "PreviewImageHelper:read asset db failed! " + e.getMessage());
                    assetFile.delete();
                } finally {
                    IoUtils.closeQuietly(is);
                    IoUtils.closeQuietly(fos);
                }
            }
        }
    }

    /**
     * True only when this app's own package holds the permission.
     */
    private boolean checkPermission(String permStr) {
        PackageManager pm = mContext.getPackageManager();
        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permStr, mContext.getPackageName());
    }

    /**
     * Reads the first home page's layout from a copied database: the smallest screen id among
     * desktop items (container -100) is taken as the first page, and dock items (container -101)
     * are treated as on that page. Desktop items become container 0, dock items 1, widget types 4
     * and 7 become 2; folders then load their contents and intents become package names. Returns
     * null when the file is missing.
     */
    private List<LauncherItem> parseLauncherDb(boolean fromLauncherDb) {
        List<LauncherItem> lItems = new ArrayList<>();
        int minScreenId = 0;

        String dbFileFullName;
        if(fromLauncherDb)
            dbFileFullName = mModel.getDataDir().getPath() + File.separator + "launcher.db";
        else
            dbFileFullName = mModel.getDataDir().getPath() + File.separator + "theme_main_list_preview.db";
        File dbFile = new File(dbFileFullName);
        if(!dbFile.exists()) {
            Log.e("ThemeSettings", "PreviewImageHelper:no data db file!");
            return null;
        }

        SQLiteDatabase sqlDb = SQLiteDatabase.openDatabase(dbFileFullName, null, SQLiteDatabase.OPEN_READONLY);
        // smallest screen id used by items in container -100
        Cursor c = sqlDb.rawQuery("select min(screen) from favorites where container = -100", null);
        while (c.moveToNext()) {
            minScreenId = c.getInt(0);
            Log.i("PreviewDebug", ":minScreenId = "+minScreenId);
        }
        c.close();

        // Negative containers are the desktop and dock rows; folder contents use the folder's _id
        // as container and are read per folder below. maxScreen is tracked over all these rows
        // before the first-page filter, so it covers every page.
        c = sqlDb.rawQuery("select * from favorites where container < 0", null);
        int maxScreen=-1;
        while (c.moveToNext()) {
            LauncherItem item;
            int container = c.getInt(c.getColumnIndex("container"));
            int screen = c.getInt(c.getColumnIndex("screen"));
            if(container == -101)
                screen = minScreenId;
            if(screen>maxScreen) {
                maxScreen = screen;
            }
            if(screen == minScreenId) {
                item = new LauncherItem();
            }else
                continue;
            item.title = c.getString(c.getColumnIndex("title"));
            item.cellX = c.getInt(c.getColumnIndex("cellX"));
            item.cellY = c.getInt(c.getColumnIndex("cellY"));
            item.spanX = c.getInt(c.getColumnIndex("spanX"));
            item.spanY = c.getInt(c.getColumnIndex("spanY"));
            item.screen = screen;
            item.itemType = c.getInt(c.getColumnIndex("itemType"));
            if(container == -101)
                item.container = 1;
            else
                item.container = 0;

            item.pkgName = c.getString(c.getColumnIndex("intent"));
            switch(item.itemType) {
                // Folders keep their _id in pkgName for the content query below. On row products,
                // folders read from launcher.db become a plain item with a fixed title and no
                // package, which later gets the bundled folder image.
                case 2:
                    if(mIsRowProduct && fromLauncherDb) {
                        item.itemType = 0;
                        item.title = "Google";
                        item.pkgName = "";
                    } else
                        item.pkgName = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                    break;
                case 7:
                    item.container = 2;
                    break;
                case 4:
                    // For app widgets the title becomes the provider's package, the part before
                    // the slash, so getHomePreviewImage() can match widgets by package;
                    // "com.example.weather/.Provider" gives "com.example.weather".
                    String provider = c.getString(c.getColumnIndex("appWidgetProvider"));
                    if(!TextUtils.isEmpty(provider)) {
                        int provideIndex = provider.indexOf("/");
                        if(provideIndex > 0)
                            item.title = provider.substring(0,  provideIndex);
                        else
                            item.title = provider;
                    }
                    item.container = 2;
                    break;
                default:
                    break;
            }
            lItems.add(item);
        }
        c.close();

        for(LauncherItem item : lItems) {
            item.maxScreen = maxScreen + 1;
            if(item.itemType == 2) {
                if(mIsRowProduct && fromLauncherDb)
                    continue;
                String pkgStr = item.pkgName;
                // Only a folder id of digits passes before being joined into the SQL; anything
                // else leaves mFolderItems null.
                if(TextUtils.isEmpty(pkgStr) || !pkgStr.matches("[0-9]+")) {
                    Log.d("ThemeSettings", "PreviewImageHelper:parseLauncherDb: error, pkgName is null or invaild");
                    continue;
                }
                c = sqlDb.rawQuery("select * from favorites where container = " + pkgStr, null);
                item.mFolderItems = new ArrayList<>();
                List<Integer> rankList = new ArrayList<>();
                while (c.moveToNext()) {
                    String title = c.getString(c.getColumnIndex("title"));
                    String intent = c.getString(c.getColumnIndex("intent"));
                    int rank = c.getInt(c.getColumnIndex("rank"));

                    // keep folder items ordered by rank
                    int i;
                    // Insertion by rank: the same index goes into rankList and mFolderItems, so
                    // ranks arriving as 2, 0, 1 end as 0, 1, 2, and equal ranks keep their arrival
                    // order.
                    for(i=0; i < rankList.size(); i ++) {
                        if(rank < rankList.get(i))
                            break;
                    }
                    rankList.add(i, rank);
                    FolderItem folderItem = new FolderItem();
                    List<String> res = parsePkgNameAndClassFromIntent(intent, title);
                    if(res != null)
                        folderItem.pkgName = res.get(0);
                    else
                        folderItem.pkgName = intent;
                    item.mFolderItems.add(i, folderItem);
                }
                c.close();
            }
        }

        // Each cursor has been closed once it was read.
        sqlDb.close();

        // Runs after the folder queries, which needed the raw ids in pkgName; it turns intents
        // into package names and plain items' titles into app labels.
        parsePkgNameAndTitleFromIntent(lItems);

        return lItems;

    }
    
    /**
     * Copies the bundled widget database from assets on first use, deleting a failed copy so it is
     * retried, then reads pad_land and pad_port on a pad or phone_small and phone_big on a phone
     * into one list in that order. getWidgetPreviewImage() splits that list by position, giving
     * the first cellCount rows to the landscape image. Returns null when the database file is
     * missing.
     */
    private List<WidgetLauncherItem> parseWidgetLauncherDb() {
        String dbPath = mModel.getDataDir().getPath() + File.separator + "icon_in_theme_widget.db";
        File dbFile = new File(mModel.getDataDir(), "icon_in_theme_widget.db");
        // Copy the bundled database out of the assets on first use
        if (!dbFile.exists()) {
            AssetManager am = mContext.getResources().getAssets();
            if (am != null) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = am.open("icon_in_theme_widget.db");
                    int byteCount = 0;
                    byte[] buffer = new byte[1024];
                    fos = new FileOutputStream(dbFile);
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                        fos.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial copy would pass the exists check above on the next call.
                    dbFile.delete();
                } finally {
                    IoUtils.closeQuietly(is);
                    IoUtils.closeQuietly(fos);
                }
            }
        }

        List<WidgetLauncherItem> wLauncherItemList = new ArrayList<WidgetLauncherItem>();
        File file = new File(dbPath);
        if (!file.exists()) {
            Log.e("ThemeSettings", "PreviewImageHelper:no data db file!");
            return null;
        }

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = null;
        if (mIsPad) {
            c = db.rawQuery("select * from pad_land", null);
            while (c.moveToNext()) {
                WidgetLauncherItem launcherItem = new WidgetLauncherItem();
                launcherItem.title = c.getString(c.getColumnIndex("title"));
                launcherItem.cellX = c.getInt(c.getColumnIndex("cellX"));
                launcherItem.cellY = c.getInt(c.getColumnIndex("cellY"));
                launcherItem.pkgName = c.getString(c.getColumnIndex("packageName"));
                wLauncherItemList.add(launcherItem);
            }
            c.close();

            c = db.rawQuery("select * from pad_port", null);
            while (c.moveToNext()) {
                WidgetLauncherItem launcherItem = new WidgetLauncherItem();
                launcherItem.title = c.getString(c.getColumnIndex("title"));
                launcherItem.cellX = c.getInt(c.getColumnIndex("cellX"));
                launcherItem.cellY = c.getInt(c.getColumnIndex("cellY"));
                launcherItem.pkgName = c.getString(c.getColumnIndex("packageName"));
                wLauncherItemList.add(launcherItem);
            }
        } else {
            c = db.rawQuery("select * from phone_small", null);
            while (c.moveToNext()) {
                WidgetLauncherItem launcherItem = new WidgetLauncherItem();
                launcherItem.title = c.getString(c.getColumnIndex("title"));
                launcherItem.cellX = c.getInt(c.getColumnIndex("cellX"));
                launcherItem.cellY = c.getInt(c.getColumnIndex("cellY"));
                launcherItem.pkgName = c.getString(c.getColumnIndex("packageName"));
                wLauncherItemList.add(launcherItem);
            }
            c.close();

            c = db.rawQuery("select * from phone_big", null);
            while (c.moveToNext()) {
                WidgetLauncherItem launcherItem = new WidgetLauncherItem();
                launcherItem.title = c.getString(c.getColumnIndex("title"));
                launcherItem.cellX = c.getInt(c.getColumnIndex("cellX"));
                launcherItem.cellY = c.getInt(c.getColumnIndex("cellY"));
                launcherItem.pkgName = c.getString(c.getColumnIndex("packageName"));
                wLauncherItemList.add(launcherItem);
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
        if (db != null) {
            db.close();
        }

        return wLauncherItemList;
    }
    
    /**
     * Saves the bitmap and then frees it.
     */
    private void saveBitmapImage(Bitmap bitmap, String saveFileName) {
        saveBitmapImage(bitmap, saveFileName, true);
    }

    /**
     * Writes the bitmap as a PNG into the data directory, replacing any file of that name. Errors
     * are printed; when isFreeBitmap is set the bitmap is freed afterwards even if writing failed.
     */
    private void saveBitmapImage(Bitmap bitmap, String saveFileName, boolean isFreeBitmap) {
        File file = new File(mModel.getDataDir(), saveFileName);
        if (file.exists()) file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (isFreeBitmap) {
            ThemeUtils.freeBitmap(bitmap);
        }
    }
    
    private void deleteIfExist(String fileName) {
        File file = new File(mModel.getDataDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Delegates to ThemeUtils.isDarkImage(); true means light text and tints are used over this
     * wallpaper.
     */
    private boolean isBlackWallpaper(Bitmap bitmap) {
        return ThemeUtils.isDarkImage(bitmap);
    }
    
    /**
     * Derives the list thumbnail sizes from the display: portrait width is the short side times a
     * ratio divided by the grid column count, landscape width uses the long side and its own
     * ratio, and each height is its width times a height ratio. A 1080 px short side, ratio 0.9
     * and 3 columns give 324 px, and a height ratio of 2.0 gives 648 px.
     */
    private void calculatePreviewListImageSize() {
        Resources res = mContext.getResources();
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int screenHeight = res.getDisplayMetrics().heightPixels;
        int numCols = res.getInteger(R.integer.theme_preview_grid_columns);
        int longScreen = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int shortScreen = screenWidth < screenHeight ? screenWidth: screenHeight;

        float virtualHScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_screen_width_ratio);
        mPreviewListImageWidth = (int) (shortScreen * virtualHScreenRatio / (float) numCols);
        virtualHScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_screen_width_ratio_land);
        mPreviewListImageHorizontalWidth = (int) (longScreen * virtualHScreenRatio / (float) numCols);

        float hScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_width_height_ratio);
        mPreviewListImageHeight = (int) (mPreviewListImageWidth * hScreenRatio);
        hScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_width_height_ratio_land);
        mPreviewListImageHorizontalHeight = (int) (mPreviewListImageHorizontalWidth * hScreenRatio);
    }

    /**
     * Stretches the bitmap to the stored list size, each axis on its own and without filtering;
     * the sizes come from calculatePreviewListImageSize(), which init() runs.
     */
    private Bitmap zoomToPreviewListSize(Bitmap bitmap, boolean horizon) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = horizon ? mPreviewListImageHorizontalWidth : mPreviewListImageWidth;
        int newHeight = horizon ? mPreviewListImageHorizontalHeight : mPreviewListImageHeight;

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }
}
