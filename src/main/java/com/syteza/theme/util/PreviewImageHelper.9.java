package com.syteza.theme.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import libcore.io.IoUtils;

/**
 * Builds preview bitmaps for themes and stores them as files under the model's data directory;
 * list preview sizes come from calculatePreviewListImageSize().
 */
public class PreviewImageHelper {
    private int mPreviewListImageWidth;
    private int mPreviewListImageHeight;
    private int mPreviewListImageHorizontalWidth;
    private int mPreviewListImageHorizontalHeight;

    private Context mContext;
    private boolean mIsPad = false;
    private ThemeViewModel mModel;
    private class IconItem {
        public String pkgName;
        public int index;
        public Bitmap icon;
        public List<String> iconFileNameList;
        public String currentIconFile;

        public IconItem(String name, int i) {
            pkgName = name;
            index = i;
            // The list is never null, so callers can add to it right away.
            iconFileNameList = new ArrayList<String>();
        }
    }

    private class MaskItem {
        public boolean isValid = false;
        public String name = null;
        int iconOffset = 0;
        public Bitmap backgroundImg = null;
        public Bitmap foregroundImg = null;
        public Bitmap maskImg = null;

        public MaskItem() {}

        public void cleanup() {
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);

            backgroundImg = null;
            foregroundImg = null;
            maskImg = null;
        }
    }

    private class LauncherItem {
        public String title;
        public String pkgName;
        public int screen;
        public int cellX;
        public int cellY;
        public int spanX;
        public int spanY;
        public int itemType;
        public Bitmap icon;
        public boolean isCustomized;
        public int container;
        public int maxScreen;
        public List<FolderItem> mFolderItems;

        public LauncherItem() {}

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
            if (mFolderItems != null) {
                for (FolderItem launcherItem : mFolderItems) {
                    if (launcherItem != null) {
                        launcherItem.cleanup();
                    }
                }
                // Clearing the list means a second cleanup() call does not free the folder icons
                // again.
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
        public int cellX;
        public int cellY;
        public String title;
        public Bitmap icon;

        public WidgetLauncherItem() {}

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
            icon = null;
        }
    }
    
    private List<WidgetLauncherItem> parseWidgetLauncherDb() {
        // This path and dbFile name the same file in the data directory.
        String mAutobkDbPath = mModel.getDataDir().getPath() + File.separator + "icon_in_theme_widget.db";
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
                } finally {
                    IoUtils.closeQuietly(is);
                    IoUtils.closeQuietly(fos);
                }
            }
        }

        List<WidgetLauncherItem> wLauncherItemList = new ArrayList<WidgetLauncherItem>();
        File file = new File(mAutobkDbPath);
        if (!file.exists()) {
            Log.e("ThemeSettings", "PreviewImageHelper:no data db file!");
            // Callers get null here, not an empty list, when the database file is missing.
            return null;
        }

        // The tables must have title, cellX, cellY and packageName columns, or getColumnIndex
        // gives -1 and the getter throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mAutobkDbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = null;
        // Pads read the pad_land rows and then the pad_port rows into one list; phones read
        // phone_small and then phone_big. Rows are not tagged with the table they came from, so
        // callers depend on this order.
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
        // Closes the second cursor; the first one was closed before the second query.
        if (!c.isClosed()) {
            c.close();
        }
        if (db != null) {
            db.close();
        }

        return wLauncherItemList;
    }
    
    private void saveBitmapImage(Bitmap bitmap, String saveFileName) {
        saveBitmapImage(bitmap, saveFileName, true);
    }

    private void saveBitmapImage(Bitmap bitmap, String saveFileName, boolean isFreeBitmap) {
        File file = new File(mModel.getDataDir(), saveFileName);
        // Deletes any earlier file first, so a failed write leaves no file rather than an old
        // image.
        if (file.exists()) file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }
        // The two-argument overload always frees the bitmap, even when writing failed, so callers
        // must not use it afterwards.
        if (isFreeBitmap) {
            ThemeUtils.freeBitmap(bitmap);
        }
    }
    
    /**
     * Does nothing when the file is missing.
     */
    private void deleteIfExist(String fileName) {
        File file = new File(mModel.getDataDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private boolean isBlackWallpaper(Bitmap bitmap) {
        return ThemeUtils.isDarkImage(bitmap);
    }
    
    private void calculatePreviewListImageSize() {
        Resources res = mContext.getResources();
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int screenHeight = res.getDisplayMetrics().heightPixels;
        int numCols = res.getInteger(R.integer.theme_preview_grid_columns);
        int longScreen = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int shortScreen = screenWidth < screenHeight ? screenWidth: screenHeight;

        float virtualHScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_screen_width_ratio);
        // Portrait width is based on the short screen side and landscape width on the long side,
        // each split across the grid columns. For example, a short side of 1080, a ratio of 0.9
        // and 3 columns give 1080 * 0.9 / 3 = 324. numCols must be positive.
        mPreviewListImageWidth = (int) (shortScreen * virtualHScreenRatio / (float) numCols);
        virtualHScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_screen_width_ratio_land);
        mPreviewListImageHorizontalWidth = (int) (longScreen * virtualHScreenRatio / (float) numCols);

        float hScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_width_height_ratio);
        // The height follows from the width and is truncated. For example, 324 * 1.78 = 576.72,
        // which becomes 576.
        mPreviewListImageHeight = (int) (mPreviewListImageWidth * hScreenRatio);
        hScreenRatio =  ThemeUtils.getFloat(res, R.dimen.preview_image_width_height_ratio_land);
        mPreviewListImageHorizontalHeight = (int) (mPreviewListImageHorizontalWidth * hScreenRatio);
    }

    /**
     * calculatePreviewListImageSize() must run first, or the target sizes are still 0.
     */
    private Bitmap zoomToPreviewListSize(Bitmap bitmap, boolean horizon) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = horizon ? mPreviewListImageHorizontalWidth : mPreviewListImageWidth;
        int newHeight = horizon ? mPreviewListImageHorizontalHeight : mPreviewListImageHeight;

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the source is stretched to the exact target
        // size and its aspect ratio is not kept.
        matrix.postScale(scaleWidth, scaleHeight);
        // With filter false, no smoothing is applied. If no scaling is needed, the result may be
        // the input bitmap itself.
        Bitmap resizedBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return resizedBmp;
    }
}
