package com.syteza.theme.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextUtils;

import com.syteza.theme.settings.R;
import java.util.List;

public class PreviewImageHelper {

    private Context mContext;
    private boolean mIsPad = false;

    private final int DEFAULT_TEXT_COLOR;
    private final int DARK_TEXT_COLOR;

    private class MaskItem {
        public boolean      isValid       = false;
        public String       name          = null;
        int                 iconOffset    = 0;

        public Bitmap       backgroundImg = null;
        public Bitmap       foregroundImg = null;
        public Bitmap       maskImg       = null;

        public MaskItem(){

        }

        /**
         * The fields are set to null after freeing, so a second cleanup does not free the same
         * bitmaps again.
         */
        public void cleanup() {
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);
            backgroundImg = null;
            foregroundImg = null;
            maskImg       = null;
        }
    }

    private class FolderItem {
        public String pkgName;
        public Bitmap icon;

        public void cleanup() {
            ThemeUtils.freeBitmap(icon);
        }
    }

    /**
     * Draws a folder tile: the folder background, up to max_cols * max_rows member icons in a
     * grid, and an optional title. A null list draws nothing, not even the title. An empty list
     * skips the icon but still draws the title.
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
            // Text size must be set before getTextBounds, because the measured bounds depend on
            // it.
            p.setAntiAlias(true);
            p.setTextSize(mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_font_size_pad : R.dimen.preview_home_icon_font_size));
            p.setTextAlign(Paint.Align.LEFT);
            p.getTextBounds(title, 0, title.length(), textRect);
            // textHeight is the gap between the icon and the title, not the title's own height.
            textHeight = mContext.getResources().getDimensionPixelSize(mIsPad ? R.dimen.preview_home_icon_text_top_padding_pad : R.dimen.preview_home_icon_text_top_padding);
        }
        // Height of the icon, gap and title stack. When not in the dock, this stack is centred
        // vertically in area.
        int totalHeight = icon_height + textRect.height() + textHeight;

        if (list.size() > 0) {
            int max_cols = mContext.getResources().getInteger(R.integer.preview_home_icon_folder_max_column);
            int max_rows = mContext.getResources().getInteger(R.integer.preview_home_icon_folder_max_row);
            // Cell size for each member icon. For example, icon_width 120, offset 10 and 3 columns
            // give (120 - 20) / 3 = 33.
            int sub_item_width = (icon_width - mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_folder_subitem_offset) * 2) / max_cols;
            int xStart;
            int yStart;
            // In the dock, the icon sits a fixed padding from the left edge, is centred
            // vertically, and the title goes to its right.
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

            // Centres the grid inside the folder icon, taking up the pixels lost to integer
            // division. With the numbers above, (120 - 99) / 2 = 10.
            x = xStart + (icon_width - sub_item_width * max_cols) / 2;
            y = yStart + (icon_height - sub_item_width * max_rows) / 2;
            for (int i = 0; i < list.size(); i++) {
                // Members beyond the grid capacity are never drawn.
                if (i >= max_cols * max_rows) {
                    break;
                }
                int x_item = x + i % max_cols * sub_item_width;
                int y_item = y + i / max_rows * sub_item_width;

                Bitmap item = list.get(i).icon;
                // Drawing a recycled bitmap throws, so missing or freed icons are skipped.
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
                // The text is aligned LEFT, so it is centred by offsetting half of its measured
                // width.
                text_x = area.left + (area.width() - textRect.width()) / 2;
                text_y = area.top + (area.height() - totalHeight) / 2 + icon_height + textHeight;
            }

            Paint.FontMetrics fontMetrics = p.getFontMetrics();
            float descent = fontMetrics.descent;
            float ascent = fontMetrics.ascent;
            // Offset from a vertical centre line to the baseline, since ascent is negative. For
            // example, ascent -30 and descent 10 give 40 / 2 - 10 = 10, and the glyphs then span y
            // - 20 to y + 20.
            float baseline = (descent - ascent) / 2 - descent;

            int baseBottom = text_y + (int) baseline;
            canvas.drawText(title, text_x, baseBottom, p);
        }
    }

    /**
     * Only VectorDrawables are tinted, so any other drawable keeps its own colours. When isColor
     * is true, colorId is already a colour value rather than a resource id.
     */
    private void setColorForVectorDrawable(Drawable bitmapDrawable, int colorId, boolean isColor) {
        if(bitmapDrawable instanceof VectorDrawable) {
            int color = isColor ? colorId : mContext.getColor(colorId);
            ((VectorDrawable)bitmapDrawable).setTint(color);
        }
    }

    /**
     * Lays out one health icon, one selected icon, then total - 2 unselected icons in a row,
     * centred in width. Each icon is centred vertically in the band from y to y + height.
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
        // For example, icons 20 px wide, padding 10 and total 5 give 20 + 20 + 20 * 3 + 10 * 4 =
        // 140.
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
     * Centres the icon horizontally across width and vertically in the band from y to y + height.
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
     * Measures a sample time string and moves the bounds to the origin, so only the width and
     * height are meaningful.
     */
    private Rect getTimeDrawingRect(int sz, boolean sGenericStyle) {
        Rect ret = new Rect();
        Paint p = new Paint();
        p.setAntiAlias(true);
        if(sGenericStyle){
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
     * y is the vertical centre of the text, not its baseline.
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
     * Measured with the default typeface, matching drawDateWidget, and normalised to the origin.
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

    private void drawDateWidget(Canvas canvas, Paint p, int x, int y, String dateStr, boolean isLight) {
        // Clears any typeface left on the paint by an earlier call such as drawTimeWidget, so the
        // date uses the default font.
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
     * hasSim switches to the "horizontal" set of bar padding, height and text size.
     */
    private void drawSearchBar(Canvas canvas, Paint p, Rect area, boolean hasSim, boolean isLight) {
        Drawable searchbar;
        if (isLight) {
            searchbar = mContext.getDrawable(R.drawable.home_search_bar);
        } else {
            searchbar = mContext.getDrawable(R.drawable.home_search_bar_dark);
        }

        int width_padding = hasSim ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_width_horizontal_padding)
                : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_width_padding);
        int height = hasSim ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_height_horizontal) : mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_height);

        Rect bound = new Rect();

        int left = area.left + width_padding;
        bound.left = left;
        int top = area.top + (area.bottom - area.top - height) / 2;
        bound.top = top;
        // The bar is inset by width_padding on both sides. For example, an area 1000 px wide with
        // padding 40 gives a 920 px bar.
        bound.right = left + area.right - area.left - width_padding * 2;
        bound.bottom = top + height;

        searchbar.setBounds(bound);
        searchbar.draw(canvas);

        int text_x = bound.left + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_padding);
        int text_size = hasSim ? mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_size_horizontal) :
                mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_searchbar_text_size);

        p.setColor(isLight ? mContext.getColor(R.color.preview_home_searchbar_text_color) : mContext.getColor(R.color.preview_light_wallpaper_text_color));
        p.setTextSize(text_size);
        p.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float baseline = (descent - ascent) / 2 - descent;

        // Puts the text's vertical centre on the bar's vertical centre.
        int height_max = bound.top + (bound.bottom - bound.top) / 2 + (int) baseline;
        canvas.drawText(mContext.getString(R.string.preview_home_searchbar_text), text_x, height_max, p);
    }
}
