/*
 * Supplies the rows of a home-screen collection widget that previews installed themes, each row
 * pairing a landscape and a portrait view with a localized title and a rounded, centre-cropped
 * preview bitmap. One shared instance keeps a list of items built from a theme content provider in
 * onCreate, which reads the widget id, start type and theme names that updateIntentContent took
 * from an intent. onDataSetChanged and hasStableIds recompute the widget's pixel size from its
 * options and then reload names and bitmaps where needed. They also move the theme named by the
 * system property out of the list and into mCurrentItem. Compound work on the list is done under
 * mItemListLock.
 */
package com.syteza.theme.settings;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.syteza.theme.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String CLASS = ListRemoteViewsFactory.class.getSimpleName();
    /**
     * Stable device dpi over the default 160, e.g. 480 dpi gives 3.0; calculateWidgetSize uses it
     * only when the launcher supplies its own size keys, and uses the current display density
     * otherwise.
     */
    private static final float DENSITY = (float) DisplayMetrics.DENSITY_DEVICE_STABLE / DisplayMetrics.DENSITY_DEFAULT;
    private Context mContext;
    private AppWidgetManager mWidgetManager;
    private List<WidgetItem> mItemList;
    /**
     * Guards multi-step work on mItemList such as scanning, find-and-remove and iteration; the
     * synchronized list wrapper alone makes only single calls atomic.
     */
    private final Object mItemListLock = new Object();
    /**
     * Theme names from the intent's "UpdateContent" extra; once mStartType is not 0, only these
     * themes are refreshed by onCreate.
     */
    private List<String> mUpdateContents;
    /**
     * Static, so the id survives across instances; it comes from the intent or, in onDestroy, from
     * the provider's first bound widget, and it selects whose options calculateWidgetSize reads.
     */
    private static int mAppWidgetId;
    private ContentResolver mResolver;
    private Locale mLocale;
    private boolean mIsPad;
    /**
     * 0 (the intent default) means a full rebuild: updateIntentContent clears the list and every
     * theme counts as needing update; onCreate sets it to 1 after each pass.
     */
    private int mStartType;
    /**
     * Twice the theme_widget_padding dimension in pixels, subtracted from each non-pad width and
     * height in calculateWidgetSize.
     */
    private int mWidgetPadding;
    /**
     * Target bitmap sizes in pixels for each orientation; they stay 0 until calculateWidgetSize
     * has seen that orientation, and a 0 forces it to report a change.
     */
    private int mWidgetWidthLand;
    private int mWidgetHeightLand;
    private int mWidgetWidthPort;
    private int mWidgetHeightPort;
    private int mRadius;
    private int mFrameWidth;
    /**
     * Item of the applied theme that updateItemList took out of the list; it is put back at the
     * end once a different theme becomes applied.
     */
    private WidgetItem mCurrentItem = null;

    private static volatile ListRemoteViewsFactory mInstance;

    /**
     * Double-checked locking on the class with a volatile field; only the first caller's context
     * is kept, and later contexts are ignored.
     */
    public static ListRemoteViewsFactory getInstance(Context context) {
        if (mInstance != null) return mInstance;

        synchronized (ListRemoteViewsFactory.class) {
            if (mInstance == null) {
                mInstance = new ListRemoteViewsFactory(context);
            }
        }
        return mInstance;
    }

    private ListRemoteViewsFactory(Context context) {
        this.mContext = context;
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        Log.d("ThemeWidget", CLASS+":ListRemoteViewsFactory:init");
        mWidgetPadding = (int) (mContext.getResources().getDimension(R.dimen.theme_widget_padding) * 2);
        mIsPad = ThemeUtils.isPad();
        mRadius = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_radius);
        mFrameWidth = mContext.getResources().getDimensionPixelSize(R.dimen.theme_widget_image_frame_width);
        mItemList = Collections.synchronizedList(new ArrayList<WidgetItem>());
        mUpdateContents = new ArrayList<String>();
        mResolver = context.getContentResolver();
    }

    @Override
    public void onCreate() {
        Log.d("ThemeWidget", CLASS+":onCreate:mStartType="+mStartType+" mItemList size="+mItemList.size());
        String theme;
        boolean isLoaded;
        boolean isPreviewSaved;
        WidgetItem item;
        int size;
        boolean needUpdate;

        // After the first onCreate, mStartType is 1. A later onCreate then reuses the list, and
        // keeps the applied theme's item held aside, unless the list holds at most one entry,
        // which may be the placeholder, or the intent names changed themes. Only
        // updateIntentContent can set mStartType back.
        if (mStartType == 1 && mItemList.size() > 1 && mUpdateContents.isEmpty()) return;
        // The held item is not in mItemList, so the cursor pass below builds a fresh item for that
        // theme if it is still loaded, and updateItemList takes it out again.
        mCurrentItem = null;

        // Each row of the themes table gives one theme with its loaded and preview-saved flags,
        // image paths and online flag.
        Cursor cursor = mResolver.query(ThemeUtils.THEME_PROVIDER_THEMES_URI, null,
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                theme = cursor.getString(cursor.getColumnIndex("theme"));
                isLoaded = cursor.getInt(cursor.getColumnIndex("loaded")) == 1;
                isPreviewSaved = cursor.getInt(cursor.getColumnIndex("previewSaved")) == 1;
                boolean hasItem = false;
                // True for every theme when mStartType is 0, otherwise only for themes named in
                // mUpdateContents; items not needing update are left untouched.
                needUpdate = isItemNeedUpdate(theme);
                synchronized (mItemListLock) {
                    size = mItemList.size();
                    Log.d("ThemeWidget", CLASS+":onCreate:theme="+theme+" needUpdate="+needUpdate);
                    for (int i = 0; i < size; i++) {
                        item = mItemList.get(i);
                        if (theme.equals(item.mTheme)) {
                            hasItem = true;
                            if (needUpdate) {
                                // Only themes that are loaded and have a saved preview stay
                                // listed; others lose their bitmaps and are removed, and the break
                                // below keeps the cached size from being used after removal.
                                if (isLoaded && isPreviewSaved) {
                                    item.mPortFilePath = cursor.getString(cursor.getColumnIndex("portraitImagePath"));
                                    item.mLandFilePath = cursor.getString(cursor.getColumnIndex("landscapeImagePath"));
                                    item.mIsOnlineTheme = cursor.getInt(cursor.getColumnIndex("isOnlineTheme")) == 1;
                                    // On a full start an item that already holds both bitmaps
                                    // keeps them; otherwise mNeedUpdate makes updateItemList
                                    // reload its name and images.
                                    if (mStartType == 0 && item.mPortImage != null && item.mLandImage != null) {
                                        Log.d("ThemeWidget", CLASS+":onCreate:item have had images, do not need to update");
                                    } else {
                                        item.mNeedUpdate = true;
                                    }
                                } else {
                                    item.cleanup();
                                    mItemList.remove(item);
                                }
                            }
                            break;
                        }
                    }
                }

                Log.d("ThemeWidget", CLASS+":onCreate:hasItem="+hasItem+" needUpdate="+needUpdate
                        +" theme="+theme+" isLoaded="+isLoaded
                        +" isPreviewLoaded="+isPreviewSaved);
                // A loaded theme with a saved preview and no item yet is appended with mNeedUpdate
                // set, so its name and bitmaps are built on the next updateItemList.
                if (!hasItem && isLoaded && isPreviewSaved) {
                    item = new WidgetItem(theme);
                    item.mPortFilePath = cursor.getString(cursor.getColumnIndex("portraitImagePath"));
                    item.mLandFilePath = cursor.getString(cursor.getColumnIndex("landscapeImagePath"));
                    item.mIsOnlineTheme = cursor.getInt(cursor.getColumnIndex("isOnlineTheme")) == 1;
                    item.mNeedUpdate = true;
                    synchronized (mItemListLock) {
                        mItemList.add(item);
                    }
                }
            }
            cursor.close();
        }

        // With no eligible theme the list gets a single "No_Theme" placeholder that uses bundled
        // drawables, and getItemView gives it a "find" button instead of a title.
        if (mItemList.size() == 0) {
            item = new WidgetItem("No_Theme");
            item.mLandDrawableId = R.drawable.widget_provider_preview_img_horizontal;
            item.mPortDrawableId = R.drawable.widget_provider_preview_img;
            item.mIsOnlineTheme = false;
            item.mNeedUpdate = true;
            synchronized (mItemListLock) {
                mItemList.add(item);
            }
        } else {
            synchronized (mItemListLock) {
                // Once real themes exist, the placeholder is dropped; the size check keeps a lone
                // placeholder in place so the list is never emptied here.
                if (mItemList.size() > 1) {
                    size = mItemList.size();
                    for (int i = 0; i < size; ++i) {
                        item = mItemList.get(i);
                        if ("No_Theme".equals(item.mTheme)) {
                            mItemList.remove(item);
                            break;
                        }
                    }
                }
            }
        }

        mStartType = 1;
        Log.d("ThemeWidget", CLASS+":onCreate:mItemList size is "+mItemList.size());
    }

    @Override
    public void onDestroy() {
        // If any widget of this provider remains, its first id is kept for later option reads;
        // with none left, every bitmap is freed and the list emptied, since the shared instance
        // outlives this call.
        ComponentName providerComponent = new ComponentName(mContext, ThemeWidgetProvider.class);
        int[] widgetids = mWidgetManager.getAppWidgetIds(providerComponent);
        if (widgetids.length > 0) {
            mAppWidgetId = widgetids[0];
        } else {
            cleanListItem();
        }
        Log.d("ThemeWidget", CLASS+":onDestroy:mAppWidgetId="+mAppWidgetId);
    }

    @Override
    public int getCount() {
        Log.d("ThemeWidget", CLASS+":getCount:mItemList.size="+mItemList.size());
        return mItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        WidgetItem item;
        RemoteViews landView;
        RemoteViews portView;
        Log.d("ThemeWidget", CLASS+":getViewAt:position="+pos);
        // Out-of-range positions yield null rather than throwing.
        if (pos < 0 || pos >= mItemList.size()) return null;

        item = mItemList.get(pos);
        Log.d("ThemeWidget", CLASS+":getViewAt:item mName="+item.mName+" theme="+item.mTheme);
        // Both orientations are built; the two-argument RemoteViews constructor lets the host show
        // the landscape or portrait view by its own orientation.
        landView = getItemView(item, true);
        portView = getItemView(item, false);

        // If either bitmap failed to load or was freed, the row returns null and the host falls
        // back to its loading view.
        if (item.mLandImage == null || item.mLandImage.isRecycled()
                || item.mPortImage == null || item.mPortImage.isRecycled()) {
            return null;
        }

        return new RemoteViews(landView, portView);
    }

    private boolean isScreenLandscape() {
        return mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.d("ThemeWidget", CLASS+":getLoadingView");
        // Each call records "id:currentMillis" under "WidgetIdString" in the "NotifyFile"
        // preferences, e.g. id 7 gives "7:" followed by the millis; returning null makes the host
        // use its default loading view.
        SharedPreferences sPrefs =
                mContext.getSharedPreferences("NotifyFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString("WidgetIdString",
                String.valueOf(mAppWidgetId) + ":" + String.valueOf(System.currentTimeMillis()));
        editor.commit();
        return null;
    }

    @Override
    public int getViewTypeCount() {
        Log.d("ThemeWidget", CLASS+":getViewTypeCount");
        // Every row uses the single activity_widget_item layout.
        return 1;
    }

    @Override
    public long getItemId(int pos) {
        Log.d("ThemeWidget", CLASS+":getItemId:position="+pos);
        // Ids are just positions, consistent with hasStableIds returning false.
        return pos;
    }

    @Override
    public boolean hasStableIds() {
        Log.d("ThemeWidget", CLASS+":hasStableIds");
        // This query also triggers a size check and list refresh, so names, images and the
        // held-aside applied theme are brought up to date even without onDataSetChanged.
        updateItemList(calculateWidgetSize());
        return false;
    }

    @Override
    public void onDataSetChanged() {
        Log.d("ThemeWidget", CLASS+":onDataSetChanged");
        // A changed widget size makes updateItemList rebuild every item's bitmaps at the new size.
        updateItemList(calculateWidgetSize());
    }

    /**
     * Sets the state onCreate reads next: widget id, start type (default 0) and the themes to
     * refresh. Any start type other than 1 empties the list so onCreate rebuilds every item from
     * the provider.
     */
    public void updateIntentContent(Intent intent) {
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mStartType = intent.getIntExtra("StartType", 0);
        mUpdateContents.clear();
        String[] contents = intent.getStringArrayExtra("UpdateContent");
        Log.d("ThemeWidget", CLASS+":updateIntentContent:contents="+contents);
        // A missing extra gives an empty list, so with start type 1 no theme counts as needing
        // update, and onCreate returns early whenever the list holds more than one item.
        if (contents == null) {
            mUpdateContents = new ArrayList<String>();
        } else {
            mUpdateContents = new ArrayList<String>(Arrays.asList(contents));
        }

        if (mStartType != 1) {
            synchronized (mItemListLock) {
                mItemList.clear();
            }
        }
        Log.d("ThemeWidget", CLASS+":updateIntentContent:mAppWidgetId="+mAppWidgetId
                +" mStartType="+mStartType
                +" mUpdateContents="+mUpdateContents);
    }

    /**
     * Builds one orientation of a row. The title's minimum height is the widget height times a
     * ratio dimension, e.g. height 400 px and ratio 0.2 give 80 px. The fill-in intent carries the
     * theme name and online flag, attached to "find" for the placeholder and to the whole item
     * otherwise.
     */
    private RemoteViews getItemView(WidgetItem item, boolean isLand) {
        RemoteViews itemView = new RemoteViews(mContext.getPackageName(),
                R.layout.activity_widget_item);
        itemView.setTextViewText(R.id.title, item.mName);
        if (isLand) {
            Log.d("ThemeWidget", CLASS+":getItemView:pad 4*2 land:mWidgetWidthLand="+mWidgetWidthLand
                    +" mWidgetHeightLand="+mWidgetHeightLand);
            if (item.mLandImage != null && !item.mLandImage.isRecycled()) {
                itemView.setImageViewBitmap(R.id.wallpaper, item.mLandImage);
            }
            itemView.setInt(R.id.title, "setMinimumHeight",
                    (int)(mWidgetHeightLand * ThemeUtils.getFloat(mContext.getResources(),
                            R.dimen.preview_widget_title_height_land_ratio_pad)));
        } else {
            Log.d("ThemeWidget", CLASS+":getItemView:pad 3*3 port:mWidgetWidthPort="+mWidgetWidthPort
                    +" mWidgetHeightPort="+mWidgetHeightPort);
            if (item.mPortImage != null && !item.mPortImage.isRecycled()) {
                itemView.setImageViewBitmap(R.id.wallpaper, item.mPortImage);
            }
            itemView.setInt(R.id.title, "setMinimumHeight",
                    (int)(mWidgetHeightPort * ThemeUtils.getFloat(mContext.getResources(),
                            R.dimen.preview_widget_title_height_port_ratio_pad)));
        }

        Intent intent = new Intent();
        intent.putExtra("com.syteza.theme.settings.INFO_THEME", item.mTheme);
        intent.putExtra("com.syteza.theme.settings.INFO_IS_ONLINE_THEME", item.mIsOnlineTheme);
        if ("No_Theme".equals(item.mTheme)) {
            itemView.setViewVisibility(R.id.title, View.GONE);
            itemView.setViewVisibility(R.id.find, View.VISIBLE);
            itemView.setTextViewText(R.id.find, mContext.getResources().getString(R.string.find));
            itemView.setOnClickFillInIntent(R.id.find, intent);
        } else {
            itemView.setViewVisibility(R.id.title, View.VISIBLE);
            itemView.setViewVisibility(R.id.find, View.GONE);
            itemView.setOnClickFillInIntent(R.id.item, intent);
        }

        return itemView;
    }

    /**
     * With mStartType 0 every theme needs update; otherwise only listed ones, e.g. start type 1
     * with contents ["a"] gives true for "a" and false for "b".
     */
    private boolean isItemNeedUpdate(String theme) {
        boolean needUpdate = true;
        if (mStartType != 0 && (mUpdateContents == null
                || !mUpdateContents.contains(theme))) {
            needUpdate = false;
        }

        Log.d("ThemeWidget", CLASS+":isItemNeedUpdate:needUpdate="+needUpdate);
        return needUpdate;
    }

    /**
     * Reloads names when the size, the locale's language or country, or the item flag changed, and
     * bitmaps when the size or flag changed. The first call counts as a locale change because
     * mLocale starts null. It then swaps the applied theme's item out of the list.
     */
    private void updateItemList(boolean isWidgetSizeChanged) {
        boolean isLocaleChanged = false;
        String persistedTheme;
        Locale locale;
        if (mLocale == null) {
            mLocale = Locale.getDefault();
            isLocaleChanged = true;
        } else {
            locale = Locale.getDefault();
            if (!mLocale.getLanguage().equals(locale.getLanguage())
                    || !mLocale.getCountry().equals(locale.getCountry())) {
                mLocale = locale;
                isLocaleChanged = true;
            }
        }

        Log.d("ThemeWidget", CLASS+":updateItemList:localeChanged="+isLocaleChanged
                +" forceUpdate="+isWidgetSizeChanged);
        synchronized (mItemListLock) {
            // Read once per pass; an empty mTheme never matches it because of the isEmpty check.
            persistedTheme = SystemProperties.get("persist.sys.zui.theme");
            WidgetItem deletedWidget = null;
            for (final Iterator<WidgetItem> iterator = mItemList.iterator(); iterator.hasNext(); ) {
                final WidgetItem item = iterator.next();
                Log.d("ThemeWidget", CLASS+":updateItemList:item="+item.mTheme
                        +" mNeedUpdate="+item.mNeedUpdate);
                // Size changes also refresh names, as the title layout depends on them alongside
                // the image.
                if (isWidgetSizeChanged || isLocaleChanged || item.mNeedUpdate) {
                    item.updateName(mLocale);
                }
                if (isWidgetSizeChanged || item.mNeedUpdate) {
                    Log.d("ThemeWidget", CLASS+":updateItemList:update item "+item.mTheme+" image");
                    item.updateImage();
                }

                // The currently applied theme is kept out of the list
                if (!(TextUtils.isEmpty(item.mTheme)) && (item.mTheme).equals(persistedTheme)) {
                    deletedWidget = item;
                    iterator.remove();
                    Log.d("ThemeWidget", CLASS+":updateItemList:remove Widget Theme = "+item.mTheme);
                }
            }
            // Example: A is held and B is now applied, so B is removed, A is appended at the end
            // and B becomes mCurrentItem. If the applied theme is not in the list, for instance
            // because it is already held, nothing moves.
            if (mCurrentItem != null && deletedWidget != null) {
                mItemList.add(mCurrentItem);
                Log.d("ThemeWidget", CLASS+":updateItemList:add Widget Theme = "+mCurrentItem.mTheme);
            }
            if (deletedWidget != null) {
                mCurrentItem = deletedWidget;
            }
        }
    }

    /**
     * Row data for one theme: file paths from the provider or drawable ids for the placeholder,
     * the display name, and one finished bitmap per orientation sized by the outer factory's
     * fields.
     */
    private class WidgetItem {
        public Bitmap mPortImage;
        public Bitmap mLandImage;
        public String mPortFilePath;
        public String mLandFilePath;
        public String mTheme;
        public String mName;
        public boolean mNeedUpdate;
        public boolean mIsDarkImage;
        public int mPortDrawableId;
        public int mLandDrawableId;
        public boolean mIsOnlineTheme;

        public WidgetItem(String theme) {
            mTheme = theme;
        }

        /**
         * Name lookup order: a row with the locale's language and country ends the search; a
         * same-language row with null country is taken but can be replaced later; an "en" row is
         * used only while nothing is found yet. E.g. locale fr_CA with rows en and fr/null picks
         * the fr row.
         */
        public void updateName(Locale locale) {
            if ("No_Theme".equals(mTheme)) return;

            String value = null;
            Cursor cursor = mResolver.query(ThemeUtils.THEME_PROVIDER_THEME_NAMES_URI, null,
                    "theme=?", new String[] {mTheme}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String language = cursor.getString(cursor.getColumnIndex("language"));
                    String country = cursor.getString(cursor.getColumnIndex("country"));
                    if (locale.getLanguage().equals(language)) {
                        if (locale.getCountry().equals(country)) {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                            break;
                        } else if (country == null) {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        }
                    } else {
                        // English name as fallback
                        if ("en".equals(language) && value == null) {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        }
                    }
                }
                cursor.close();
            }

            // With no usable name row, the raw theme identifier is shown.
            if (value == null) value = mTheme;

            // The title suffix is joined without a space for Chinese and with a space for all
            // other languages.
            if ("zh".equals(locale.getLanguage())) {
                value += mContext.getResources().getString(R.string.theme_detail_display_title);
            } else {
                value += " " + mContext.getResources().getString(R.string.theme_detail_display_title);
            }

            mName = value;
        }

        /**
         * Old bitmaps are freed before decoding replacements; clearing mNeedUpdate stops
         * updateItemList reloading until a later onCreate flags the item again. Darkness is judged
         * from the landscape image only.
         */
        public void updateImage() {
            ThemeUtils.freeBitmap(mLandImage);
            mLandImage = getFinalImage(mLandFilePath, mLandDrawableId,
                    mWidgetWidthLand, mWidgetHeightLand);
            ThemeUtils.freeBitmap(mPortImage);
            mPortImage = getFinalImage(mPortFilePath, mPortDrawableId,
                    mWidgetWidthPort, mWidgetHeightPort);
            mNeedUpdate = false;
            mIsDarkImage = ThemeUtils.isDarkImage(mLandImage);
        }

        /**
         * Frees both bitmaps and nulls the fields, so getItemView skips them and getViewAt returns
         * null for this item.
         */
        public void cleanup() {
            ThemeUtils.freeBitmap(mPortImage);
            mPortImage = null;
            ThemeUtils.freeBitmap(mLandImage);
            mLandImage = null;
        }

        /**
         * The placeholder decodes its bundled drawable and real themes decode their saved file;
         * the result is cropped and scaled to the target size, then rounded. A failed decode
         * yields null.
         */
        private Bitmap getFinalImage(String filePath, int drawableId, int width, int height) {
            Bitmap finalImage = null;
            Bitmap image;
            if ("No_Theme".equals(mTheme)) {
                image = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
            } else {
                image = BitmapFactory.decodeFile(filePath);
            }
            if (image != null) {
                Bitmap zoomedImage = getZoomedImage(image, width, height);
                finalImage = getRoundBitmapByShader(zoomedImage, mRadius, mFrameWidth);
                ThemeUtils.freeBitmap(image);
            }

            return finalImage;
        }
    }

    /**
     * Fits the bitmap to dstW by dstH: an equal aspect ratio is plainly scaled, or copied when
     * sizes already match; otherwise the centre is cropped to the target ratio and scaled.
     * Example: 1080x1920 into 300x400 gives scale min(3.6, 4.8) = 3.6, crop 1080x1440 at y 240,
     * then scaling by 1/3.6 gives 300x400.
     */
    private Bitmap getZoomedImage(Bitmap bitmap, int dstW, int dstH) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Non-positive targets, such as sizes still 0 or derived from missing options, return the
        // input unchanged.
        if (dstW <= 0 || dstH <= 0) {
            return bitmap;
        }

        int bW = bitmap.getWidth();
        int bH = bitmap.getHeight();
        Log.d("ThemeWidget", CLASS+":getZoomedImage:bW="+bW+" bH="+bH
                +" dW="+dstW+" dH="+dstH);
        Matrix matrix = null;
        float scaleWidth;
        float scaleHeight;
        int scaledWidth;
        int scaledHeight;
        Bitmap zoomedBitmap;
        int xPixels;
        int yPixels;
        float bitmapAspectRatio = (float)bW/bH;
        float targetAspectRatio = (float)dstW/dstH;
        // Float ratios are compared with a tolerance instead of exact equality.
        if (Math.abs(bitmapAspectRatio - targetAspectRatio) < 0.00000001) {
            if (dstW == bW && dstH == bH) {
                zoomedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, dstW, dstH);
            } else {
                scaleWidth = ((float)dstW)/bW;
                scaleHeight = ((float)dstH)/bH;
                Log.d("ThemeWidget", CLASS+":getZoomedImage:scaleWidth="+scaleWidth
                        +" scaleHeight="+scaleHeight);
                matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                zoomedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bW, bH, matrix, true);
            }
            return zoomedBitmap;
        } else {
            // Crop the centre to the target aspect ratio, then scale it to the target size
            float scale = Math.min((float)bW/dstW, (float)bH/dstH);
            scaledWidth = (int)(scale * dstW);
            scaledHeight = (int)(scale * dstH);
            xPixels = (bW - scaledWidth) / 2;
            yPixels = (bH - scaledHeight) / 2;
            Log.d("ThemeWidget", CLASS+":getZoomedImage:scale="+scale
                    +" availW="+scaledWidth+" availH="+scaledHeight
                    +" xPixels="+xPixels+" yPixels="+yPixels);
            matrix = new Matrix();
            matrix.postScale(1/scale, 1/scale);
            zoomedBitmap = Bitmap.createBitmap(
                    bitmap, xPixels, yPixels, scaledWidth, scaledHeight, matrix, true);
        }

        return zoomedBitmap;
    }

    /**
     * Returns a new ARGB_8888 copy with corners of radius "corner". When "border" is positive, a
     * stroke of white at alpha 0x33 is drawn on the edge; half of it falls outside the bitmap. The
     * input is always recycled, so the caller must not use it afterwards.
     */
    private Bitmap getRoundBitmapByShader(Bitmap bitmap, int corner, int border) {
        if (bitmap == null) return null;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Matrix matrix = new Matrix();
        // An identity local matrix maps source pixels to the same coordinates in the output.
        matrix.setScale(1, 1);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // CLAMP only matters outside the source bounds, which the rectangle of the same size never
        // reaches, so the rounded rect copies the source clipped to rounded corners.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, corner, corner, paint);

        if (border > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(0x33ffffff);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border);
            canvas.drawRoundRect(rect, corner, corner, borderPaint);
        }

        // Detaches the output from the canvas before the source bitmap is recycled.
        canvas.setBitmap(null);
        bitmap.recycle();
        return output;
    }

    /**
     * Converts the dp option sizes to pixels: landscape uses max width and min height, portrait
     * uses min width and max height, and non-pad devices subtract the padding. Example: density 3,
     * maxW 300, minH 150 and padding 24 give 876 by 426 for landscape. Only the current
     * orientation's pair is stored, and an invalid widget id returns false.
     */
    private boolean calculateWidgetSize() {
        boolean isChanged =false;

        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Bundle options = mWidgetManager.getAppWidgetOptions(mAppWidgetId);

            int minW, maxW, minH, maxH;
            float density;
            int widthLand, heightLand, widthPort, heightPort;

            // A positive "appWidgetDensityZuiLauncher" option selects the launcher's own size keys
            // with the stable density; missing keys read as -1, giving non-positive sizes that
            // getZoomedImage leaves unscaled.
            final boolean zuiLauncher =
                    options.getFloat("appWidgetDensityZuiLauncher", 0.0f) > 0;
            if (zuiLauncher) {
                density = DENSITY;
                minW = options.getInt("appWidgetMinWidthZui", -1);
                maxW = options.getInt("appWidgetMaxWidthZui", -1);
                minH = options.getInt("appWidgetMinHeightZui", -1);
                maxH = options.getInt("appWidgetMaxHeightZui", -1);
            } else {
                density = mContext.getResources().getDisplayMetrics().density;
                minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
                maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
                minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
                maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
            }
            if (mIsPad) {
                 widthLand = (int) (maxW*density);
                 heightLand = (int) (minH*density);
                 widthPort = (int) (minW*density);
                 heightPort = (int) (maxH*density);
            } else {
                 widthLand = (int) (maxW*density-mWidgetPadding);
                 heightLand = (int) (minH*density-mWidgetPadding);
                 widthPort = (int) (minW*density-mWidgetPadding);
                 heightPort = (int) (maxH*density-mWidgetPadding);
            }
            boolean screenLandscape = isScreenLandscape();
            if (screenLandscape) {
                // A change is also reported while the other orientation's sizes are still 0, so
                // each call forces a bitmap rebuild until both orientations have been measured.
                if (mWidgetWidthLand != widthLand || mWidgetHeightLand != heightLand
                        || mWidgetWidthPort == 0 || mWidgetHeightPort == 0) {
                    mWidgetWidthLand = widthLand;
                    mWidgetHeightLand = heightLand;
                    isChanged = true;
                    Log.d("ThemeWidget", CLASS+":calculateWidgetSize:mAppWidgetId:"+mAppWidgetId
                            +" widthLand="+widthLand+" mWidgetWidthLand="+mWidgetWidthLand
                            +" heightLand="+heightLand+" mWidgetHeightLand="+mWidgetHeightLand);
                }
            }

            if (!screenLandscape) {
                if (mWidgetWidthPort != widthPort || mWidgetHeightPort != heightPort
                        || mWidgetWidthLand == 0 || mWidgetHeightLand == 0) {
                    mWidgetWidthPort = widthPort;
                    mWidgetHeightPort = heightPort;
                    isChanged = true;
                    Log.d("ThemeWidget", CLASS+":calculateWidgetSize:mAppWidgetId:"+ mAppWidgetId
                            +" widthPort="+widthPort+" mWidgetWidthPort="+mWidgetWidthPort
                            +" heightPort="+heightPort+" mWidgetHeightPort="+mWidgetHeightPort);
                }
            }

            Log.d("ThemeWidget", CLASS+":calculateWidgetSize:mAppWidgetId:"+mAppWidgetId
                    +" minWidth="+minW+" maxWidth="+maxW
                    +" minHeight="+minH+" maxHeight="+maxH
                    +" mWidgetWidthLand="+mWidgetWidthLand
                    +" mWidgetHeightLand="+mWidgetHeightLand
                    +" mWidgetWidthPort="+mWidgetWidthPort
                    +" mWidgetHeightPort="+mWidgetHeightPort);
            Log.d("ThemeWidget", CLASS+":calculateWidgetSize:density="+density+" changed="+isChanged);
        }
        return isChanged;
    }

    /**
     * Frees every item's bitmaps before emptying the list, all under the list lock.
     */
    private void cleanListItem() {
        Log.d("ThemeWidget", CLASS+":cleanListItem");
        if (mItemList != null) {
            synchronized (mItemListLock) {
                int size = mItemList.size();
                for (int i = 0; i < size; i++) {
                    mItemList.get(i).cleanup();
                }
                mItemList.clear();
            }
        }
    }
}
