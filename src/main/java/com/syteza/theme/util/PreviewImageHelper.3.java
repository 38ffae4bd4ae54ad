package com.syteza.theme.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import libcore.io.IoUtils;

import zui.icon.utils.ImageShrink;

/**
 * Builds widget and wallpaper preview images, scales and masks icons, and draws icons with optional text.
 */
public class PreviewImageHelper {

    private Context mContext;
    private ThemeViewModel mModel;

    private final int DEFAULT_TEXT_COLOR;
    private final int DARK_TEXT_COLOR;
    private boolean mIsPad = false;

    private int cellLayoutRow;
    private int cellLayoutColumn;

    // For masking
    private Canvas mCanvas = new Canvas();
    private Paint mPaint = new Paint();

    /**
     * isValid selects masking in getScaledIcon. cleanup frees all three layers and drops the
     * references.
     */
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

    /**
     * cellX is the 1-based row and cellY the 1-based column in getWidgetPreviewImage.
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

    // preview image of widget
    private Bitmap getWidgetPreviewImage(Bitmap bgPath, List<WidgetLauncherItem> items, int screenOrientation, int langOfCurrentCard) {
        boolean isPortrait = screenOrientation == 0;
        int width;
        int height;
        int apps_start_padding_l;
        int apps_start_padding_t;
        int right_padding_l;
        int bottom_padding_p;
        int iconSize;

        if (mIsPad) {
            width = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_width_horizontal_pad : R.dimen.preview_widget_width_pad);
            height = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_height_horizontal_pad : R.dimen.preview_widget_height_pad);
            apps_start_padding_l = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_title_start_padding_horizontal_pad : R.dimen.preview_widget_title_start_padding_pad);
            right_padding_l = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_icon_gap_land_horizontal_pad : R.dimen.preview_widget_icon_gap_land_pad);
            bottom_padding_p = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_icon_gap_port_horizontal_pad : R.dimen.preview_widget_icon_gap_port_pad);
            apps_start_padding_t = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_icon_top_padding_horizontal_pad : R.dimen.preview_widget_icon_top_padding_pad);
            iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_size_pad);

        } else {
            width = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_width_horizontal : R.dimen.preview_widget_width);
            height = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_height_horizontal : R.dimen.preview_widget_height);
            apps_start_padding_l = mContext.getResources().getDimensionPixelSize(isPortrait ? R.dimen.preview_widget_title_start_padding_horizontal : R.dimen.preview_widget_title_start_padding);
            right_padding_l = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_gap_land);
            bottom_padding_p = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_gap_port);
            apps_start_padding_t = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_top_padding);

            iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.preview_widget_icon_size);
        }

        // Canvas needs a mutable bitmap, hence the ARGB_8888 mutable copy of the fitted
        // background.
        Bitmap mbitmap = getStandardBgWidget(bgPath, width, height).copy(Bitmap.Config.ARGB_8888, true);
        Canvas myCanvas = new Canvas(mbitmap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Orientation 0 draws the items before the split index, any other orientation the rest
        int startIndex = isPortrait ? 0 : langOfCurrentCard;
        int endIndex = isPortrait ? langOfCurrentCard : items.size();
        if (items != null) {
            for (int i = startIndex; i < endIndex; i++) {
                WidgetLauncherItem item = items.get(i);
                Rect mRect = new Rect();
                // Cells are 1-based, cellY picks the column and cellX the row. With padding 10,
                // icon 40 and gap 8, cellY 3 gives left = 10 + 2 * 48 = 106.
                mRect.left = apps_start_padding_l + (item.cellY - 1) * (iconSize + right_padding_l);
                mRect.top = apps_start_padding_t + (item.cellX - 1) * (iconSize + bottom_padding_p);
                mRect.right = mRect.left + iconSize;
                mRect.bottom = mRect.top + iconSize;
                if (item.icon == null || item.icon.isRecycled()) {
                    Log.e("ThemeSettings", "PreviewImageHelper: icon res is recycled, so cannot draw");
                } else {
                    Bitmap bitmap = Bitmap.createScaledBitmap(item.icon, iconSize, iconSize, true);
                    myCanvas.drawBitmap(bitmap, mRect.left, mRect.top, mPaint);
                }
            }
        }
        myCanvas.setBitmap(null);

        return compressImage(mbitmap);
    }

    private Bitmap compressImage(Bitmap image) {

        if (image == null) {
            return image;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. This step only re-encodes and
        // decodes the image.
        image.compress(Bitmap.CompressFormat.PNG, 90, baos);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        // The input is recycled only when decoding succeeds. On failure the method returns null
        // and the caller still owns the original.
        if (bitmap != null) {
            IoUtils.closeQuietly(isBm);
            IoUtils.closeQuietly(baos);
            image.recycle();
        }
        return bitmap;
    }

    private String getWallpaperFromApk(String paklShapePath, List<Bitmap> wallpaperPath) {
        List<Object> themeResForWall = new ArrayList<Object>();

        ThemeUtils.getContentsFromOverlayApk(paklShapePath, "/system/product/overlay", themeResForWall, true, true, true, mModel);

        // The list is read by position: entries 0 and 1 must be Bitmaps and entry 2 a ThemeInfo.
        // Any other type or count throws here.
        wallpaperPath.add((Bitmap) themeResForWall.get(0));
        wallpaperPath.add((Bitmap) themeResForWall.get(1));

        ThemeViewModel.ThemeInfo info = (ThemeViewModel.ThemeInfo) themeResForWall.get(2);
        themeResForWall.clear();

        return info.getMaskShape();
    }

    private Bitmap getWallpaperFromApkWidget(String paklShapePath) {
        List<Object> themeResForWall = new ArrayList<Object>();

        ThemeUtils.getContentsFromOverlayApk(paklShapePath, "/system/product/overlay", themeResForWall, false, true, false, null);

        Bitmap wallpaperBitmap = (Bitmap) themeResForWall.get(0);

        themeResForWall.clear();

        return wallpaperBitmap;
    }

    private void initCellLayout() {
        final String launcherProperty = "extra_new_layout_config";
        String cellLayoutProperty = Settings.System.getString(mContext.getContentResolver(), launcherProperty);
        // The value is read by position: char 0 is the column count and char 2 the row count, so
        // "5x4" gives 5 columns and 4 rows. Only single digits are supported, and a non-digit
        // throws NumberFormatException. A null or shorter value leaves both fields as they were.
        if (cellLayoutProperty != null && cellLayoutProperty.length() >= 3) {
            cellLayoutRow = Integer.parseInt(String.valueOf(cellLayoutProperty.charAt(2)));
            cellLayoutColumn = Integer.parseInt(String.valueOf(cellLayoutProperty.charAt(0)));
        }

    }

    private Bitmap getStandardBg(Bitmap bgBitmap, boolean isLandSpace) {
        Bitmap resultBitmap = null;
        int originWidth = bgBitmap.getWidth();
        int originHeight = bgBitmap.getHeight();

        Bitmap bgTmpBitmap = bgBitmap;
        int standardWidth = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_image_default_width_pad : R.dimen.preview_image_default_width);
        int standardHeight = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_image_default_height_pad : R.dimen.preview_image_default_height);
        // On a phone in landscape the source is rotated by -90 degrees and both its size and the
        // target size swap. On a pad only the target size swaps.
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

        float value = (float) originWidth / (float) originHeight;
        float portConfigure = (float) standardWidth / (float) standardHeight;

        // Aspect ratios differ: crop the centre, then scale
        if (Math.abs(value - portConfigure) >= 1e-08) {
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
            float sw = standardWidth / Float.valueOf(originWidth);
            float sh = standardHeight / Float.valueOf(originHeight);
            Matrix matr = new Matrix();
            matr.postScale(sw, sh);
            resultBitmap = Bitmap.createBitmap(bgTmpBitmap, 0, 0, originWidth, originHeight, matr, true);
        }

        return resultBitmap;
    }

    private Bitmap getPreviewBg(Bitmap bgBitmap) {
        int bgWidth = bgBitmap.getWidth();

        Resources res = mContext.getResources();
        int wTmp = res.getDimensionPixelSize(R.dimen.preview_main_list_image_width);
        float whRatio = ThemeUtils.getFloat(res, mIsPad ? R.dimen.preview_image_width_height_ratio_land_pad : R.dimen.preview_image_width_height_ratio_land);
        int hTmp = (int) (wTmp * whRatio);
        int pTmp = res.getDimensionPixelSize(R.dimen.preview_main_list_image_padding_top_in_bg);

        int x = 0;
        if (bgWidth < wTmp) {
            hTmp = (int) (bgWidth * whRatio);

        } else {
            x = (bgWidth - wTmp) / 2;
            bgWidth = wTmp;
        }
        // The source must be at least pTmp + hTmp tall, since createBitmap rejects a region past
        // its edges. A source narrower than wTmp keeps its full width, and the height follows that
        // width.
        return Bitmap.createBitmap(bgBitmap, x, pTmp, bgWidth, hTmp);
    }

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
     * Only the listed line and owner pairs have their own size. Every other pair, and a phone at
     * 5x4 outside orientation 0, falls back to the 5x4 default.
     */
    private int getIconSizeFromConfig(int line, int owner, boolean isPortrait, boolean isPad) {
        int resId = R.dimen.preview_home_5x4_icons_size;
        if (isPad) {
            if (line == 4 && owner == 6) {
                resId = R.dimen.preview_home_4x6_pad_icons_size;
            } else if (line == 5 && owner == 6) {
                resId = R.dimen.preview_home_5x6_pad_icons_size;
            } else if (line == 4 && owner == 5) {
                resId = R.dimen.preview_home_4x5_pad_icons_size;
            }
        } else {
            if (line == 5 && owner == 4) {
                if (isPortrait) {
                    resId = R.dimen.preview_home_5x4_horizontal_icons_size;
                }
            } else if (line == 5 && owner == 5) {
                resId = isPortrait ? R.dimen.preview_home_5x5_horizontal_icons_size : R.dimen.preview_home_5x5_icons_size;
            } else if (line == 6 && owner == 5) {
                resId = isPortrait ? R.dimen.preview_home_6x5_horizontal_icons_size : R.dimen.preview_home_6x5_icons_size;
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
        // A non-positive target returns src unchanged rather than building a zero-size bitmap.
        if (w <= 0 || h <= 0) {
            Log.e("ThemeSettings", "PreviewImageHelper:shrinkBitmapIfNeeded: target width or height is 0");
            return src;
        }

        int sw = src.getWidth();
        int sh = src.getHeight();
        Bitmap b;

        float scaleW = (float) w / sw;
        float scaleH = (float) h / sh;
        // ImageShrink is used only when both sides shrink. Otherwise each axis scales on its own,
        // possibly enlarging. For example, 200x100 to 150x150 gives scaleW 0.75 and scaleH 1.5.
        if (w < sw && h < sh) {
            b = (new ImageShrink(src)).getShrinkBitmap(w, h);
        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleW, scaleH);
            b = Bitmap.createBitmap(src, 0, 0, sw, sh, matrix, true);
        }

        return b;
    }

    private Bitmap AddMaskForIcon(Bitmap img, MaskItem mask, int standardW, int standardH) {
        Bitmap background = mask.backgroundImg;
        Bitmap foreground = mask.foregroundImg;
        Bitmap mask_mask = mask.maskImg;
        int img_offset = mask.iconOffset;
        // The icon is inset by iconOffset on every side. For example, a 100x100 target with offset
        // 10 gets the icon at 80x80, drawn at (10, 10).
        Bitmap scaledIcon = shrinkBitmapIfNeeded(img, standardW - img_offset * 2, standardH - img_offset * 2);

        Canvas maskCanvas = mCanvas;
        Paint paint = mPaint;
        Bitmap result = Bitmap.createBitmap(standardW, standardH, Bitmap.Config.ARGB_8888);
        // mCanvas and mPaint are shared by every call, so the whole compose runs under this lock.
        // A caller on another thread waits here instead of redirecting the canvas mid-draw. mPaint
        // is used only in this block, and its xfermode stays set from the previous call, so each
        // draw that uses it sets its own mode first.
        synchronized (mCanvas) {
            maskCanvas.setBitmap(result);
            maskCanvas.drawBitmap(scaledIcon, img_offset, img_offset, null);
            if (mask_mask != null) {
                if ((mask_mask.getWidth() != standardW) || (mask_mask.getHeight() != standardH)) {
                    mask_mask = Bitmap.createScaledBitmap(mask_mask, standardW, standardH, true);
                }
                // Order matters: DST_IN keeps icon pixels only where the mask is opaque, and it
                // must run before the background is added, or the background would be cut to the
                // mask shape as well.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                maskCanvas.drawBitmap(mask_mask, 0, 0, paint);
            }
            if (background != null) {
                if ((background.getWidth() != standardW) || (background.getHeight() != standardH)) {
                    background = Bitmap.createScaledBitmap(background, standardW, standardH, true);
                }
                // DST_OVER paints the background behind the masked icon, filling only the pixels
                // the icon left transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                maskCanvas.drawBitmap(background, 0, 0, paint);
            }
            if (foreground != null) {
                if ((foreground.getWidth() != standardW) || (foreground.getHeight() != standardH)) {
                    foreground = Bitmap.createScaledBitmap(foreground, standardW, standardH, true);
                }
                // The foreground is drawn with no paint, so it lands on top of everything drawn so
                // far.
                maskCanvas.drawBitmap(foreground, 0, 0, null);
            }
            maskCanvas.setBitmap(null);
            return result;
        }
    }

    private Bitmap getScaledIcon(Bitmap img, MaskItem mask, int standardW, int standardH) {
        int originWidth = img.getWidth();
        int originHeight = img.getHeight();
        Bitmap IcoBitmap = img;
        // Without a valid mask the icon is only resized, and the same bitmap comes back when it
        // already has the target size.
        if (mask.isValid) {
            IcoBitmap = AddMaskForIcon(img, mask, standardW, standardH);
        } else {
            if ((originWidth != standardW) || (originHeight != standardH)) {
                IcoBitmap = Bitmap.createScaledBitmap(img, standardW, standardH, true);
            }
        }
        return IcoBitmap;
    }

    private void drawDockSplitLine(Canvas myCanvas, Paint mPaint, Rect iconRect, boolean dockDark, int width, int heightOffset) {
        if (dockDark) {
            mPaint.setColor(0x66FFFFFF);
        } else {
            mPaint.setColor(0x66000000);
        }
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(1.0f * width);
        // A vertical line through the horizontal centre of iconRect, heightOffset long and centred
        // vertically. Alpha 0x66 is about 40 percent, light on a dark dock and dark on a light
        // one.
        myCanvas.drawLine((iconRect.right + iconRect.left) * 1.0f / 2, (iconRect.top + iconRect.bottom - heightOffset) * 1.0f / 2,
                (iconRect.right + iconRect.left) * 1.0f / 2, (iconRect.top + iconRect.bottom + heightOffset) * 1.0f / 2, mPaint);
    }

    private void drawCenteredIconAndText(Canvas myCanvas, Paint mPaint, Bitmap icon, int iconWidth, int iconHeight,
                                         MaskItem mask, String iconName, Rect iconRect, boolean isRightDock, boolean twoLine, boolean isDarkText) {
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
        mPaint.setColor(DEFAULT_TEXT_COLOR);

        if (hasText) {
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_font_size_pad : R.dimen.preview_home_icon_font_size));
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.getTextBounds(iconName, 0, iconName.length(), textBounds);
            topPadding = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_text_top_padding_pad : R.dimen.preview_home_icon_text_top_padding);
        }

        // In the right dock the icon is centred vertically and the text goes to its right. twoLine
        // centres the icon horizontally instead of using the fixed start padding.
        if (isRightDock) {
            iconX += twoLine ? (iconRect.width() - iconWidth) / 2 : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_start_padding);
            iconY += (iconRect.height() - iconHeight) / 2;
        } else {
            // Icon and text are centred as one block. Without text, textHeight stays 0 and the
            // icon alone is centred.
            textHeight = textBounds.height();
            int iconTextHeight = iconHeight + textHeight + topPadding;
            iconX += ((iconRect.width() - iconWidth) / 2);
            iconY += ((iconRect.height() - iconTextHeight) / 2);
        }


        if (icon == null || icon.isRecycled()) {
            Log.e("ThemeSettings", "PreviewImageHelper: icon not found");
        } else {
            Bitmap bitmapScaled = getScaledIcon(icon, mask, iconWidth, iconHeight);
            myCanvas.drawBitmap(bitmapScaled, iconX, iconY, mPaint);
        }

        if (isRightDock) {
            textX = iconX + iconWidth + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_right_dock_icon_text_start_padding);
            textY = iconRect.top + iconRect.height() / 2;
        } else {
            textX = iconRect.left + (iconRect.width() - textBounds.width()) / 2;
            textY = iconY + iconHeight + topPadding;
        }

        mPaint.setColor(isDarkText ? DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
        if (hasText) {
            Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            float descent = fontMetrics.descent;
            // Offset that centres the text vertically on textY
            int baseLine = (int) ((descent - fontMetrics.ascent) / 2.0f - descent);
            myCanvas.drawText(iconName, textX, textY + baseLine, mPaint);
        }
    }

}
