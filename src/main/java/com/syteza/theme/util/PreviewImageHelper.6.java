package com.syteza.theme.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.theme.settings.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewImageHelper {

    private int cellLayoutColumn;
	private boolean mIsPad = false;
	private Context mContext;
	
	private final int DEFAULT_TEXT_COLOR;
	private final int DARK_TEXT_COLOR;
	
	/**
	 * The bar is stretched horizontally between the paddings but keeps its intrinsic height,
	 * centered vertically. Example: bounds top 100, height 200, intrinsic 60 gives 170..230.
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
		// top briefly holds the bounds height before becoming the real top.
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
	 * Reads the framework dimension by name and returns 0 when the resource is not found.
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
	 * Draws a fixed sample time and the uppercased date into bounds_clock. The shared paint is
	 * left with the date size, SANS_SERIF and anti-aliasing. Letter spacing and the shadow are
	 * reset at the end.
	 */
	private void drawGoogleDeskClock(Canvas canvas, Paint paint, Rect bounds_clock ,boolean isPortrait){
		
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

		// The date is measured with 0.3 letter spacing, and that spacing is set again before
		// drawing so the measured width holds.
		paint.setTextSize(textsize_date);
		paint.setLetterSpacing(0.3f);
		paint.getTextBounds(text_d, 0, text_d.length(), dateTextBound);
		int date_text_height = dateTextBound.height();
		int date_text_width = dateTextBound.width();

		int time_text_startX = 0;
		int time_text_startY = 0;
		int date_text_startX = 0;
		int date_text_startY = 0;
		if(isPortrait){

			time_text_startX = clock_left + ( clock_width - time_text_width) /2;
			// The time height, gap and date height are centered as one block; startY is the
			// vertical center of the time line. Example: top 0, height 200, time 60, date 20, gap
			// 10 gives 55 + 30 = 85, and the date center lands at 85 + 10 + 30 + 10 = 135.
			time_text_startY = clock_top + (clock_height - time_text_height - date_text_height - margin_top_of_date )/2 + time_text_height/2;

			date_text_startX = clock_left + (clock_width - date_text_width) /2;
			date_text_startY = time_text_startY + margin_top_of_date + time_text_height/2 + date_text_height/2;
		}else{

			// the time is shifted up by the offset outside portrait
			time_text_startX = clock_left + ( clock_width - time_text_width) /2;
			time_text_startY = clock_top + (clock_height - time_text_height - date_text_height - margin_top_of_date )/2 + time_text_height/2 -margin_top_of_time;

			date_text_startX = clock_left + (clock_width - date_text_width) /2;
			date_text_startY = time_text_startY + margin_top_of_date + time_text_height/2 + date_text_height/2;

		}

		paint.setTextSize(textsize_time);
		paint.setLetterSpacing(0.0f);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Converts a vertical center into a baseline. Ascent is negative, so ascent -40 and
		// descent 10 put the baseline 25 - 10 = 15 px below the center.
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
	 * Paints maskColor over the whole bitmap with normal blending, so a translucent color tints
	 * the copy and an opaque one hides it.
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
	 * Convenience overload that always frees the source bitmap.
	 */
	private Bitmap addRoundCornerForBitmap(Bitmap bitmap,
			int cornerRadius,
			boolean isToplEFT,
			boolean isTopRight,
			boolean isBottomLeft,
			boolean isBottomRight) {
		return addRoundCornerForBitmap(bitmap, cornerRadius, isToplEFT, isTopRight, isBottomLeft, isBottomRight, true);
	}
	
	/**
	 * Clips the bitmap to a rounded rectangle, with each corner rounded only when its flag is
	 * true. The output is always a new ARGB_8888 bitmap of the same size. When isFreeSrc is true
	 * the input is released, and callers must not touch it afterwards.
	 */
	private Bitmap addRoundCornerForBitmap(Bitmap bitmap,
			int cornerRadius,
			boolean isToplEFT,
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
		if (!isToplEFT) {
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
		// SRC_IN keeps source pixels only where the black mask was drawn, so the mask shape
		// becomes the alpha of the result.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect srcRect = new Rect(0,0,width,height);
		final Rect dir = srcRect;
		c.drawBitmap(bitmap, srcRect, dir, p);
		c.setBitmap(null);
		if(isFreeSrc){
			ThemeUtils.freeBitmap(bitmap);
		}
		
		return outbitmap;
	}
	
	/**
	 * Unlike addRoundCornerForBitmap, the input bitmap is not freed. A null input yields null.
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

        // The stroke is centered on the rect edge, so half its width falls outside the bitmap and
        // is clipped. 0x1A000000 is black at about 10% alpha.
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
	 * dstRect is cut from srcBitmap and drawn back at the same coordinates, so srcBitmap must
	 * share the canvas coordinate space. Only negative left or top is rejected here. With border >
	 * 0 all corners are rounded and stroked with the dock mask color. Otherwise only the left
	 * corners are rounded, with the gallery mask color.
	 */
	private void drawGuassBlurInRect (Canvas canvas ,Paint paint ,Bitmap srcBitmap ,Rect dstRect,int roundRaidus, int border){
		
		if(dstRect.left<0 || dstRect.top<0){
			Log.e("ThemeSettings", "PreviewImageHelper:drawGuassBlurInRect: start point error, draw no guass");
			return;
		}
		
		Bitmap partBitmap = Bitmap.createBitmap(srcBitmap,dstRect.left,dstRect.top,dstRect.width(),dstRect.height());
		partBitmap = FastBlur.blur(partBitmap, 100, true);
		Bitmap dstAlphaBitmap;
		if(border > 0){
			dstAlphaBitmap = addMaskLayerForTimeRect(partBitmap,mContext.getColor(R.color.preview_home_dock_mask_color));
			Bitmap dstsrcBitmap = getRoundBitmapByShader(dstAlphaBitmap, roundRaidus, border);
			canvas.drawBitmap(dstsrcBitmap, dstRect.left, dstRect.top, paint);
			ThemeUtils.freeBitmap(dstsrcBitmap);
		}else{

			dstAlphaBitmap = addMaskLayerForTimeRect(partBitmap,mContext.getColor(R.color.preview_home_gallery_mask_color));
			Bitmap dstsrcBitmap = addRoundCornerForBitmap(dstAlphaBitmap, roundRaidus, true, false, true, false);
			canvas.drawBitmap(dstsrcBitmap, dstRect.left, dstRect.top, paint);
			ThemeUtils.freeBitmap(dstsrcBitmap);
		}
		
		// Intermediates are released here; the caller keeps ownership of srcBitmap.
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

		// Phone widths are specified for a 4-column grid and scaled to the actual column count.
		// Multiplying before dividing keeps precision: 300 * 4 / 5 = 240. cellLayoutColumn must be
		// nonzero here.
		if(!mIsPad && cellLayoutColumn != 4) {
			hour_width = hour_width * 4 / cellLayoutColumn;
			week_plug_head_width = week_plug_head_width * 4 / cellLayoutColumn;
        }

        // time block and picture block are centered side by side in the bounds
		int left = (bounds.right + bounds.left - hour_width - week_plug_head_width) / 2;
		// Bottoms are aligned, not centers: the time block ends at the center plus half the
		// picture height. Example: bounds 0..400, picture height 200, time height 150 gives top
		// 150, so the time block spans 150..300. The picture block then starts at widget_top 100
		// and spans 100..300.
		int top = (bounds.bottom + bounds.top + week_plug_height) / 2 - time_height;
		// A negative top falls back to a fixed position from resources.
		if(top < 0) {
			top = mContext.getResources()
					.getDimensionPixelSize(R.dimen.preview_home_gallery_date_top_position);
		}
		
		int start_x = left + hour_leftpadding;
		int start_y = top + hour_topmargin + time_textsize/2;
		
		Bitmap standard_bitmap = getStandardBg(srcBitmap, isHorizon);
		// A mutable ARGB_8888 copy is used for the blur source; the intermediate is released at
		// once.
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
		// The minute line sits a full text size plus the inner gap below the hour line.
		start_y += time_textsize + time_height_inner;
		String text_min = mContext.getString(R.string.preview_home_gallery_time_minute_text);
		canvas.drawText(text_min, start_x,start_y +(int)baseLineTime, paint);
		
		paint.getTextBounds(text_min, 0, text_min.length(), dstRect);
		
		// Moves from the minute line's center to the week line's center: half the time size, the
		// gap, and half the date size.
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

		// The picture block is taller than the time block by week_plug_height - time_height, so it
		// starts that much higher to share the same bottom edge.
		int widget_top = top - (week_plug_height - time_height);
		
		// A missing setting defaults to "zh"; any locale string containing "zh" selects the zh
		// image.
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

		// Without the image file no picture block is drawn, but the time block still is.
		if(file.exists()){
			Bitmap widgetDefaultBitmap =
					BitmapFactory.decodeFile(file.getPath());
			Bitmap standardWidgetBitmap = getStandardBgWidget(widgetDefaultBitmap,
					week_plug_head_width, week_plug_height);
			ThemeUtils.freeBitmap(widgetDefaultBitmap);

			// The paint color is set only for this draw and then restored to the text color for
			// later use.
			paint.setColor(DEFAULT_TEXT_COLOR);
			// The bottom-left corner stays square where the taller picture block meets the time
			// block's bottom edge.
			Bitmap roundWidgetBitmap = addRoundCornerForBitmap(standardWidgetBitmap , corner_radius, true, true, false, true);
			
			canvas.drawBitmap(roundWidgetBitmap, time_rect_right, widget_top, paint);
			paint.setColor(isDarkBg?DEFAULT_TEXT_COLOR : DARK_TEXT_COLOR);
			
			ThemeUtils.freeBitmap(roundWidgetBitmap);
		}
		
		ThemeUtils.freeBitmap(picture_bitmap);
	}
	
	/**
	 * Extracts [package, class] from an intent URI string. Example:
	 * "#Intent;component=com.a/.Main;end" yields ["com.a", ".Main"]. Returns null for empty input,
	 * for "component=" at index 0 or absent, and for a missing or immediately following ";end".
	 */
	private List<String> parsePkgNameAndClassFromIntent(String intent,String realTitle){
		if(TextUtils.isEmpty(intent)){
			return null;
		}
		int cmopnentIndex = intent.indexOf("component=");
		if(cmopnentIndex > 0){
			// 10 is the length of "component=".
			String temp = intent.substring(cmopnentIndex + 10);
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
	
}
