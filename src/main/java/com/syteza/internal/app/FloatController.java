/*
 * Shows a list dialog as a floating panel beside an anchor rectangle, with a rounded, shadowed
 * background and an optional translucent mask popup over the anchor. The constructor reads styled
 * sizes and drawables, and FloatParams.apply copies caller settings in, either keeping the
 * caller's items or adapter or filling a menu into the internal adapter. beforeShow(rect) must run
 * before postShow, since it stores the anchor rect, measures the items into mDialogWidth and
 * mDialogHeight, and sets mStartX, mStartY and the animation. postShow then applies them to the
 * window and shows the mask. postStop hides the mask and tells the internal adapter the dialog is
 * gone.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

import zui.app.FloatDialog;
import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.ZuiMenuListAdapter;

/**
 * Acts as the click listener for items built from a FloatDialog.MenuAdapter, which
 * FloatParams.apply installs.
 */
public class FloatController extends DialogController implements DialogInterface.OnClickListener{
	private static final String TAG = FloatController.class.getSimpleName();
	
    private ZuiMenuListAdapter mInternalAdapter;
    private FloatDialog.MenuAdapter mMenuAdapter;
    private MenuBuilder mMenu;
	
    private int mDialogMinWidth;
    private int mDialogWidth;
    private int mDialogMaxWidth;
    private int mMaxHeight;
    private int mVerticalPadding;
    private Drawable mListDivider;
    private int mDialogBgColor;
    private int mDialogTopMargin;
    private int mDialogBottomMargin;

    /**
     * Static, so every instance shares it; it is set from the divider's intrinsic height and added
     * once per item when the height is measured.
     */
    private static int DIVIDER_HEIGHT = 0;
    /**
     * Static and overwritten by each constructor call, so the most recently built controller sets
     * the radius used by addRoundCorner.
     */
    private static int DIALOG_CORNER_RADIUS;
    private static int TITLEBAR_HEIGHT;
    private static int BOTTOM_MARGIN;
    private static final int DEFAULT_MASK_WINDOW_BG_COLOR = Color.argb(230, 250,
            250, 250);
    private int mShadowPadding;
    private final int mDialogItemPadding;
    private Drawable mMaskWinBg;
    private Drawable mAnchorMaskWinBg;

    private ListView mListView;
    /**
     * Layout resource inflated as the content of the anchor mask popup.
     */
    private int mAnchorMaskWinLayout;
    private View mArchorView;
    private PopupWindow mAnchorMaskWindow;
    private WindowManager mWindowManager;
    /**
     * Display coordinates of the dialog's top-left corner, set by calculateStartPosition; -1 until
     * beforeShow runs.
     */
    private int mStartX = -1;
    private int mStartY = -1;
    private int mGaussBlurRadius = -1;
    private int mMaskWinColor = -1;

    /**
     * Window animation style applied in postShow; it stays 0 or keeps its earlier value when the
     * dialog is centered.
     */
    int mAnimResId = 0;
    /**
     * Anchor rectangle from beforeShow, reused for placement, for the mask popup's size and
     * position, and for showing the dialog again after a selection.
     */
    private Rect mLocationRect;
    private boolean mIsHorizontal;
    private final int mStatusbarHeight;
    private final int mStatusbarHeightHorizontal;
    /**
     * Full window height including shadow padding, computed inside calculateStartPosition and
     * returned by getAllowedMaxHeight.
     */
    private int mDialogHeight;
    
    private boolean mUseSystemStyle;
    /**
     * When set, its x replaces the anchor-centered start X before edge clamping; its y is not read
     * here.
     */
    private Point mGlobalOffset;
    private int mExtraOffsetX;
    private int mExtraOffsetY;
    private boolean mHideAnchorMaskWin;
    private int mMaxHorizontalHeight;

	public FloatController(Context context, DialogInterface dialog, Window window){
		super(context, dialog, window);
		
		// Attributes come from the floatDialogStyle theme attribute, and each size falls back to a
		// library dimension when it is not styled.
		TypedArray a = context.obtainStyledAttributes(null, R.styleable.FloatDialog,
                R.attr.floatDialogStyle, 0);
		
        mLayout = a.getResourceId(R.styleable.FloatDialog_android_layout,
                R.layout.float_dialog);
        mListItemLayout = a.getResourceId(
                R.styleable.FloatDialog_listItemLayoutX,
                R.layout.select_dialog_item_left_alignment);
        mListDivider = a
                .getDrawable(R.styleable.FloatDialog_android_listDivider);
        mMaxHeight = a.getDimensionPixelSize(
                R.styleable.FloatDialog_android_maxHeight, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_max_height_zui));
        mVerticalPadding = a.getDimensionPixelSize(
                R.styleable.FloatDialog_verticalPadding, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_vertical_padding_zui));
        mDialogMinWidth = a.getDimensionPixelSize(
                R.styleable.FloatDialog_android_minWidth, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_min_width_zui));
        // Minimum width serves as a placeholder until calculateDialogWidth measures the items.
        mDialogWidth = mDialogMinWidth;
        mDialogMaxWidth = a.getDimensionPixelSize(
                R.styleable.FloatDialog_android_maxWidth, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_max_width_zui));
        mDialogTopMargin = a.getDimensionPixelSize(
                R.styleable.FloatDialog_topMargin, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_top_margin_zui));
        mDialogBottomMargin = a.getDimensionPixelSize(
                R.styleable.FloatDialog_bottomMargin, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_top_margin_zui));
        mAnchorMaskWinLayout = a.getResourceId(
                R.styleable.FloatDialog_anchorMaskWinLayout,
                R.layout.float_dialog_anchor_mask_window);
        // The mask background also serves as the shadow frame that addShadow draws around the
        // content bitmap.
        mMaskWinBg = a.getDrawable(R.styleable.FloatDialog_maskWinBackground);
        if(null == mMaskWinBg){
            mMaskWinBg = context.getResources().getDrawable(R.drawable.float_dialog_mask_window_bg);
        }
        mDialogBgColor = a.getColor(
                R.styleable.FloatDialog_dialogBackgroundColor,
                context.getResources().getColor(
                        R.color.float_dialog_background_color));
        mShadowPadding = a.getDimensionPixelSize(
        		R.styleable.FloatDialog_shadowPadding, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_shadow_padding_zui));
        mDialogItemPadding = a.getDimensionPixelSize(
        		R.styleable.FloatDialog_listItemPadding, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.float_dialog_item_padding_zui));
        DIALOG_CORNER_RADIUS = a.getDimensionPixelSize(R.styleable.FloatDialog_cornerRadiusZui,
                context.getResources().getDimensionPixelSize(R.dimen.common_corner_radius_zui));

        // The adapter is created for every instance, but it supplies rows only on the menu path in
        // FloatParams.apply.
        mInternalAdapter = new ZuiMenuListAdapter(context, mListItemLayout);
        // The TypedArray is released after its last read and must not be touched after this.
        a.recycle();

        final TypedValue tv = new TypedValue();
        int resId = R.dimen.action_bar_default_height_zui;
        // The theme's actionBarSize is preferred, and the library dimension is used when the
        // attribute does not resolve.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            resId = tv.resourceId;
        }
        TITLEBAR_HEIGHT = context.getResources().getDimensionPixelSize(resId);
        // The platform's internal status bar heights, defaulting to 0, are subtracted from the
        // window y in adjustDialogPosition.
        mStatusbarHeight = CommonUtils.getAndroidInternalResDimen("status_bar_height", 0);
        mStatusbarHeightHorizontal = CommonUtils.getAndroidInternalResDimen("status_bar_height_landscape", 0);
        // With no divider drawable, the shared DIVIDER_HEIGHT keeps whatever value it already had.
        if(null != mListDivider){
            DIVIDER_HEIGHT = mListDivider.getIntrinsicHeight();
        }
        // Height cap used instead of mMaxHeight when horizontal with system style.
        mMaxHorizontalHeight = context.getResources().getDimensionPixelSize(R.dimen.float_dialog_max_height_zui_horizontal);
        
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}
	
    @Override
	public int getAllowedMaxHeight() {
		// Returns 0 until beforeShow has computed the height.
		return mDialogHeight;
	}
	
	@Override
    public void installContent() {
        // The base setup runs first; only after it are the list view and parent panel looked up.
        super.installContent();
        mListView = getListView();
        if (null != mListView) {
            // Zero list padding leaves spacing to the panel padding set in removeShadowPadding.
            mListView.setPadding(0, 0, 0, 0);
        }
        if (null != mListView && null != mListDivider) {
            mListView.setDivider(mListDivider);
        }
        removeShadowPadding();
    }
	
    /**
     * Builder-side settings that apply() copies into a FloatController before the base
     * DialogParams settings are applied.
     */
    public static class FloatParams extends DialogParams {

        /**
         * -1 marks an unset value and is copied unchanged.
         */
        public int mGaussBlurRadius = -1;
        public int mMaskWinColor = -1;
        public Drawable mArchorMaskWinBg;
        public View mArchorView;
        public FloatDialog.MenuAdapter mMenuAdapter;
        public Point mGlobalOffset;
        public boolean mHideArchorView;
        public boolean mSystemStyle;
        /**
         * Zero or negative values keep the controller's styled maxima.
         */
        public int mDialogMaxHeight;
        public int mDialogMaxWidth;

        public FloatParams(Context context) {
            super(context);
            // Float dialogs default to cancelable.
            mCancelable = true;
        }

        public void apply(FloatController controller) {
            controller.mGaussBlurRadius = mGaussBlurRadius;
            controller.mMaskWinColor = mMaskWinColor;
            controller.mAnchorMaskWinBg = mArchorMaskWinBg;
            controller.mArchorView = mArchorView;
            controller.mMenuAdapter = mMenuAdapter;
            controller.mGlobalOffset = mGlobalOffset;
            controller.mHideAnchorMaskWin = mHideArchorView;

            // Menu path, taken only when the caller gave neither items nor an adapter: the
            // MenuAdapter fills a new MenuBuilder for the anchor view, the internal adapter loads
            // it, and the controller becomes the click listener. These are set before super.apply
            // runs, so that call sees them.
            if (null == mItems && null == mAdapter && null != mMenuAdapter) {
                controller.mMenu = new MenuBuilder(mContext);
                controller.mMenuAdapter.onCreateFloatDialog(controller.mMenu,
                        controller.mArchorView);
                controller.mInternalAdapter.initMenu(controller.mMenu);
                mAdapter = controller.mInternalAdapter;
                mOnClickListener = controller;
            }
            controller.mUseSystemStyle = mSystemStyle;
            
            // Only positive overrides replace the styled maximum height and width.
            if(mDialogMaxHeight > 0) {
                controller.mMaxHeight = mDialogMaxHeight;
            }
            if(mDialogMaxWidth > 0) {
                controller.mDialogMaxWidth = mDialogMaxWidth;
            }
            
            // Runs last, so the base settings see the adapter and listener chosen above.
            super.apply(controller);
        }
    }

	@Override
	public void onClick(android.content.DialogInterface dlg, int which) {
        // Clicks are handled only on the menu path and only for positions inside the menu; other
        // clicks do nothing here.
        if (null != mMenuAdapter && null != mMenu && which < mMenu.size()) {
            // When the internal adapter returns true, the dialog is shown again at the same anchor
            // rect after a 10 ms delay. Otherwise the menu item whose id maps to this position is
            // passed to the MenuAdapter.
            if (mInternalAdapter.onItemSelected(which)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FloatDialog)mDialogInterface).showAtLocation(mLocationRect);
                    }
                }, 10);
            } else {
                mMenuAdapter.onFloatDialogItemSelected(mMenu
                        .findItem(mInternalAdapter.getMenuId(which)));
            }
        }
	}
	
	public void postCreate() {
        // Turns off the dim layer behind the window by clearing both the flag and the dim amount.
        WindowManager.LayoutParams wlp = mWindow.getAttributes();
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.dimAmount = 0;
        mWindow.setAttributes(wlp);
	}

	public void postShow(Rect rect) {
        // Uses the size, start position and animation that beforeShow computed. The rect argument
        // is not read; the one stored by beforeShow is used.
        adjustDialogPosition();
        showAnchorMaskWindow();
        mWindow.setWindowAnimations(mAnimResId);
	}

    public void postStop() {
        // The mask is dismissed and dropped first, so the next show recreates it for the new
        // anchor.
        hideAnchorMaskWindow();
        if (null != mMenuAdapter && null != mMenu
                && null != mInternalAdapter) {
            // Only the menu path notifies the internal adapter of the dismissal.
            mInternalAdapter.onDismiss();
        }
    }
    
    public void beforeShow(Rect rect){
        mLocationRect = rect;
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        // Width comes before position, because calculateStartPosition uses mDialogWidth and
        // computes mDialogHeight itself.
        mDialogWidth = calculateDialogWidth();
        calculateStartPosition(rotation);
        
        // set round corner bg
        BitmapDrawable bd = generateDefaultBackground();
        if(null != bd){
            Bitmap bitmap = bd.getBitmap();
            // The content bitmap is the window size minus shadow padding on each side. For
            // example, 300x530 with padding 10 gives 280x510, and addShadow grows it back to
            // 300x530.
            bitmap = addRoundCorner(bitmap, (mDialogWidth - mShadowPadding * 2), (mDialogHeight - mShadowPadding * 2));
            mWindow.setBackgroundDrawable(addShadow(bitmap, (mDialogWidth - mShadowPadding * 2), (mDialogHeight - mShadowPadding * 2)));
        }
    }
    
	public void setArchorView(View archorView) {
		mArchorView = archorView;
	}
	
	public void hideArchorView(boolean hide){
	    // When true, showAnchorMaskWindow returns without showing the mask.
	    mHideAnchorMaskWin = hide;
	}
	
	public void setPositionOffset(int x, int y){
	    // Non-zero values shift the anchor's center x and bottom edge in calculateStartPosition.
	    mExtraOffsetX = x;
	    mExtraOffsetY = y;
	}
	
    public void setOrientation(boolean horizontal) {
        // Chooses the horizontal branch in placement and the landscape status bar height.
        mIsHorizontal = horizontal;
    }

    /**
     * Builds a solid bitmap of the background color sized to the content area. For example,
     * 280x510 needs 142800 ints. Both sides must be positive, or Bitmap.createBitmap throws.
     */
    private BitmapDrawable generateDefaultBackground() {
        // size
        int bitmapSize = (mDialogWidth - mShadowPadding * 2)
                * (mDialogHeight - mShadowPadding * 2);
        int[] colors = new int[bitmapSize];
        for (int i = 0; i < bitmapSize; i++) {
            colors[i] = mDialogBgColor;
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, mDialogWidth - mShadowPadding * 2,
                mDialogHeight - mShadowPadding * 2, Bitmap.Config.ARGB_8888);

        return new BitmapDrawable(mContext.getResources(), bitmap);
    }
    
    private Bitmap addRoundCorner(Bitmap bitmap, int width, int height) {
        // An opaque rounded rectangle is drawn first as a mask; the SRC_IN draw then keeps source
        // pixels only inside it, so the corners stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this color's alpha matters, because SRC_IN uses the destination's coverage and not
        // its color.
        final int color = 0xff888888;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final int roundPx = DIALOG_CORNER_RADIUS;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Detaches the canvas from the output bitmap once drawing is done.
        canvas.setBitmap(null);

        return output;
    }
    
    private Drawable addShadow(Bitmap bitmap, int width, int height){
        // True whenever mMaskWinBg is non-null, which the constructor's fallback ensures unless
        // the resource lookup returns null.
        if(mMaskWinBg instanceof Drawable){
            width = width + mShadowPadding * 2;
            height = height + mShadowPadding * 2;
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Drawable shadowDrawable = mMaskWinBg;
            // The frame drawable is stretched over the padded size, and the content is drawn inset
            // by the shadow padding on every side.
            shadowDrawable.setBounds(0, 0, width, height);
            shadowDrawable.draw(canvas);
            
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(bitmap, mShadowPadding, mShadowPadding, paint);
            canvas.setBitmap(null);
            return new BitmapDrawable(mContext.getResources(), output);
        }

        // Without a frame, the content bitmap is returned at its unpadded size.
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }
    
    private void setFloatAnimation(float offsetx, float offsety) {
        // A 0.5/0.5 offset (horizontal centered placement) returns early and leaves mAnimResId
        // unchanged.
        if(offsetx == 0.5f && offsety == 0.5f){
            return;
        }
        // An x offset of 1 (clamped to the right edge) picks a right variant, and a y offset of 1
        // (dialog above the anchor) picks a bottom variant; every other value picks left or top.
        if (offsetx == 1) {
            if (offsety == 1) {
                mAnimResId = R.style.FloatDialogRightBottomAnim;
            } else {
                mAnimResId = R.style.FloatDialogRightTopAnim;
            }
        } else {
            if (offsety == 1) {
                mAnimResId = R.style.FloatDialogLeftBottomAnim;
            } else {
                mAnimResId = R.style.FloatDialogLeftTopAnim;
            }
        }
    }

    private void adjustDialogPosition() {
        // set position of custom dialog
        mWindow.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.x = mStartX;
        // mStartY is in display coordinates, so the status bar height for the current orientation
        // is subtracted from it.
        if(mIsHorizontal){
            params.y = mStartY - mStatusbarHeightHorizontal;
        }else{
            params.y = mStartY - mStatusbarHeight;
        }
        params.width = mDialogWidth;
        params.height = mDialogHeight;
        mWindow.setAttributes(params);
    }
    
    // down, up, left, right
    private void calculateStartPosition(int rotation) {
        // Always 0, so only the shadow padding keeps the dialog off the left edge.
        int leftPadding = 0;// image shadow's left padding
        int dialogWidth = mDialogWidth;
        
        float offsetX = 0f;
        float offsetY = 1f;

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        int statusBarHeight = mIsHorizontal? mStatusbarHeightHorizontal: mStatusbarHeight;
        // Height is computed first because every branch below uses it; the horizontal cap applies
        // only when horizontal with system style.
        mDialogHeight = calculateDialogHeight(dm.heightPixels, (mIsHorizontal && mUseSystemStyle));

        // Horizontal without system style centers the dialog below the title bar. For example,
        // with a 1080 display, a 112 title bar, a 400 dialog and a 48 status bar:
        // (1080-112-400)/2+112+48 = 444.
        if (mIsHorizontal && !mUseSystemStyle) {
            mStartX = (dm.widthPixels - dialogWidth) / 2;
            mStartY = (dm.heightPixels - TITLEBAR_HEIGHT
                    - mDialogHeight) / 2 + TITLEBAR_HEIGHT + statusBarHeight;
            offsetX = 0.5f;
            offsetY = 0.5f;
        } else {
            // common to check where to show the dialog
            int archorX = mLocationRect.left
                    + (mLocationRect.right - mLocationRect.left) / 2;
            int archorBottom = mLocationRect.bottom;
            if(mExtraOffsetX != 0){
                archorX += mExtraOffsetX;
            }
            if(mExtraOffsetY != 0){
                archorBottom += mExtraOffsetY;
            }
            
            mStartX = archorX - dialogWidth / 2;
            if(null != mGlobalOffset){
                mStartX = mGlobalOffset.x;
            }
            // Clamps to the screen edges. For example, on a 1080 screen with a 300-wide dialog and
            // padding 10, a start of 900 fails the check 900+300+10 <= 1080 and moves to 770 with
            // offsetX 1.
            if (mStartX < mShadowPadding + leftPadding) {
                mStartX = leftPadding + mShadowPadding;
                offsetX = 0;
            } else if (mStartX + dialogWidth + mShadowPadding > dm.widthPixels) {
                mStartX = dm.widthPixels - dialogWidth - mShadowPadding; // yes, it doesn't have left padding
                // A negative extra offset shifts the dialog left again after the right-edge clamp.
                if(mExtraOffsetX < 0){
                    mStartX += mExtraOffsetX;
                }
                offsetX = 1;
            }
            
            // Prefers the space below the anchor when it also fits the bottom margin; next comes
            // the space above with the top margin.
            if (archorBottom + mVerticalPadding + mDialogHeight + mDialogBottomMargin < dm.heightPixels) {// bottom
                mStartY = archorBottom + mVerticalPadding;
                offsetY = 0;
            } else if (mLocationRect.top - mVerticalPadding
                    - mDialogHeight - mDialogTopMargin > 0) {// up
                mStartY = mLocationRect.top - mVerticalPadding - mDialogHeight;
                offsetY = 1;
            } else {// top, placed center
                if (needShortenDialog(dm.heightPixels) && !mUseSystemStyle) {
                    mStartY = (dm.heightPixels - TITLEBAR_HEIGHT
                            - mDialogHeight) / 2 + TITLEBAR_HEIGHT + statusBarHeight;
                } else {
                    // to judge if float dialog will overlap with archor view
                    // area.
                    if (archorBottom + mVerticalPadding
                            + mDialogHeight < dm.heightPixels) {
                        mStartY = archorBottom + mVerticalPadding;
                    } else {
                        mStartY = dm.heightPixels - mDialogBottomMargin - mDialogHeight;
                    }
                }
                offsetY = 0;
            }
        }

		setFloatAnimation(offsetX, offsetY);
    }

	// get dialog height
    private int calculateDialogHeight(int iDeviceHeight, boolean useHorizontalMaxHeight) {
		// Adds each item's natural height plus the divider, and stops before the item that would
		// pass the cap. For example, with a cap of 500 and rows of 96+2, five rows give 490 and
		// the sixth (588) is dropped. Four shadow paddings are then added, so with padding 10 and
		// BOTTOM_MARGIN at its default 0 the result is 530.
		ListView listView = getListView();
		int maxHeight = mMaxHeight;
		// When the display leaves no more than mMaxHeight below the title bar, the cap becomes the
		// whole area below the title bar.
		if (needShortenDialog(iDeviceHeight)) {
			maxHeight = iDeviceHeight - TITLEBAR_HEIGHT;
		}
		
		// Applied after the shortening check, so it overrides both earlier caps.
		if(useHorizontalMaxHeight){
		    maxHeight = mMaxHorizontalHeight;
		}

		int currentHeight = 0;

		if ((null != listView) && (null != mAdapter)) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View v = mAdapter.getView(i, null, listView);
				if (null != v) {
					// UNSPECIFIED specs give each row's natural size; a fresh view is requested
					// for each position because no convertView is passed.
					v.measure(MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED), MeasureSpec
							.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					currentHeight += v.getMeasuredHeight() + DIVIDER_HEIGHT;
					if (currentHeight > maxHeight) {
						currentHeight -= (v.getMeasuredHeight() + DIVIDER_HEIGHT);
						break;
					}
				}
			}
		}
		currentHeight += (mShadowPadding*2 - BOTTOM_MARGIN);// list view's margin-top and margin-bottom

		return currentHeight + mShadowPadding*2;
	}
    
    /**
     * Width is the widest item's natural width plus item padding on both sides, kept between the
     * minimum and maximum widths. For example, 200+2*24 = 248 rises to a 280 minimum, and 600
     * falls to a 500 maximum. An empty adapter gives the minimum width.
     */
    private int calculateDialogWidth(){
        int currentWidth = 0;
        int listWidth = 0;
        int paddingWidth = mDialogItemPadding * 2;
        ListView listView = getListView();
        if ((null != listView) && (null != mAdapter)) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View v = mAdapter.getView(i, null, listView);
                if (null != v) {
                    v.measure(MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED), MeasureSpec
                            .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    currentWidth = v.getMeasuredWidth();
                    if(currentWidth > listWidth){
                        listWidth = currentWidth;
                    }
                }
            }
        }
        
        if(listWidth + paddingWidth < mDialogMinWidth){
            currentWidth = mDialogMinWidth;
        }else{
            currentWidth = listWidth + paddingWidth;
            currentWidth = Math.min(currentWidth, mDialogMaxWidth);
        }
        
        return currentWidth;
    }
	
	private boolean needShortenDialog(int deviceHeight) {
		// True when the height below the title bar is at most the styled maximum height.
		if ((deviceHeight - TITLEBAR_HEIGHT) <= mMaxHeight) {
			return true;
		}

		return false;
	}
	
	// ===================Mask Window Implementation====Start=========
    private void createAnchorMaskWindow() {
        // Sized to the anchor rect; it takes no touches or focus, and it uses the caller's
        // background or a translucent default color.
        mAnchorMaskWindow = new PopupWindow(mContext);
        View maskView = LayoutInflater.from(mContext).inflate(
                mAnchorMaskWinLayout, null);
        mAnchorMaskWindow.setContentView(maskView);
        mAnchorMaskWindow.setHeight(mLocationRect.height());
        mAnchorMaskWindow.setWidth(mLocationRect.width());
        mAnchorMaskWindow.setTouchable(false);
        mAnchorMaskWindow.setFocusable(false);
        if (null != mAnchorMaskWinBg) {
            mAnchorMaskWindow.setBackgroundDrawable(mAnchorMaskWinBg);
        } else {
            mAnchorMaskWindow.setBackgroundDrawable(new ColorDrawable(
                    DEFAULT_MASK_WINDOW_BG_COLOR));
        }
    }

    private void showAnchorMaskWindow() {
        // Skipped when hidden, created lazily, and never shown twice.
        if (mHideAnchorMaskWin) {
            return;
        }
        if (null == mAnchorMaskWindow) {
            createAnchorMaskWindow();
        }
        if (mAnchorMaskWindow.isShowing()) {
            return;
        }
        // Placed at the anchor rect's top-left, using the dialog's decor view for its window
        // token.
        mAnchorMaskWindow.showAtLocation(mWindow.getDecorView(), Gravity.TOP
                | Gravity.LEFT, mLocationRect.left, mLocationRect.top);
    }

    private void hideAnchorMaskWindow() {
        if (null != mAnchorMaskWindow && mAnchorMaskWindow.isShowing()) {
            mAnchorMaskWindow.dismiss();
        }
        // Dropped so that the next show rebuilds it with the new anchor size.
        mAnchorMaskWindow = null;
    }

    private void removeShadowPadding(){
        View v = mWindow.findViewById(R.id.parentPanel);
        if(null != v){
            // Insets the panel by the shadow padding, doubled top and bottom, so the content stays
            // within the drawn shadow frame.
            v.setPadding(mShadowPadding, mShadowPadding * 2, mShadowPadding, mShadowPadding * 2);
        }
    }

}
