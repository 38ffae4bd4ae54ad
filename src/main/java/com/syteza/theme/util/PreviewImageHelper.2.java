package com.syteza.theme.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.Settings;

import com.syteza.theme.settings.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds theme preview bitmaps by drawing launcher items, dock, widgets and page indicator over a
 * background. Callers own the returned bitmaps.
 */
public class PreviewImageHelper {

    private boolean mIsRowProduct;
    private boolean mIsPad = false;
    
    /**
     * One launcher entry. container is 0 for the desktop grid, 1 for the dock and 2 for a widget.
     * For widgets, title holds the class or package name that picks the drawing routine.
     */
    private class LauncherItem {
        
        public int container;
        
        /**
         * Indicates the screen in which the shortcut appears.
         */
        public int screen;
        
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

        public List<FolderItem> mFolderItems;
        
        /**
         * Only the first item's value is read, to count the pages shown by the page indicator.
         */
        public int maxScreen;
        public String title;
        public String pkgName;
        public Bitmap icon;
        public boolean isCustomized;
        
        public LauncherItem() {
            
        }
        
        /**
         * Frees the icon and every folder child's bitmaps and empties the folder list. The item
         * keeps no bitmaps afterwards.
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
     * A fresh MaskItem has isValid false and no bitmaps. It stands in for the theme mask on
     * customized icons.
     */
    private class MaskItem {
        
        public boolean isValid = false;
        public String name = null;
        int iconOffset = 0;
        public Bitmap maskImg = null;
        public Bitmap backgroundImg = null;
        public Bitmap foregroundImg = null;
        
        public MaskItem() {
            
        }
        
        public void cleanup() {
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);
            backgroundImg = null;
            foregroundImg = null;
            maskImg = null;
        }
    }
    
    private Context mContext;
    
    private final int DEFAULT_TEXT_COLOR;
    private final int DARK_TEXT_COLOR;
    
    private Bitmap getHomePreviewImage(Bitmap origin, boolean isLandscape, boolean isDarkText, List<LauncherItem> launcherItems, MaskItem maskItem) {
        Bitmap bkg = getStandardBg(origin, isLandscape);
        // Canvas only draws into a mutable bitmap, so the background is copied as mutable
        // ARGB_8888 and all drawing goes into the copy.
        Bitmap copy = bkg.copy(Bitmap.Config.ARGB_8888, true);
        int previewImageWidth = copy.getWidth();
        int previewImageHeight = copy.getHeight();
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        int textColor = isDarkText ? DEFAULT_TEXT_COLOR: DARK_TEXT_COLOR;
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        List<Integer> cellXs = new ArrayList<Integer>();
        List<Integer> cellYs = new ArrayList<Integer>();
        // With no item list the count stays at 1, so the per-slot divisions below have a non-zero
        // divisor.
        int dockItemCount = 1;
        int maxDockItemCellY = 0;
        if (launcherItems != null) {
            dockItemCount = 0;
            for (LauncherItem launcherItem : launcherItems) {
                int container = launcherItem.container;
                // container 1 is the dock, container 0 the desktop grid
                if (container == 1) {
                    dockItemCount++;
                    // Any dock item with cellY above 0 makes the dock be indexed by cellY instead
                    // of cellX when slots are placed.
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
            // The extra pad slot holds the split-search icon drawn after the split strip, in the
            // last dock slot.
            if (mIsPad) {
                dockItemCount ++;
            }
        }
        int gridRowCount;
        int gridColCount;
        int iconSize;
        int offsetTop = 0;
        // The setting has the form "<columns>x<rows>", so "5x6" gives 5 columns and 6 rows. When
        // it is present it overrides the layout derived from the items.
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
            gridColCount = cellXs.size();
            gridRowCount = 0;
            for (int i = 0; i < cellYs.size(); i++) {
                if (gridRowCount < cellYs.get(i)) {
                    gridRowCount = cellYs.get(i);
                }
            }
            gridRowCount += 1;
        }
        iconSize = getIconSizeFromConfig(gridRowCount, gridColCount, isLandscape, mIsPad);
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
        // Only a phone in landscape moves the dock to a column at the right edge. Pads keep the
        // dock along the bottom in both orientations.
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
        if (isPhoneLandscape) {
            // The whole column height is taken here and divided by dockItemCount further down.
            dockItemCellHeight = previewImageHeight - offsetTop - homeScreenBottomindicatorHeight;
            dockItemCellWidth = iconSize
                    + 2 * mContext.getResources().getDimensionPixelSize(mIsPad
                    ? R.dimen.preview_home_dock_icon_start_padding_horizontal_pad
                    : R.dimen.preview_home_dock_icon_start_padding_horizontal);
            gridWidth = previewImageWidth - homeScreenStartHorizontalPadding - dockItemCellWidth
                    - dockEndHorizontalPadding;
            gridHeight = dockItemCellHeight;
        } else {
            dockItemCellHeight = iconSize + 2
                    * mContext.getResources().getDimensionPixelSize(mIsPad
                    ? R.dimen.preview_home_dock_icon_top_padding_pad
                    : R.dimen.preview_home_dock_icon_top_padding);
            if (mIsPad) {
                // The pad dock is exactly as wide as its slots plus the split strip. With a strip
                // of 20, 5 slots, iconSize 60 and padding 10, that is 20 + 5 * 80 = 420.
                dockItemCellWidth = dockItemSplitScaleRectWidth + dockItemCount
                        * (iconSize + 2 * dockItemStartHorizontalPadding);
            } else {
                // The phone dock spans the width between the two side paddings, so centering it
                // below puts startX at that padding.
                dockItemCellWidth = previewImageWidth - 2 * homeScreenStartHorizontalPadding;
            }
            // The grid gets whatever height is left after the status bar offset, the top padding,
            // the indicator, the dock and its paddings are taken away.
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
        // leaves 4 px unused. A column or row count of 0 makes these divisions throw
        // ArithmeticException.
        int itemWidth = gridWidth / gridColCount;
        int itemHeight = gridHeight / gridRowCount;
        int horizontalItemCellWidth = 0;
        if (isPhoneLandscape) {
            // In phone landscape the dock is a column at the right edge, split between its items
            dockItemCellHeight /= dockItemCount;
            horizontalItemCellWidth = dockItemCellWidth;
            startX = gridWidth + homeScreenStartHorizontalPadding;
            startY = offsetTop;
        } else {
            startX = (previewImageWidth - dockItemCellWidth) / 2;
            // The split strip width comes off before the dock is shared out. In the pad example,
            // (420 - 20) / 5 = 80 px per slot.
            horizontalItemCellWidth = (dockItemCellWidth - dockItemSplitScaleRectWidth)
                    / dockItemCount;
            // The dock starts below everything stacked above it: status bar offset, top padding,
            // grid, indicator and the dock's own top padding.
            startY = offsetTop + homeScreenStartTopPadding + gridHeight
                    + homeScreenBottomindicatorHeight + dockStartTopPadding;
        }

        if (mIsPad) {
            Rect dockBkgRect = new Rect();
            dockBkgRect.left = startX - dockEndHorizontalPadding;
            dockBkgRect.top = startY;
            // The blurred background reaches dockEndHorizontalPadding past the slots on each side.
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
                    // Grid cells are offset by the side padding and, vertically, by the status bar
                    // offset plus the top padding.
                    cellBound.left = item.cellX * itemWidth + homeScreenStartHorizontalPadding;
                    cellBound.top = offsetTop + homeScreenStartTopPadding + item.cellY
                            * itemHeight;
                    cellBound.right = cellBound.left + itemWidth;
                    cellBound.bottom = cellBound.top + itemHeight;
                    // item type 2 is a folder
                    if (item.itemType == 2) {
                        drawFolder(canvas, paint, cellBound, iconSize, iconSize,
                                item.mFolderItems, maskItem, item.title, isPhoneLandscape,
                                isDarkText);
                    } else {
                        drawCenteredIconAndText(canvas, paint,
                                item.icon, iconSize, iconSize,
                                (item.isCustomized ? new MaskItem() : maskItem),
                                item.title, cellBound, isPhoneLandscape, false, isDarkText);
                    }
                    break;
                case 1:
                    // dock item
                    int index = 0;
                    // The dock index follows the same axis the dock is laid out along, as decided
                    // while counting dock items.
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
                    drawCenteredIconAndText(canvas, paint,
                            item.icon, iconSize, iconSize,
                            item.isCustomized ? new MaskItem() : maskItem,
                            null, rect, isPhoneLandscape, true, isDarkText);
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
                        drawSearchBar(canvas, paint, rect, isLandscape, isDarkText);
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
                        drawGalleryWidget(canvas, paint, origin, rect, isLandscape, isDarkText);
                    } else if (item.title.contains("LenovoCPuViewChild")) {
                        // The performance widget is drawn only when it sits in the top row. It is
                        // anchored at the grid origin whatever its cellX.
                        if (item.cellY == 0 && item.spanY >= 1) {
                            int width = item.spanX * itemWidth;
                            int height = item.spanY * itemHeight;
                            int left = homeScreenStartHorizontalPadding;
                            int top = offsetTop + homeScreenStartTopPadding;
                            drawPerformanceWidget(canvas, paint, width, height, left, top,
                                    isLandscape, mIsPad, isDarkText);
                        }
                    } else if ("com.syteza.weather".equals(item.title)) {
                        int width = item.spanX * itemWidth;
                        int height = item.spanY * itemHeight;
                        int left = homeScreenStartHorizontalPadding;
                        int top = offsetTop + homeScreenStartTopPadding;
                        // Unlike the fallback branch below, this widget is placed at its own cell.
                        drawWeatherWidget(canvas, paint, width, height, left + item.cellX * itemWidth, top + item.cellY * itemHeight,
                                isLandscape, mIsPad, isDarkText);
                    } else {
                        // Any other widget is drawn as a weather widget, but only when it is in
                        // the top row and more than one row tall. It is anchored at the grid
                        // origin.
                        if (item.cellY == 0 && item.spanY > 1) {
                            int width = item.spanX * itemWidth;
                            int height = item.spanY * itemHeight;
                            int left = homeScreenStartHorizontalPadding;
                            int top = offsetTop + homeScreenStartTopPadding;
                            drawWeatherWidget(canvas, paint, width, height, left, top,
                                    isLandscape, mIsPad, isDarkText);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            if (mIsPad) {
                Rect scaleRect = new Rect();
                // The split strip follows the first dockItemCount - 1 slots, leaving the last slot
                // for the split-search icon.
                scaleRect.left = startX + horizontalItemCellWidth * (dockItemCount - 1);
                scaleRect.top = startY;
                scaleRect.right = scaleRect.left + dockItemSplitScaleRectWidth;
                scaleRect.bottom = scaleRect.top + dockItemCellHeight;
                drawDockSplitLine(canvas, paint, scaleRect, isDarkText, dockItemSpliceLineWidth,
                        dockItemSpliceLineHeight);
                // scaleRect2 is the same Rect object as scaleRect. Moving it past the strip turns
                // it into the final icon slot.
                Rect scaleRect2 = scaleRect;
                scaleRect2.left = scaleRect2.left + dockItemSplitScaleRectWidth;
                scaleRect.top = startY;
                scaleRect.right = scaleRect.left + horizontalItemCellWidth;
                scaleRect.bottom = startY + dockItemCellHeight;
                drawCenteredIconAndText(canvas, paint,
                        BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.split_search),
                        iconSize, iconSize,
                        new MaskItem(), null, scaleRect, isPhoneLandscape, true,
                        isDarkText);
            }
            int indicatorTop;
            int indicatorLeft = startX;
            if (isPhoneLandscape) {
                indicatorTop = offsetTop + gridHeight;
            } else {
                indicatorTop = offsetTop + homeScreenStartTopPadding + gridHeight;
                indicatorLeft = previewImageWidth;
            }
            if (mIsRowProduct) {
                drawShowMoreIndicator(canvas, indicatorTop, indicatorLeft,
                        homeScreenBottomindicatorHeight, isDarkText);
            } else if (launcherItems.size() > 0) {
                // The page count is the first item's maxScreen plus one, so a maxScreen of 2 draws
                // 3 pages.
                int totalScreensCount = launcherItems.get(0).maxScreen + 1;
                drawPageIndicator(canvas, indicatorTop, indicatorLeft,
                        homeScreenBottomindicatorHeight, totalScreensCount, isDarkText);
            }
        }
        
        // Detaches the bitmap so the canvas no longer refers to the returned copy.
        canvas.setBitmap(null);
        
        return copy;
    }

    private Bitmap getMainListPreviewImage(Bitmap origin, List<LauncherItem> launcherItems, MaskItem maskItem) {

        Bitmap bkg = getPreviewBg(origin);
        
        Bitmap copy = bkg.copy(Bitmap.Config.ARGB_8888, true);
        
        // Only the copy is drawn on, so the intermediate background is released right after
        // copying.
        ThemeUtils.freeBitmap(bkg);
        
        int previewImageWidth = copy.getWidth();
        int previewImageHeight = copy.getHeight();

        Resources resources = mContext.getResources();
        
        // Sizes scale with the preview. A width of 1080 and a ratio of 0.15 give a 162 px icon.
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
        int label_color = DEFAULT_TEXT_COLOR;
        paint.setColor(label_color);
        paint.setAntiAlias(true);
        if (launcherItems != null) {
            for (LauncherItem item : launcherItems) {
                Rect rect = new Rect();
                // Each cell advances by the gap plus one icon. With paddingLeft 40, gap 30 and
                // icon 100, cellX 2 starts at 40 + 2 * 130 = 300.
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
   
}
