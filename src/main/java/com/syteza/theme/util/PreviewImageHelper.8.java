package com.syteza.theme.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

/**
 * Gathers what a theme preview needs: the launcher layout read from a favorites database, per-app
 * icons from the theme's icon zip or from the installed apps, and the icon mask images.
 */
public class PreviewImageHelper {

    /**
     * Reading this provider requires the READ_SETTINGS permission checked in
     * copyDbFileToDataFolder.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.syteza.launcher.settings/favorites");

    private Context mContext;
    private ThemeViewModel mModel;
    private boolean mIsRowProduct;

    private class MaskItem {
        /**
         * isValid is set only once at least one of the three mask images has decoded.
         */
        public boolean isValid = false;    // whether the mask params are valid
        public String name = null;
        int iconOffset = 0;
        public Bitmap backgroundImg = null;
        public Bitmap foregroundImg = null;
        public Bitmap maskImg = null;

        /**
         * Fields are nulled after freeing so a second cleanup does not free the same bitmaps
         * again.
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
    private class IconItem {
        public String pkgName;
        public String currentIconFile;
        public Bitmap icon;
        public List<String> iconFileNameList;
        /**
         * Used to write the resolved icon back into the matching slot of the caller's list.
         */
        public int index;    // index of the launcher item it corresponds with

        public IconItem(String pkgName, int index) {
            this.pkgName = pkgName;
            this.index =index;
            this.iconFileNameList = new ArrayList<>();
        }
    }
    private class LauncherItem {
        public String pkgName;
        public String title;
        public Bitmap icon;
        /**
         * Also set for the default folder bitmap given to items with no package name.
         */
        public boolean isCustomized; // is icon bitmap customized based on theme
        public int cellX;
        public int cellY;
        public int spanX;
        public int spanY;
        public int screen;
        public int container;
        public int itemType;
        /**
         * Number of screens, one more than the highest screen index seen, e.g. screens 0..2 give
         * 3.
         */
        public int maxScreen;
        /**
         * Only filled for folders (itemType 2) whose id passes the check in parseLauncherDb;
         * otherwise null.
         */
        public List<FolderItem> mFolderItems;

        /**
         * Folder children are freed too; the list is cleared but kept.
         */
        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
            if(mFolderItems != null) {
                for(FolderItem item : mFolderItems) {
                    if(item != null)
                        item.cleanup();
                }
                mFolderItems.clear();
            }
        }
    }
    private class FolderItem {
        public String pkgName;
        public Bitmap icon;

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
        }
    }

    private class WidgetLauncherItem {
        public String pkgName;
        public String title;
        public Bitmap icon;
        public int cellX;
        public int cellY;

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
        }
    }

    /*
     * get bitmap of wallpaper, lockscreen, icon and mask
     * */
    private void getBitmapIconAndMaskForOnlineTheme(String themeId, List<Bitmap> wpImgs,
            List<LauncherItem> launcherItems, MaskItem maskItem, boolean isExtract) {
        // get wallpaper bitmap
        String dataFolderPath = mModel.getDataDir().getPath() + File.separator;

        // Both images must exist and decode, otherwise the method returns before icons or mask are
        // loaded. wpImgs receives the wallpaper first, then the lockscreen.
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
        if(iconFile.exists() && launcherItems != null) {
            List<IconItem> iconItemList = new ArrayList<>();
            for(int i =0; i < launcherItems.size(); i++) {
                LauncherItem item = launcherItems.get(i);
                // Container 2 marks widgets and type 7 items, which parseLauncherDb recodes; they
                // get no app icon from the zip.
                if(item.container != 2 && !TextUtils.isEmpty(item.pkgName))
                    iconItemList.add(new IconItem(item.pkgName, i));
            }
            if(iconItemList.size() > 0) {
                // The shared common map is read into iconItemList before the theme's own icon zip
                // is searched.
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
            if(maskFile.exists()) {
                getMaskIconFromFile(maskFile, maskItem);
            }
        }
    }

    /**
     * Returns the lockscreen bitmap, or null when it is missing or fails to decode; icons and mask
     * are then not loaded. Unlike the launcher variant, no container filter applies and
     * isCustomized does not exist here.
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
     * Entries match by substring, so they may sit in any folder; a later matching entry replaces
     * an earlier one. I/O errors end the scan quietly, and images decoded before the error are
     * still applied. maskItem is left unchanged when none of the three images decoded.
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

    private void getMaskIconsFromCommonMasks(MaskItem maskItem) {
        // An empty name does nothing. The shape zip is copied into the data dir as mask_<name>.zip
        // and read from there.
        if (!TextUtils.isEmpty(maskItem.name)) {
            File maskSrcFile = new File(zui.themes.ThemeUtils
                    .getMaskShapeFilePath(maskItem.name));
            File maskFile = new File(mModel.getDataDir(), "mask_" + maskItem.name + ".zip");
            ThemeUtils.copyFile(maskSrcFile, maskFile, false);
            getMaskIconFromFile(maskFile, maskItem);
        }
    }

    /**
     * Returns null for drawables that are neither bitmap nor adaptive, and on any exception, such
     * as an uninstalled package or a zero intrinsic size for createBitmap. The shared canvas is
     * detached afterwards so the next call can attach its own bitmap.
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
     * Folders only get icons for their children; other items keep an icon already set by the
     * theme, so this must run after theme icons are applied. An item with no package name, like
     * the replaced folder from parseLauncherDb, gets the default folder bitmap.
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
     * Runs only when launcher.db is absent, so an existing copy is kept. It first tries a snapshot
     * of the live launcher provider, then falls back to the bundled system database, using the
     * two-layer variant when asked. The preview asset db is copied once in the same way.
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
                    // The data dir must sit under a "files" folder; databases is its sibling, e.g.
                    // /data/x/files/t becomes /data/x/databases/launcher.db.
                    String parentPath = rootPath.substring(0, rootPath.lastIndexOf("files") - 1);
                    String resPath = parentPath + File.separator + "databases" + File.separator + "launcher.db";
                    Log.d("ThemeSettings", "PreviewImageHelper:copyDbFileToDataFolder:rootPath=" + rootPath +" sourcePath="+resPath);
                    File resFile = new File(resPath);
                    ThemeUtils.copyFile(resFile, launcherDbFile, true);
                }
                // Closed only after createLocalDb has consumed the rows.
                if(c != null) {
                    c.close();
                }
            }else
                Log.d("ThemeSettings", "PreviewImageHelper:copyDbFileToDataFolder:lack of permission to access launcher provider.");
            // Also reached when the permission is missing or the snapshot failed.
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
                } finally {
                    IoUtils.closeQuietly(is);
                    IoUtils.closeQuietly(fos);
                }
            }
        }
    }

    private boolean checkPermission(String permStr) {
        PackageManager pm = mContext.getPackageManager();
        boolean ret = PackageManager.PERMISSION_GRANTED == pm.checkPermission(permStr, mContext.getPackageName());
        return ret;
    }

    /**
     * Returns null when the db file is missing. Keeps only items on the first screen of container
     * -100, plus container -101 items, which are moved onto that screen.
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

        c = sqlDb.rawQuery("select * from favorites where container < 0", null);
        // Counted over all rows, including those skipped below.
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
            // container is recoded: 1 for -101 and 0 otherwise. Types 7 and 4 later become 2 so
            // icon lookup skips them.
            if(container == -101)
                item.container = 1;
            else
                item.container = 0;

            // pkgName holds the raw intent here; parsePkgNameAndTitleFromIntent runs on the list
            // at the end.
            item.pkgName = c.getString(c.getColumnIndex("intent"));
            switch(item.itemType) {
                case 2:
                    // Under this condition the folder becomes a plain item titled "Google" with no
                    // package, later drawn with the default folder bitmap. Otherwise pkgName
                    // carries the folder's _id for the child query.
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
                    String provider = c.getString(c.getColumnIndex("appWidgetProvider"));
                    if(!TextUtils.isEmpty(provider)) {
                        // Keeps the part before "/", e.g. "a.b/.W" gives "a.b". With no slash, or
                        // a leading one, the whole string is kept.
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

        for(LauncherItem item : lItems) {
            item.maxScreen = maxScreen + 1;
            if(item.itemType == 2) {
                if(mIsRowProduct && fromLauncherDb)
                    continue;
                String pkgStr = item.pkgName;
                // Only strings shaped like a dotted package name, such as a.b, pass before being
                // joined into the SQL; anything else leaves mFolderItems null.
                if(TextUtils.isEmpty(pkgStr) || !pkgStr.matches("[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.[a-zA-Z]+[0-9a-zA-Z_]*")) {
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
                    // i is the first position holding a larger rank, so equal ranks keep cursor
                    // order. rankList and mFolderItems are inserted at the same index to stay
                    // parallel, e.g. ranks 2,0,1 end up ordered 0,1,2.
                    for(i=0; i < rankList.size(); i ++) {
                        if(rank < rankList.get(i))
                            break;
                    }
                    rankList.add(i, rank);
                    FolderItem folderItem = new FolderItem();
                    List<String> res = parsePkgNameAndClassFromIntent(intent, title);
                    // Falls back to the raw intent string when it cannot be parsed.
                    if(res != null)
                        folderItem.pkgName = res.get(0);
                    else
                        folderItem.pkgName = intent;
                    item.mFolderItems.add(i, folderItem);
                }
            }
        }

        // Only the last cursor assigned to c is closed here.
        if(c != null && !c.isClosed()) {
            c.close();
        }
        sqlDb.close();

        parsePkgNameAndTitleFromIntent(lItems);

        return lItems;

    }
}
