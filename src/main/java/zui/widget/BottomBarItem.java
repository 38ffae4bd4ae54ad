/*
 * Builds one bottom-bar tab from an icon and a label read from XML attributes, inflating either a
 * horizontal or a vertical layout into itself. The constructor reads the attributes, caps the font
 * scale in a derived context, then inflates, sizes the text, applies the text and icon, and
 * finally hides whichever part is empty. That order matters because init and the sizing step read
 * mImage, mText and mContext. Selection is stored on the inner ImageView, while isFocused reports
 * the focused flag read once from XML; setEnabled and updateFocusUI both recolor the label through
 * getTextColorAccordingState and push a state set into the icon drawable.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zui.platform.R;
import zui.util.CommonUtils;

/**
 * A class indicates the item view of bottombar.
 */

public class BottomBarItem extends LinearLayout implements View.OnTouchListener {


    /**
     * Icon from android:src. When it is null, the image view is hidden and the drawable-state
     * updates in setEnabled and updateFocusUI are skipped.
     */
    private Drawable mImage;
    private String mText;
    /**
     * Label colors. When XML gives none, init falls back to the inflated TextView's own colors.
     */
    private ColorStateList mTextColor;
    private android.widget.TextView mTextView;
    private ImageView mImageView;
    private LinearLayout mContainer;

    /**
     * Context carrying the font-scale-capped configuration, used for inflation and for the
     * text-size and fallback-color lookups.
     */
    private Context mContext;
    private boolean mHorizontalLayout;
    private final Rect mBorderRect = new Rect();
    private int mTextDisabledColor;
    /**
     * Focused flag from android:state_focused. isFocused returns it and the label color is chosen
     * by it, but setSelected does not change it.
     */
    private boolean mSelected;
    private boolean mSelectEnabled = true;
    /**
     * Upper bound on the configuration fontScale; it is 1.5 when the attribute is absent.
     */
    private float mFontMaxScale;

    public BottomBarItem(Context context) {
        this(context, null);
    }

    public BottomBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        // Every shorter constructor ends here, with the platform theme as the default style
        // resource.
        this(context, attrs, defStyleAttr, R.style.Theme_Zui);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBarItem, defStyleAttr, defStyleRes);
        mImage = a.getDrawable(R.styleable.BottomBarItem_android_src);
        mText = a.getString(R.styleable.BottomBarItem_android_text);
        mTextColor = a.getColorStateList(R.styleable.BottomBarItem_android_textColor);
        int textSize = a.getDimensionPixelSize(R.styleable.BottomBarItem_android_textSize, 0);
        mSelected = a.getBoolean(R.styleable.BottomBarItem_android_state_focused, false);
        mFontMaxScale = a.getFloat(R.styleable.BottomBarItem_fontMaxScale, 1.5f);

        a.recycle();

        // zui platform attributes
        TypedArray zuiAttrs = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyleAttr, 0);
        mHorizontalLayout = zuiAttrs.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        zuiAttrs.recycle();

        // max font scale
        // if not limit max font scale, icon will be extended.
        Configuration cf = new Configuration(getResources().getConfiguration());
        if (cf.fontScale > mFontMaxScale) {
            cf.fontScale = mFontMaxScale;
        }
        mContext = context.createConfigurationContext(cf);

        // init must run after the attributes are read, because it chooses the layout from
        // mHorizontalLayout and reads mImage, mText and mSelected.
        init(mContext);
        updateTextSizeIfNoImage(textSize);

        if(null != mText) {
            setText(mText);
        }
        if(null != mImage) {
            mImageView.setImageDrawable(mImage);
        }

        // Runs last so that an empty label, which setText would still show, ends up hidden.
        updateContentVisibility();
    }

    public void setText(String text) {
        if (null != text) {
            mTextView.setText(text);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection lives on the image view, so before inflation this does nothing and isSelected
        // returns false.
        if(mImageView != null) {
            mImageView.setSelected(selected);
            invalidate();
        }
    }

    @Override
    public boolean isSelected() {
        if(mImageView != null) {
            return mImageView.isSelected();
        }

        return false;
    }

    @Override
    public boolean isFocused() {
        return mSelected;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(mImageView != null) {
            mImageView.setEnabled(enabled);

            // if the mImage is null, the state won't be changed.
            if(mImage != null) {
                mImage.setState(mImageView.getDrawableState());
                mImageView.setImageDrawable(mImage.getCurrent()); // use current to update the state.
            }
        }

        if(mTextView != null) {
            // Uses the XML focused flag, not the image view's selected state, to choose between
            // the focused and default colors.
            mTextView.setTextColor(getTextColorAccordingState(mSelected, enabled));
            mTextView.setEnabled(enabled);
        }

        invalidate();
    }

    private void init(Context context) {
        // Pads always get the horizontal layout, whatever the attribute says.
        if (mHorizontalLayout || CommonUtils.isPadProduct()) { // machine is horizontal or pad
            LayoutInflater.from(context).inflate(R.layout.bottom_bar_item_horizontal, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.bottom_bar_item, this, true);
        }

        mImageView = findViewById(R.id.bottombar_item_image);
        mTextView = findViewById(R.id.bottombar_item_text);
        // The fallback color list is taken from the layout's TextView, so
        // getTextColorAccordingState only reaches its white fallback if that is null too.
        if (null == mTextColor) {
            mTextColor = mTextView.getTextColors();
        }

        mTextDisabledColor = getResources().getColor(R.color.bottom_tabbar_item_text_disabled);
        mContainer = findViewById(R.id.bottombar_item_container);
        mContainer.setOnTouchListener(this);

        // Applies the initial focused look. mImage and mText are already set by the constructor,
        // so the icon state and label color take effect here.
        updateFocusUI(mSelected);
    }



    private void updateContentVisibility() {
        if (mText == null || mText.length() == 0) {
            mTextView.setVisibility(GONE);
        } else {
            mTextView.setVisibility(VISIBLE);
        }

        if (mImage == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setVisibility(VISIBLE);
        }
    }


    /**
     * Get text color according to the new state
     * @param newSelected the new selected state
     * @param enabled the disabled state.
     * @return color from new state
     */
    private int getTextColorAccordingState(boolean newSelected, boolean enabled) {
        // Disabled wins over selection. When selected, the color comes from the list entry
        // matching state_focused, or 0 if none matches; otherwise it is the list's default color.
        if (!enabled) {
            return mTextDisabledColor;
        }

        if(mTextColor != null) {
            if(newSelected) {
                return mTextColor.getColorForState(new int[]{android.R.attr.state_focused}, 0);
            }else {
                return mTextColor.getDefaultColor();
            }
        }

        Log.e("BottomBarItem", "mTextColor is null!");
        return mContext.getResources().getColor(android.R.color.white);
    }

    private void updateFocusUI(boolean hasFocus) {
        // Skips everything when the view is disabled, so a disabled item keeps the colors set by
        // setEnabled.
        if(!isEnabled() || !mSelectEnabled) {
            return;
        }

        if (CommonUtils.isNewerThanVersion("12")) {
        }

        if(mImage != null) {
            if(hasFocus) {
                // Focus is shown with the pressed state set and anything else with the enabled
                // set. getCurrent then picks the matching child of a state-list drawable.
                mImage.setState(new int[]{android.R.attr.state_pressed});
            }else {
                mImage.setState(new int[]{android.R.attr.state_enabled});
            }

            mImageView.setImageDrawable(mImage.getCurrent());
        }

        if(mText != null) {
            mTextView.setTextColor(getTextColorAccordingState(hasFocus, true));
        }

        invalidate();
    }


    /**
     * An explicit textSize from XML is used as is; only 0, meaning the attribute was absent,
     * triggers the default choice. Defaults are resolved against the capped configuration through
     * mContext.
     */
    private void updateTextSizeIfNoImage(int textSize) {
        if (0 == textSize) {
            // no size given: pick the default size depending on whether an image is shown
            if (mImage == null) {
                textSize = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_text_size_large);
            } else {
                textSize = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_text_size);
            }
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            return;
        }
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Returns false, so touches on the container are not consumed and reach its normal click
     * handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
