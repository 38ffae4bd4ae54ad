package com.syteza.theme.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.syteza.theme.settings.R;

/**
 * This class use for draw the preview image for home and lockscreen content.
 */
public class PreviewImageHelper {
    private boolean mIsPad = false;

    private Context mContext;

    /**
     * Text color used when useLightTextColor is true; DARK_TEXT_COLOR is used otherwise.
     */
    private final int DEFAULT_TEXT_COLOR;

    private final int DARK_TEXT_COLOR;

    /**
     * Selects the date string in the pad weather layout.
     */
    private boolean mIsRowProduct;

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
        // Pad style places the time and date side by side, with GPU and CPU labels and bars
        // beneath them. Cell style stacks the time and date, with a label-and-bar column to their
        // right. Both branches leave paint with a new color and text size.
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
            // The performance widget borrows the weather widget's left padding, so changing that
            // dimension moves both widgets.
            int pad_home_weather_left_padding = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_weather_left_padding_horizontal :
                            R.dimen.preview_home_weather_left_padding);
            // Centers the whole block (time, label padding, label, bar padding, bar) in the click
            // area, then adds half the time height so text_y marks the center of the time line.
            // For example, area 200, time 60 and other parts 40 give top + 50 + 30.
            int text_y = clickImageTop + (clickImageHeight - (rect.height() + pad_performance_text_top_padding
                    + pad_performance_text_size + performance_bar_top_padding + performance_bar_height)) / 2
                    + rect.height() / 2;
            int performance_x_start = clickImageLeft + pad_home_weather_left_padding;//Text left is the position of performance bar
            drawTimeWidget(canvas, paint, pad_time_size, performance_x_start, text_y, useLightTextColor);
            // Half the time height minus half the date font size places the date's lower edge
            // level with the time's lower edge. For example, time 60 and date 20 put the date
            // center 20 px below the time center.
            int date_text_y = text_y + (rect.height() / 2 - pad_date_size / 2);
            // The date starts one bar width plus one gap to the right. The CPU label and CPU bar
            // reuse date_text_x, so the date and CPU column stay aligned.
            int date_text_x = performance_x_start + (performance_bar_bar_width + pad_performance_text_space);
            drawDateWidget(canvas, paint, date_text_x, date_text_y,
                    mContext.getString(R.string.preview_lockscreen_date_text), useLightTextColor);

            paint.setTextSize(pad_performance_text_size);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Converts a vertical center into a baseline for drawText, since ascent is negative.
            // For example, ascent -30 and descent 10 give (40)/2 - 10 = 10, so the baseline sits
            // 10 px below text_y and the glyph box spans text_y-20 to text_y+20.
            float offset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            // Moves from the time center to the center of the label row: the rest of the time, the
            // label padding, and half the label height.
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
            // Moves from the label center to the top of the bar row.
            text_y += pad_performance_text_size / 2 + performance_bar_top_padding;
            int performance_bar_node_width = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_performance_bar_node_width_horizontal_pad :
                            R.dimen.preview_home_performance_bar_node_width);
            int performance_bar_node_dash = mContext.getResources().getDimensionPixelSize(
                    isHorizontal ? R.dimen.preview_home_performance_bar_node_dash_horizontal_pad :
                            R.dimen.preview_home_performance_bar_node_dash);
            Drawable before = mContext.getDrawable(R.drawable.before);
            // rect is reused as node bounds from here on, so its original time height must not be
            // read after this point. left_pos must survive the loop because the rest nodes are
            // placed relative to it.
            int left_pos = performance_x_start, node_index = 0;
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
                // Continues from the left_pos left by the previous loop, which is node 12. These 7
                // nodes fill indices 13 to 19, giving 20 nodes in all. Recomputing left_pos from
                // zero here would draw over the filled nodes.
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
                // Continues from node 9 of the loop above, drawing indices 10 to 19.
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

            // Centers time width, gap and bar column width horizontally. The time then gets an
            // extra 8 px to the right that the date at 189 does not get.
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

            // Everything until restore is drawn in coordinates relative to the bar column's
            // top-left corner. This save must stay paired with the restore at the end of the
            // branch.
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
            // The GPU label is centered on y = 0, so adding half its height makes the bar top sit
            // bar_top_padding below the label's lower edge.
            text_space += home_performance_text_size / 2;
            Drawable before = mContext.getDrawable(R.drawable.before);
            // node_x keeps node 12's position after the loop, so the rest loop below draws indices
            // 13 to 19.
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

            // Moves from the first bar's top past the bar and tip spacing to the center of the CPU
            // label.
            text_space += tip_row + performance_bar_height + home_performance_text_size / 2;
            canvas.drawText(
                    mContext.getString(R.string.preview_home_performance_cpu_text),
                    0, text_space + (int) offset, paint);

            // Equals the CPU label center plus the GPU label's offset to its bar, so both bars sit
            // the same distance below their labels. For example, padding 4, text 10, tip 6 and bar
            // 3 give a first bar top of 9, a CPU center of 23, and 23 + 23 - 6 - 3 - 5 = 32, which
            // is 23 + 9.
            text_space = text_space + text_space - tip_row - performance_bar_height
                    - home_performance_text_size / 2;
            for (int i = 0; i < 10; i++) {
                // node_x is recomputed from zero because the second bar starts at the column's
                // left edge again.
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
        // Sizes follow mIsPad while the layout follows onlyPadStyle; the two are chosen
        // independently.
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
            // The date height is counted twice, so the weather row is sized as one date line when
            // centering. The icon's intrinsic height is not part of this total.
            int rect_group_height = rect.height() + date_rect.height() * 2 + home_weather_date_top_padding
                    + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_top_padding_pad);
            int left = clickImageLeft + pad_home_weather_left_padding;
            int top = clickImageTop + (clickImageHeight - rect_group_height) / 2;
            int text_y = top + rect.height() / 2;
            drawTimeWidget(canvas, paint, home_time_size, left, text_y, useLightTextColor);
            // Moves from the time center to the date center.
            text_y += (rect.height() / 2 + home_weather_date_top_padding + date_rect.height() / 2);
            drawDateWidget(canvas, paint, left, text_y,
                    mIsRowProduct ? mContext.getString(R.string.preview_home_date_text_pad_row) :
                            mContext.getString(R.string.preview_home_date_text_pad), useLightTextColor);

            // Starts from the date center, not its lower edge, so the icon top lies only this
            // padding below the middle of the date.
            text_y += mContext.getResources()
                    .getDimensionPixelSize(R.dimen.preview_home_weather_top_padding_pad);
            int weather_bg_left_padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_bg_left_padding);
            Drawable weather = mContext.getDrawable(R.drawable.ic_home_weather);
            rect.left = left + weather_bg_left_padding;
            // Icon size comes from the drawable itself rather than from a dimension.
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

            // Light text selects weather_bg_pad and dark text selects weather_bg_pad_dark.
            Drawable bg;
            if (useLightTextColor) {
                bg = mContext.getDrawable(R.drawable.weather_bg_pad);
            } else {
                bg = mContext.getDrawable(R.drawable.weather_bg_pad_dark);
            }
            // The background is drawn after the icon and text, so it is painted over them. Moving
            // it earlier changes the stacking.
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
            // The pad layout is complete; the cell layouts below must not run.
            return;
        }

        int text_space = 0;
        if (isHorizontal) {
            int home_date_top_padding = mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_date_top_padding_horizontal);
            // Time, gap and date are laid out in one row, and their combined width is centered.
            int rect_group_width = rect.width() + date_rect.width()
                    + mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_date_left_padding);
            int left = clickImageLeft + (clickImageWidth - rect_group_width) / 2;
            // Only the time height is centered vertically, so the weather row added below extends
            // past the centered block.
            int text_y = clickImageTop + (clickImageHeight - rect.height()) / 2
                    + rect.height() / 2 + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_weather_widget_extra_top_padding);
            drawTimeWidget(canvas, paint, home_time_size, left, text_y, useLightTextColor);
            left += rect.width() + mContext.getResources().getDimensionPixelSize(
                    R.dimen.preview_home_date_left_padding);
            // Aligns the date's top edge with the time's top edge.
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

            // text_space is reused here as the x position of the weather text.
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
        // Time and date are centered independently, and the icon at the next step aligns with the
        // date's left edge.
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

}
