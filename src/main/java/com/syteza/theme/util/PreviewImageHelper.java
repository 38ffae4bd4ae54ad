package com.syteza.theme.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewImageHelper {

    private final int DEFAULT_TEXT_COLOR;
    private final int DARK_TEXT_COLOR;

    private static final Uri CONTENT_URI = Uri.parse(
            "content://com.syteza.launcher.settings/favorites");

    private class LauncherItem{
        public int container;
        public String pkgName;
        public int itemType;
        public int screen;
        public int cellX;
        public int cellY;
        public int spanX;
        public int spanY;
        public Bitmap icon;
        public String title;
        public boolean isCustomized;
        public List<FolderItem> mFolderItems;
        public int maxScreen;

        public LauncherItem() {}

        /**
         * Releases the icon and every folder item's resources, then empties the folder list.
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

    private class MaskItem{
        public boolean isValid = false;
        public String name = null;
        int iconOffset = 0;
        public Bitmap backgroundImg = null;
        public Bitmap foregroundImg = null;
        public Bitmap maskImg = null;

        public MaskItem() {}

        /**
         * All three bitmaps are released and the fields nulled, so the item keeps no reference to
         * released bitmaps.
         */
        public void cleanup() {
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);
            backgroundImg = null;
            foregroundImg = null;
            maskImg = null;
        }
    }

    private class WidgetLauncherItem{
        public String pkgName;
        public int cellX;
        public int cellY;
        public Bitmap icon;
        public String title;

        public WidgetLauncherItem() {}

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
        }
    }

    private static byte[] mImageGray = new byte [16];

    private Context mContext;
    private ThemeViewModel mModel;
    private String mTheme;
    private boolean mIsRowProduct;
    private boolean mIsPad = false;
    private boolean mThemeWidgetEnabled;

    private Canvas mCanvas = new Canvas();
    private Paint mPaint = new Paint();

    private int mPreviewListImageWidth;
    private int mPreviewListImageHeight;
    private int mPreviewListImageHorizontalWidth;
    private int mPreviewListImageHorizontalHeight;
    private int cellLayoutColumn;
    private int cellLayoutRow;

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

    public void init() {
        copyDbFileToDataFolder(mIsRowProduct);
        calculatePreviewListImageSize();
        initCellLayout();
    }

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
            // On true, imageList holds only the two list images decoded from disk at indices 0 and
            // 1, and an entry may be null if decoding failed. On false the full set was generated
            // and can be passed to saveGeneratedPreviewImages.
            return true;
        }
        generatePreviewWallpaperImages(themeName, imageList, isOnlineTheme);
        if (mThemeWidgetEnabled) {
            generateWidgetPreviewImages(themeName, imageList, isOnlineTheme);
        }
        return false;
    }

    public boolean getDetailImages(String themeName, List<Bitmap> imageList, List<String> keyList) {
        String homeScreenName = "preview01_" + themeName + ".png";
        String lockScreenName = "preview02_" + themeName + ".png";

        File homeScreen = new File(mModel.getDataDir(), homeScreenName);
        File lockScreen = new File(mModel.getDataDir(), lockScreenName);

        if (homeScreen.exists() && lockScreen.exists()) {
            // if there is, show it directly
            Bitmap homeBitmap = BitmapFactory.decodeFile(homeScreen.getPath());
            Bitmap lockBitmap = BitmapFactory.decodeFile(lockScreen.getPath());
            // If either portrait image fails to decode, both are released and false is returned
            // before keyList or imageList is touched.
            if (homeBitmap == null || lockBitmap == null) {
                ThemeUtils.freeBitmap(homeBitmap);
                ThemeUtils.freeBitmap(lockBitmap);
                return false;
            }

            // keyList and imageList grow in step. On success each gains four entries in the order
            // preview01_, preview02_, preview01_land_, preview02_land_.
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
                    // The landscape entry reuses the portrait Bitmap instance, so one object can
                    // appear twice in imageList.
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

    public List<Bitmap> getDefaultPreviewImages() {
        List<Bitmap> imageList = new ArrayList<>();
        // Portrait comes first and horizontal second, matching the key order of
        // getPreviewImageNameList.
        imageList.add(zoomToPreviewListSize(BitmapFactory.decodeResource(mContext.getResources(),
            R.drawable.online_theme_default_wallpaper), false));
        imageList.add(zoomToPreviewListSize(BitmapFactory.decodeResource(mContext.getResources(),
            R.drawable.online_theme_default_wallpaper_horizontal), true));
        return imageList;
    }

    public List<String> getPreviewImageNameList(String themeName) {
        List<String> keyList = new ArrayList<>();
        // These keys pair with imageList indices 0 and 1.
        keyList.add("preview_" + themeName + ".png");
        keyList.add("preview_land_" + themeName + ".png");
        return keyList;
    }

    public void saveGeneratedPreviewImages(String themeName, List<Bitmap> imageList) {
        if (imageList.size() < 6) {
            return ;
        }
        // The index-to-file mapping is the contract with isPreviewGenerated and getDetailImages.
        // Index 2 (lock screen detail) goes to preview01_ and index 3 (home screen detail) to
        // preview02_.
        saveBitmapImage(imageList.get(0), "preview_" + themeName + ".png", false);
        saveBitmapImage(imageList.get(1), "preview_land_" + themeName + ".png", false);
        saveBitmapImage(imageList.get(2), "preview01_" + themeName + ".png");
        saveBitmapImage(imageList.get(3), "preview02_" + themeName + ".png");
        saveBitmapImage(imageList.get(4), "preview01_land_" + themeName + ".png");
        saveBitmapImage(imageList.get(5), "preview02_land_" + themeName + ".png");
        if (mThemeWidgetEnabled && imageList.size() >= 8) {
            // Index 6 is the widget image rendered with orientation argument 0, and index 7 the
            // one rendered with 1.
            saveBitmapImage(imageList.get(6), themeName + "_widget_land.png");
            saveBitmapImage(imageList.get(7), themeName + "_widget_port.png");
        }
    }

    public void cleanup(String themeName, boolean isOnlineTheme) {
        if (isOnlineTheme) {
            deleteIfExist("wallpaper_" + themeName + ".png");
            deleteIfExist("lockscreen_" + themeName + ".png");
            deleteIfExist("icon_" + themeName + ".zip");
            deleteIfExist("mask_" + themeName + ".zip");
        } else {
            // Local themes remove every mask_*.zip in the data directory, not only this theme's.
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
     * Only the four detail images are removed. Because isPreviewGenerated requires them, the next
     * getPreviewImages call generates the previews again.
     */
    public void cleanPreview(String themeName) {
        deleteIfExist("preview01_" + themeName + ".png");
        deleteIfExist("preview02_" + themeName + ".png");
        deleteIfExist("preview01_land_" + themeName + ".png");
        deleteIfExist("preview02_land_" + themeName + ".png");
    }

    /**
     * The four detail files are checked with a null list so nothing is decoded for them. The two
     * list images come last, so they are decoded only once every detail file exists. If a widget
     * file is then missing, those decoded list images stay in imageList although the result is
     * false.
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

    private void generatePreviewWallpaperImages(String themeName, List<Bitmap> imageList, boolean isOnlineTheme) {
        mTheme = themeName;
        List<LauncherItem> launcherItemsHome = parseLauncherDb(true);
        List<LauncherItem> launcherItemsMainList = parseLauncherDb(false);
        List<Bitmap> bmpWallpaperList = new ArrayList<>();
        MaskItem maskItem = new MaskItem();

        if (isOnlineTheme) {
            getBitmapIconAndMaskForOnlineTheme(themeName, bmpWallpaperList,
                    launcherItemsHome, maskItem, true);
            getBitmapIconAndMaskForOnlineTheme(themeName, bmpWallpaperList,
                    launcherItemsMainList, maskItem, false);

        } else {
            maskItem.name = getWallpaperFromApk(themeName, bmpWallpaperList);
            getIconBitmapFromApk(themeName, launcherItemsHome, maskItem);
            getIconBitmapFromApk(themeName, launcherItemsMainList, maskItem);

        }
        // Both wallpapers are required. Without them every bitmap already loaded is released and
        // no image is added to imageList.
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
        // Index 0 is the home screen wallpaper and index 1 the lock screen wallpaper. The main
        // list preview is also built from index 1.
        boolean isHomeScreenWallpaperDark = isBlackWallpaper(bmpWallpaperList.get(0));
        boolean isLockScreenWallpaperDark = isBlackWallpaper(bmpWallpaperList.get(1));

        // Themes that supply no valid mask fall back to the common masks.
        if (!maskItem.isValid) {
            getMaskIconsFromCommonMasks(maskItem);
        }
        // Only the home screen items get system icons. The main list items keep what the theme
        // loading step set.
        if (launcherItemsHome != null) {
            getIconBitmapFromSystem(launcherItemsHome);
        }
        if (bmpWallpaperList.size() > 1) {
            // Releases any list image that isPreviewGenerated decoded into imageList before it
            // returned false.
            ThemeUtils.freeBitmapList(imageList);
            Bitmap mainListBitmap = getMainListPreviewImage(bmpWallpaperList.get(1),
                    launcherItemsMainList, maskItem);
            int mainListRadius = mContext.getResources().getDimensionPixelSize(
                                R.dimen.theme_item_preview_image_radius_row_main_list);
            // the same rounded image serves both preview list entries
            Bitmap roundedMainListBitmap = addRoundCornerForBitmap(mainListBitmap, mainListRadius,
                true, true, true, true, false);
            imageList.add(roundedMainListBitmap);
            imageList.add(roundedMainListBitmap);
            // The rounded copy is what goes into imageList, so the unrounded source is released
            // here.
            ThemeUtils.freeBitmap(mainListBitmap);

            int radius = mContext.getResources().getDimensionPixelSize(R.dimen.theme_item_preview_image_radius);
            Bitmap lockPreviewImage = getLockScreenPreviewImage(
                    bmpWallpaperList.get(1), false, isLockScreenWallpaperDark);
            Bitmap homePreviewImage = getHomePreviewImage(bmpWallpaperList.get(0),
                    false, isHomeScreenWallpaperDark, launcherItemsHome, maskItem);
            imageList.add(addRoundCornerForBitmap(lockPreviewImage,
                radius, true, true, true, true, false));
            imageList.add(addRoundCornerForBitmap(homePreviewImage,
                radius, true, true, true, true, false));
            if (!mIsPad) {
                // Phones rotate the finished portrait previews instead of rendering a landscape
                // layout. Pads render true landscape previews below.
                Matrix mtx = new Matrix();
                mtx.setRotate(-90);
                imageList.add(addRoundCornerForBitmap(Bitmap.createBitmap(lockPreviewImage, 0, 0,
                        lockPreviewImage.getWidth(), lockPreviewImage.getHeight(), mtx, false),
                        radius, true, true, true, true));
                imageList.add(addRoundCornerForBitmap(Bitmap.createBitmap(homePreviewImage, 0, 0,
                        homePreviewImage.getWidth(), homePreviewImage.getHeight(), mtx, false),
                        radius, true, true, true, true));
            } else {
                Bitmap prievewImage = getLockScreenPreviewImage(bmpWallpaperList.get(1),
                        true, isLockScreenWallpaperDark);
                imageList.add(addRoundCornerForBitmap(prievewImage, radius,
                        true, true, true, true));
                prievewImage = getHomePreviewImage(bmpWallpaperList.get(0), true,
                        isHomeScreenWallpaperDark, launcherItemsHome, maskItem);
                imageList.add(addRoundCornerForBitmap(prievewImage, radius,
                        true, true, true, true));

            }
            // Freed only after the rotated copies exist. createBitmap with a -90 rotation returns
            // a new bitmap, so the copies do not depend on these sources.
            ThemeUtils.freeBitmap(lockPreviewImage);
            ThemeUtils.freeBitmap(homePreviewImage);
        }
        ThemeUtils.freeBitmapList(bmpWallpaperList);

        maskItem.cleanup();
    }

    private void generateWidgetPreviewImages(String themeName, List<Bitmap> imageList, boolean isOnlineTheme) {
        mTheme = themeName;
        List<WidgetLauncherItem> launcherItems = parseWidgetLauncherDb();
        MaskItem maskItem = new MaskItem();
        Bitmap mBitmapWallpaper;

        if (isOnlineTheme) {
            mBitmapWallpaper = getBitmapIconAndMaskForOnlineThemeWidget(themeName,
                    launcherItems, maskItem);
        } else {
            // Local themes always use the "circle" mask name for widget icons.
            maskItem.name = "circle";
            mBitmapWallpaper = getWallpaperFromApkWidget(themeName);
            getIconBitmapFromApkWidget(themeName, launcherItems, maskItem);
        }

        // Without a lock wallpaper, no widget image is added, so imageList stays at six entries
        // and the widget files are not saved.
        if (mBitmapWallpaper == null) {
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
        // A pad preview lays out 8 cells, a phone preview 4.
        int cellCount = ThemeUtils.isPad() ? 8 : 4;
        imageList.add(getWidgetPreviewImage(mBitmapWallpaper, launcherItems, 0, cellCount));
        imageList.add(getWidgetPreviewImage(mBitmapWallpaper, launcherItems, 1, cellCount));
        ThemeUtils.freeBitmap(mBitmapWallpaper);

        if (launcherItems != null) {
            for (WidgetLauncherItem item : launcherItems) {
                item.cleanup();
            }
            launcherItems.clear();
        }

        maskItem.cleanup();
    }

    private Bitmap getLockScreenPreviewImage(Bitmap wallpaperImg, boolean isLandScape, boolean isBlackWallpaper) {
        // Step 1: get the standard background for the orientation
        Bitmap bitmapBg = getStandardBg(wallpaperImg, isLandScape);

        // Step 2: Prepare the canvas and its bitmap.
        Bitmap prievewImage = bitmapBg.copy(Bitmap.Config.ARGB_8888, true);
        ThemeUtils.freeBitmap(bitmapBg);

        int w = prievewImage.getWidth();
        int h = prievewImage.getHeight();

        Canvas canvas = new Canvas(prievewImage);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Step 3: draw the lock icon at given position.
        Drawable lockIcon = mContext.getDrawable(R.drawable.ic_lock);
        // A dark wallpaper gets DEFAULT_TEXT_COLOR, and any other wallpaper gets the
        // light-wallpaper text colour.
        setColorForVectorDrawable(lockIcon, isBlackWallpaper ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR, true);

        int lockIconWidth = lockIcon.getIntrinsicWidth();
        int lockIconHeight = lockIcon.getIntrinsicHeight();
        int topPadding = 0;
        if (isLandScape) {
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_top_padding_horizontal_pad : R.dimen.preview_lockscreen_top_padding_horizontal);
        } else {
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_top_padding_pad : R.dimen.preview_lockscreen_top_padding);
        }
        Rect iconRect = new Rect();
        // The lock icon is centred horizontally. For example, with w = 1080 and a 96 px icon, left
        // = 492 and right = 588.
        iconRect.left = (int) (w - lockIconWidth) / 2;
        iconRect.right = iconRect.left + lockIconWidth;
        iconRect.top = topPadding;
        iconRect.bottom = topPadding + lockIconHeight;
        lockIcon.setBounds(iconRect);
        lockIcon.draw(canvas);

        // Step 4: draw the time and the date below the lock icon.
        int timePadding = 0;
        int datePadding = 0;
        if (isLandScape) {
            timePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_time_top_padding_horizontal_pad : R.dimen.preview_lockscreen_time_top_padding_horizontal);
            datePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_date_top_padding_horizontal_pad : R.dimen.preview_lockscreen_date_top_padding_horizontal);
        } else {
            timePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_time_top_padding_pad : R.dimen.preview_lockscreen_time_top_padding);
            datePadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_lockscreen_date_top_padding_pad : R.dimen.preview_lockscreen_date_top_padding);
        }

        int timeTop = iconRect.bottom + timePadding;
        // The font size depends only on mIsPad. Both orientation branches pick the same dimension.
        int timeSize = -1;
        if (isLandScape) {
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

        Rect timeRect = getTimeDrawingRect(timeSize, true);
        Rect dateRect = getDateDrawingRect(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_date_font_size_pad : R.dimen.preview_date_font_size));
        int timeX = (int) (w - timeRect.width()) / 2;

        // timeY is the vertical centre of the time text, half its height below timeTop.
        int timeY = timeRect.height() / 2 + timeTop;
        if (mIsPad) {
            if (isLandScape) {
                // In pad landscape the time is placed from the image height alone, ignoring the
                // lock icon and timePadding. For example, with h = 1200 and a 40 px date rect,
                // timeY = 580.
                timeY = (int) (h - dateRect.bottom + dateRect.top) / 2;
            }
        }
        // The date is placed below the time. For example, with timeY = 400, a 120 px time rect,
        // datePadding = 20 and a 40 px date rect, dateTop = 400 + 60 + 20 + 20 = 500.
        int dateTop = timeY + timeRect.height() / 2 + datePadding + dateRect.height() / 2;

        drawTimeWidget(canvas, paint, timeSize, timeX, timeY, isBlackWallpaper);

        int weekdayTxtX = (int) (w - dateRect.width()) / 2;
        String weekStr = mContext.getString(R.string.preview_lockscreen_date_text);
        drawDateWidget(canvas, paint, weekdayTxtX, dateTop, weekStr,  isBlackWallpaper);

        // Detaches the returned bitmap from the canvas.
        canvas.setBitmap(null);
        return prievewImage;
    }
}
