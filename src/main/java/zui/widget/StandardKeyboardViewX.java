/*
 * Draws a ten-column on-screen keyboard that switches between a letter/number layout and a symbols
 * layout, and turns key presses into callbacks or edits on a bound EditText. Key positions are
 * computed by hand from the view width in calculateKeyboardKeysLayout, which setKeyboard and the
 * first onDraw after a resize trigger. Each onDraw lets the base KeyboardView paint, rebuilds
 * mReDrawKeys for the function keys, and paints those styled keys, with the pressed key
 * (mTouchKey) drawn last. The mIsUpper and mIsLetterNumber flags are shared by shift handling,
 * layout widths and drawing, and must be flipped before the keyboard is set again.
 */
package zui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zui.platform.R;
import zui.themes.ThemeManager;

/**
 * Defines the standard keyboard layout.
 */
public class StandardKeyboardViewX extends ZuiKeyboardView {

    // Whether the letter keys are currently uppercase
    private boolean mIsUpper = false;
    // Whether the letter/number keyboard (rather than the symbols keyboard) is shown
    private boolean mIsLetterNumber = true;
    /**
     * Kept so the init helpers, which run during construction, can read colours, drawables and the
     * theme.
     */
    private Context mContext;
    private Paint mPaint;
    private Canvas mCanvas;
    /**
     * Key under the finger, set from onPress and cleared on ACTION_UP; while set, it is skipped in
     * the normal pass and painted last with pressed colours.
     */
    private CustomKey mTouchKey;
    /**
     * Function keys (done, shift, delete, mode change) that get custom drawing; onDraw clears and
     * refills it on every frame, so entries added elsewhere only last until the next draw.
     */
    public ArrayList<CustomKey> mReDrawKeys;
    /**
     * False until a layout pass finishes with a non-zero width; onDraw retries the layout while it
     * is false, and updateKeyboardViewSize resets it.
     */
    private boolean mIsDrawKeyboardKeysLayout = false;
    /**
     * Last sizes seen by onSizeChanged or set by updateKeyboardViewSize; requestSizeChanged
     * replays them only when both last values are non-zero.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    private int mOldWidth = 0;
    private int mOldHeight = 0;
    /**
     * Content widths for each orientation, precomputed from the screen size minus margins; both
     * stay 0 if the orientation is neither portrait nor landscape.
     */
    private int mPortWidth = 0;
    private int mLandWidth = 0;
    private int mOrientation;
    private int mKeyPressBgColor;
    private int mFunctionKeyPressBgColor;
    private int mConfirmKeyPressBgColor;
    private int mFunctionKeyBgColor;
    private int mConfirmKeyBgColor;
    private int mCapsLockUpperBgColor;
    private int mKeyTextSize;
    private Typeface mKeyFont;
    /**
     * Also the divisor base for the layout: ten keys share the width left after nine gaps.
     */
    private int mKeyDefaultGap; // The gap between two buttons
    private int mKeyTextNormalColor, mKeyTextPressColor;
    private int mConfirmKeyTextColorNormal, mConfirmKeyTextColorPress;
    private float mKeyRadiusCorner;
    public ZuiKeyboard mKeyboardLetterNumber;
    public ZuiKeyboard mKeyboardSymbols;

    private Drawable mDeleteKeyPressBgIcon;
    private Drawable mCapsLockKeyPressBgIcon;
    private Drawable mCapsLockKeyNormalBgIcon;
    private Drawable mCapsLockKeyBgIcon;
    private Drawable mDeleteKeyBgIcon;
    private EditText mBindEditText = null;
    private int mEditTextMinLength = 0;
    private int mEditTextMaxLength = Integer.MAX_VALUE;

    private IKeyboardViewX.OnKeyDeletePressListener mOnKeyDeletePressListener = null;
    private IKeyboardViewX.OnKeyDonePressListener mOnKeyDonePressListener = null;
    private IKeyboardViewX.OnKeyCharPressListener mOnKeyCharPressListener = null;
    private IKeyboardViewX.OnKeyPressHapticFeedbackListener mOnKeyPressHapticFeedbackListener = null;
    private IKeyboardViewX.OnKeyPressPlaySoundEffectListener mOnKeyPressPlaySoundEffectListener = null;

    public StandardKeyboardViewX(Context context) {
        this(context, null);
    }

    public StandardKeyboardViewX(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StandardKeyboardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        // A missing min length defaults to 0 and a missing max to Integer.MAX_VALUE, which later
        // means no limit was configured.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StandardKeyboardViewX, defStyleAttr, 0);
        mEditTextMinLength = a.getInteger(R.styleable.StandardKeyboardViewX_standard_editTextMinLength, 0);
        mEditTextMaxLength = a.getInteger(R.styleable.StandardKeyboardViewX_standard_editTextMaxLength, Integer.MAX_VALUE);
        a.recycle();
        // A keyboard with no background of its own gets a grey one, so its light keys show on it.
        if (getBackground() == null) {
            setBackgroundColor(mContext.getColor(R.color.standard_keyboard_view_bg_color));
        }

        // Order matters: the gap and colours must be loaded before any layout or drawing, and both
        // keyboards must exist before initKeyboardViewStatus shows the letter one. At construction
        // the width is 0, so that first setKeyboard skips the layout, and updateKeyboardViewStatus
        // returns at once because no EditText is bound yet.
        initConfigValues();
        initKeyboardKeyFont();
        initKeyboardViewLayout();
        initKeyboardViewStatus();
        updateKeyboardViewStatus();
    }

    // color configuration
    private void initConfigValues() {
        mKeyPressBgColor = mContext.getColor(R.color.standard_keyboard_view_key_press_bg_color);
        mFunctionKeyPressBgColor = mContext.getColor(R.color.standard_keyboard_view_function_key_press_bg_color);
        mCapsLockUpperBgColor = mContext.getColor(R.color.standard_keyboard_view_capslock_key_press_bg_color);
        mFunctionKeyBgColor = mContext.getColor(R.color.standard_keyboard_view_function_key_normal_bg_color);
        mConfirmKeyBgColor = mContext.getColor(R.color.standard_keyboard_view_confirm_key_normal_bg_color);
        mConfirmKeyPressBgColor = mContext.getColor(R.color.standard_keyboard_view_confirm_key_press_bg_color);
        mKeyTextNormalColor = mContext.getColor(R.color.standard_keyboard_view_key_text_normal_color);
        mKeyTextPressColor = mContext.getColor(R.color.standard_keyboard_view_key_text_press_color);
        mConfirmKeyTextColorNormal = mContext.getColor(R.color.standard_keyboard_view_confirm_key_text_normal_color);
        mConfirmKeyTextColorPress = mContext.getColor(R.color.standard_keyboard_view_confirm_key_text_press_color);
        mKeyTextSize = getResources().getDimensionPixelSize(R.dimen.standard_keyboard_view_key_text_size);
        mKeyRadiusCorner = getResources().getDimension(R.dimen.standard_keyboard_view_key_rectangle_radius_corner);

        mDeleteKeyPressBgIcon = mContext.getDrawable(R.drawable.keyboardx_view_keyboard_key_delete_press);
        mCapsLockKeyPressBgIcon = mContext.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_capslock_press);
        mCapsLockKeyNormalBgIcon = mContext.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_caps_lock_normal);
        mCapsLockKeyBgIcon = mContext.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_caps_lock_icon);
        mDeleteKeyBgIcon = mContext.getDrawable(R.drawable.keyboardx_view_keyboard_key_delete_icon);

        mKeyDefaultGap = getResources().getDimensionPixelSize(R.dimen.standard_keyboard_view_keyboard_default_gap);

        int contentStandardLayoutStartMargin = getResources().getDimensionPixelSize(R.dimen
                .keyboardx_content_standard_layout_margin_start);
        int contentStandardLayoutEndMargin = getResources().getDimensionPixelSize(R.dimen
                .keyboardx_content_standard_layout_margin_end);

        // Screen width and height swap with orientation, so the other orientation's width is taken
        // from the opposite dimension. For example, portrait 1080x2340 with 24px margins on each
        // side gives mPortWidth 1032 and mLandWidth 2292.
        mOrientation = getResources().getConfiguration().orientation;
        int displayMetricsWidthPx = getResources().getDisplayMetrics().widthPixels;
        int displayMetricsHeightPx = getResources().getDisplayMetrics().heightPixels;

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mLandWidth = displayMetricsHeightPx - contentStandardLayoutStartMargin - contentStandardLayoutEndMargin;
            mPortWidth = displayMetricsWidthPx - contentStandardLayoutStartMargin - contentStandardLayoutEndMargin;
        }

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandWidth = displayMetricsWidthPx - contentStandardLayoutStartMargin - contentStandardLayoutEndMargin;
            mPortWidth = displayMetricsHeightPx - contentStandardLayoutStartMargin - contentStandardLayoutEndMargin;
        }
    }

    private void initKeyboardViewLayout() {
        mKeyboardLetterNumber = new ZuiKeyboard(mContext, R.xml.standard_keyboard_view_letter_number_key);
        mKeyboardSymbols = new ZuiKeyboard(mContext, R.xml.standard_keyboard_view_symbols_key);
    }

    private void initKeyboardViewStatus() {
        mPaint = new Paint();
        // Routes the base class's key callbacks to the listener below.
        setOnKeyboardActionListener(mOnKeyboardActionListener);
        setKeyboard(mKeyboardLetterNumber);
    }

    private void initKeyboardKeyFont() {
        mKeyFont = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        // A theme font, when one loads, replaces the sans-serif default; a null result keeps the
        // default.
        final Typeface prefTypeface = getThemeFont();
        if (prefTypeface != null) {
            mKeyFont = prefTypeface;
        }
    }

    /**
     * Re-runs onSizeChanged with the stored sizes so the base KeyboardView handles them again
     * after a keyboard or size switch; skipped while either last size is 0.
     */
    public void requestSizeChanged() {
        if (mLastWidth != 0 && mLastHeight != 0) {
            onSizeChanged(mLastWidth, mLastHeight, mOldWidth, mOldHeight);
        }
    }

    /**
     * Every keyboard switch, including a shift toggle, re-runs the manual layout, because the key
     * widths in the XML layouts are replaced here.
     */
    @Override
    public void setKeyboard(ZuiKeyboard keyboard) {
        super.setKeyboard(keyboard);
        calculateKeyboardKeysLayout();
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        /**
         * Called when a key is released
         */
        @Override
        public void onRelease(int primaryCode) {
            // Rebuilds the shift key's styling for the current case, and the invalidate repaints
            // the released key in its normal colours.
            reDrawCapsLock();
            invalidate();
        }

        /**
         * Called when a key is pressed
         */
        @Override
        public void onPress(int primaryCode) {
            onPressKeys(primaryCode);
        }

        /**
         * Called when a key is clicked
         */
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Special codes go to their handlers; any other code is treated as a character whose
            // value is the key's primary code.
            switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                onKeyDeletePress();
                break;
            case Keyboard.KEYCODE_DONE:
                onKeyDonePress();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                onModeChangePress();
                break;
            case Keyboard.KEYCODE_CANCEL:
                hideKeyboard();
                break;
            case Keyboard.KEYCODE_SHIFT:
                onShiftPress();
                break;
            default:
                onKeyCharPress(primaryCode);
                break;
            }
        }

        @Override
        public void onText(CharSequence text) {}

        @Override
        public void swipeLeft() {}

        @Override
        public void swipeRight() {}

        @Override
        public void swipeDown() {}

        @Override
        public void swipeUp() {}
    };

    /**
     * Light each button when the finger is pressed
     */
    private void onPressKeys(int pressedCode) {
        // Only the first key whose primary code matches is used. Letter keys keep the -1 defaults,
        // so drawTouchKey falls back to mKeyPressBgColor and mKeyTextPressColor; if no key
        // matches, mTouchKey keeps its previous value.
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            final Keyboard.Key key = keys.get(i);
            int primaryCode = key.codes[0];
            if (primaryCode != pressedCode) continue;
            CustomKey ck = new CustomKey();
            ck.key = key;
            switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                ck.customKeyBgColor = mFunctionKeyPressBgColor;
                ck.icon = mDeleteKeyPressBgIcon;
                break;
            case Keyboard.KEYCODE_DONE:
                ck.customKeyBgColor = mConfirmKeyPressBgColor;
                ck.customKeyTextColor = mConfirmKeyTextColorPress;
                break;
            case Keyboard.KEYCODE_SHIFT:
                ck.customKeyBgColor = mFunctionKeyPressBgColor;
                ck.icon = mCapsLockKeyPressBgIcon;
                // Refreshes the shift key's list entry alongside the pressed styling built here.
                reDrawCapsLock();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                ck.customKeyBgColor = mFunctionKeyPressBgColor;
                ck.customKeyTextColor = mKeyTextNormalColor;
                break;
            default:
                break;
            }
            setTouchKey(ck);
            break;
        }
    }

    private void onShiftPress() {
        // Toggles case by rewriting each letter key's label and primary code in place, so the
        // change persists on that keyboard object even while the symbols layout is shown.
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        // Non-letter keys other than shift are left alone.
        if (mIsUpper) {
            mIsUpper = false;
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLetterKey(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    // Adds the ASCII offset between upper and lower case, e.g. 'A' (65) becomes
                    // 'a' (97), so onKeyCharPress emits the character that matches the label.
                    key.codes[0] += 32;
                } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    reDrawCapsLock();
                }
            }
        } else {
            mIsUpper = true;
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLetterKey(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    // Subtracts the same offset, e.g. 'q' (113) becomes 'Q' (81).
                    key.codes[0] -= 32;
                } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    reDrawCapsLock();
                }
            }
        }
        // Re-sets the letter keyboard so the layout is recomputed and the view picks up the
        // changed labels.
        setKeyboard(mKeyboardLetterNumber);
    }

    /**
     * True when the lower-cased label occurs in the alphabet string, as for a single letter such
     * as "Q"; digits, symbols and multi-letter labels like "ABC" give false.
     */
    private boolean isLetterKey(String keyString) {
        String lowerCaseLetters = "abcdefghijklmnopqrstuvwxyz";
        int index = lowerCaseLetters.indexOf(keyString.toLowerCase());
        if (index > -1) {
            return true;
        }
        return false;
    }

    private void reDrawCapsLock() {
        // Nothing to refresh before the first onDraw has created the list.
        if (mReDrawKeys == null) return;
        // Removes any existing shift entry first, so at most one is added back below.
        for (Iterator<CustomKey> it=mReDrawKeys.iterator(); it.hasNext(); ) {
            CustomKey key = it.next();
            if (key.key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                it.remove();
            }
        }
        // Only the letter/number keyboard gets a shift entry.
        if (!getKeyboard().equals(mKeyboardLetterNumber))return;
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        CustomKey newKey = new CustomKey();
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                newKey.key = key;
                int bgColor = mFunctionKeyBgColor;
                // normal icon
                newKey.icon = mCapsLockKeyNormalBgIcon;

                // Uppercase shows the caps-lock upper colour and the pressed icon; lowercase shows
                // the function-key colour and the normal icon.
                if (mIsUpper) {
                    bgColor = mCapsLockUpperBgColor;
                    // upper icon
                    newKey.icon = mCapsLockKeyPressBgIcon;
                }
                newKey.customKeyBgColor = bgColor;
                mReDrawKeys.add(newKey);
                break;
            }
        }
        invalidate();
    }

    private void calculateKeyboardKeysLayout() {
        // With no keyboard, no keys or zero width (before the first measure), nothing is placed
        // and the done flag stays false, so onDraw tries again.
        if (getKeyboard() == null || getKeyboard().getKeys().size() == 0 || getWidth() == 0) return;
        int keyboardViewWidth = getWidth();
        // Ten equal keys and nine gaps fill the width; the remainder of the integer division is
        // split as side margin. With width 1080 and gap 10: key width (1080-90)/10 = 99 and start
        // (1080-990-90)/2 = 0.
        int keyboardViewBtnWidth = (keyboardViewWidth - mKeyDefaultGap * 9) / 10;
        int start = (keyboardViewWidth - keyboardViewBtnWidth * 10 - mKeyDefaultGap * 9) / 2;
        int keyboardViewInnerWidth = keyboardViewWidth - start * 2;
        // A wide key is sized so seven normal keys, two wide keys and eight gaps fill the inner
        // width: (1080-80-693)/2 = 153 in the example.
        int keyboardViewWideBtnWidth = (keyboardViewInnerWidth - mKeyDefaultGap * 8 -
                keyboardViewBtnWidth * 7) / 2;
        // The letter-layout space key fills a row of two wide keys, two normal keys and four gaps:
        // 1080-40-198-306 = 536. The symbols space key sits with two wide keys and two gaps:
        // 1080-20-306 = 754.
        int keyboardViewLetterSpaceWidth = keyboardViewInnerWidth - mKeyDefaultGap * 4 -
                keyboardViewBtnWidth * 2 - keyboardViewWideBtnWidth * 2;
        int keyboardViewSymbolSpaceWidth = keyboardViewInnerWidth - mKeyDefaultGap * 2 - keyboardViewWideBtnWidth * 2;

        // The index ranges assume keys are listed row by row: two rows of ten, a row of nine, a
        // fourth row of nine, then the bottom row from index 38 to the end.
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        int pos = start;
        for (int i = 0; i < 10; i++) {
            Keyboard.Key item = keys.get(i);
            item.x = pos;
            item.width = keyboardViewBtnWidth;
            pos = pos + keyboardViewBtnWidth + mKeyDefaultGap;
        }
        pos = start;
        for (int i = 10; i < 20; i++) {
            Keyboard.Key item = keys.get(i);
            item.x = pos;
            item.width = keyboardViewBtnWidth;
            pos = pos + keyboardViewBtnWidth + mKeyDefaultGap;
        }
        // The nine-key row is centred: (1080-891-80)/2 = 54, so it is indented about half a key on
        // each side.
        pos = (keyboardViewWidth - keyboardViewBtnWidth * 9 - mKeyDefaultGap * 8) / 2;
        for (int i = 20; i < 29; i++) {
            Keyboard.Key item = keys.get(i);
            item.x = pos;
            item.width = keyboardViewBtnWidth;
            pos = pos + keyboardViewBtnWidth + mKeyDefaultGap;
        }
        pos = start;
        // In this row, keys that isCustomKey accepts get the wide width and the rest get the
        // normal width, all laid left to right from start.
        for (int i = 29; i < 38; i++) {
            final Keyboard.Key key = keys.get(i);
            key.x = pos;
            if (isCustomKey(key.codes[0])) {
                key.width = keyboardViewWideBtnWidth;
                pos = pos + keyboardViewWideBtnWidth + mKeyDefaultGap;
            } else {
                key.width = keyboardViewBtnWidth;
                pos = pos + keyboardViewBtnWidth + mKeyDefaultGap;
            }
        }
        // The bottom row reuses start as its running x position, since it is not needed after
        // this.
        for (int i = 38; i < keys.size(); i++) {
            final Keyboard.Key key = keys.get(i);
            key.x = start;
            if (isCustomKey(key.codes[0])) {
                key.width = keyboardViewWideBtnWidth;
                start = start + keyboardViewWideBtnWidth + mKeyDefaultGap;
            } else if (isWhitespaceKey(key.codes[0])) {
                if (mIsLetterNumber) {
                    key.width = keyboardViewLetterSpaceWidth;
                    start = start + keyboardViewLetterSpaceWidth + mKeyDefaultGap;
                } else {
                    key.width = keyboardViewSymbolSpaceWidth;
                    start = start + keyboardViewSymbolSpaceWidth + mKeyDefaultGap;
                }
            } else {
                key.width = keyboardViewBtnWidth;
                start = start + keyboardViewBtnWidth + mKeyDefaultGap;
            }
        }
        mIsDrawKeyboardKeysLayout = true; // Layout complete
    }

    /**
     * Picks the keys given the wide width; in the letter layout this includes shift, and in the
     * symbols layout code 46 takes its place.
     */
    private boolean isCustomKey(int code) {
        if (mIsLetterNumber) {
            if (code == Keyboard.KEYCODE_DELETE || code == Keyboard.KEYCODE_DONE || code == Keyboard
                    .KEYCODE_MODE_CHANGE || code == Keyboard.KEYCODE_SHIFT) {
                return true;
            } else {
                return false;
            }
        } else {
            if (code == Keyboard.KEYCODE_DELETE || code == Keyboard.KEYCODE_DONE || code == Keyboard
                    .KEYCODE_MODE_CHANGE || code == 46) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Code 32 is the ASCII space character; such keys get the space width and are never given an
     * icon.
     */
    private boolean isWhitespaceKey(int code) {
        if (code == 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuild the list of function keys that get custom drawing.
     */
    private void updateReDrawKeys() {
        // The list is created on first use and cleared after that, so entries never pile up across
        // frames.
        if (mReDrawKeys == null) {
            mReDrawKeys = new ArrayList<CustomKey>();
        } else {
            mReDrawKeys.clear();
        }
        // Returns with an empty list, so nothing custom is drawn.
        if (getKeyboard() == null) return;
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            switch (key.codes[0]) {
            case Keyboard.KEYCODE_DONE:
                CustomKey doneKey = new CustomKey();
                doneKey.key = key;
                doneKey.customKeyBgColor = mConfirmKeyBgColor;
                doneKey.customKeyTextColor = mConfirmKeyTextColorNormal;
                mReDrawKeys.add(doneKey);
                break;
            case Keyboard.KEYCODE_SHIFT:
                CustomKey shiftKey = new CustomKey();
                shiftKey.key = key;
                int bgColor = mFunctionKeyBgColor;
                shiftKey.icon = mCapsLockKeyBgIcon;
                // Uppercase shift uses the general press colour here, unlike reDrawCapsLock, which
                // uses the caps-lock upper colour; this value is what gets painted, since onDraw
                // rebuilds the list.
                if (mIsUpper) {
                    bgColor = mKeyPressBgColor;
                    shiftKey.icon = mCapsLockKeyPressBgIcon;
                }
                shiftKey.customKeyBgColor = bgColor;
                mReDrawKeys.add(shiftKey);
                break;
            case Keyboard.KEYCODE_DELETE:
                CustomKey deleteKey = new CustomKey();
                deleteKey.key = key;
                deleteKey.customKeyBgColor = mFunctionKeyBgColor;
                deleteKey.icon = mDeleteKeyBgIcon;
                mReDrawKeys.add(deleteKey);
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                CustomKey modeChangeKey = new CustomKey();
                modeChangeKey.key = key;
                // The mode-change key keeps its label, so it gets a text colour but no icon.
                modeChangeKey.customKeyTextColor = mKeyTextNormalColor;
                modeChangeKey.customKeyBgColor = mFunctionKeyBgColor;
                mReDrawKeys.add(modeChangeKey);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws the custom keys except the touched one, then draws the touched key on top.
     */
    private void reDrawCustomKey(Canvas canvas) {
        if (mReDrawKeys == null) return;
        if (mReDrawKeys.size() <= 0) return;
        // Walks the list from the end; the touched key is skipped so it is painted only once, on
        // top, by drawTouchKey.
        for (int i = mReDrawKeys.size() - 1; i >= 0; i--) {
            CustomKey key = mReDrawKeys.get(i);
            if (mTouchKey != null && key.key.codes[0] == mTouchKey.key.codes[0]) continue;

            // Skip a shift key that no longer belongs to the current keyboard
            if (key.key.codes[0] == Keyboard.KEYCODE_SHIFT && !getKeyboard().getKeys().contains(key.key)) continue;

            // A -1 colour passes on as -1, so drawKeyBg falls back to the confirm colour and
            // drawKeyLabel to the normal text colour.
            int customKeyBgColor = key.customKeyBgColor;
            RectF keyRect = null;
            if (customKeyBgColor != -1) {
                keyRect = drawKeyBg(canvas, key.key, customKeyBgColor, -1);
            } else {
                keyRect = drawKeyBg(canvas, key.key, -1, -1);
            }

            if (key.key.label != null) {
                int customKeyTextColor = key.customKeyTextColor;
                if (customKeyTextColor != -1) {
                    drawKeyLabel(canvas, key.key, keyRect, customKeyTextColor);
                } else {
                    drawKeyLabel(canvas, key.key, keyRect, -1);
                }
            }

            // A CustomKey icon takes precedence over the icon declared on the key itself.
            if (key.icon != null) {
                drawKeyIcon(canvas, key.key, key.icon);
            } else if (key.key.icon != null) {
                drawKeyIcon(canvas, key.key, key.key.icon);
            }
        }

        drawTouchKey(canvas);
    }

    private void drawTouchKey(Canvas canvas) {
        // With no touched key nothing extra is drawn; without an explicit colour, the key gets the
        // generic press background and press text colour.
        if (mTouchKey != null) {
            int customKeyBgColor = mTouchKey.customKeyBgColor;
            RectF keyRect = null;
            if (customKeyBgColor != -1) {
                keyRect = drawKeyBg(canvas, mTouchKey.key, customKeyBgColor, -1);
            } else {
                keyRect = drawKeyBg(canvas, mTouchKey.key, mKeyPressBgColor, -1);
            }
            if (mTouchKey.key.label != null) {
                int customKeyTextColor = mTouchKey.customKeyTextColor;
                if (customKeyTextColor != -1) {
                    drawKeyLabel(canvas, mTouchKey.key, keyRect, customKeyTextColor);
                } else {
                    drawKeyLabel(canvas, mTouchKey.key, keyRect, mKeyTextPressColor);
                }
            }
            if (mTouchKey.icon != null) {
                drawKeyIcon(canvas, mTouchKey.key, mTouchKey.icon);
            } else if (mTouchKey.key.icon != null) {
                drawKeyIcon(canvas, mTouchKey.key, mTouchKey.key.icon);
            }
        }
    }

    /**
     * draw icon
     */
    private void drawKeyIcon(Canvas canvas, Keyboard.Key key, Drawable icon) {
        // Draws the icon at its intrinsic size, centred in the key and shifted by the view
        // padding. For a 99px key and a 48px icon the left inset is (99-48)/2 = 25.
        if (icon == null) return;
        if (key.codes[0] == 32) return;
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();
        int widthIcon = (key.width - intrinsicWidth) / 2;
        int heightIcon = (key.height - intrinsicHeight) / 2;
        icon.setBounds(key.x + getPaddingLeft() + widthIcon, key.y + getPaddingTop() + heightIcon,
                key.x + getPaddingLeft() + widthIcon + icon.getIntrinsicWidth(), key.y + getPaddingTop() + heightIcon +
                        icon.getIntrinsicHeight());
        icon.draw(canvas);
    }

    /**
     * The label is centred horizontally on the rectangle returned by drawKeyBg, so that rectangle
     * must be passed in.
     */
    private void drawKeyLabel(Canvas canvas, Keyboard.Key key, RectF keyRect, int customKeyTextColor) {
        if (key.label == null) return;
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (customKeyTextColor != -1) {
            mPaint.setColor(customKeyTextColor);
        } else {
            mPaint.setColor(mKeyTextNormalColor);
        }
        mPaint.setTypeface(mKeyFont);
        mPaint.setAntiAlias(true); // Character edge smoothing
        mPaint.setTextSize(mKeyTextSize);
        Paint.FontMetricsInt fontMetricInt = mPaint.getFontMetricsInt();
        // Puts the middle of the glyph box at the rectangle's centre. For top 0, bottom 100 and
        // font metrics top -40, bottom 10: (100+0-10+40)/2 = 65.
        int baseline = (int)((keyRect.bottom + keyRect.top - fontMetricInt.bottom - fontMetricInt.top) / 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(key.label.toString(), keyRect.centerX(), baseline, mPaint);
    }

    /**
     * A colour of -1 paints the confirm key colour, and a radius of 0 or less uses the configured
     * corner radius; callers here always pass -1 for the radius.
     */
    private RectF drawKeyBg(Canvas canvas, Keyboard.Key key, int customKeyBgColor, float keyRadiusCorner) {
        if (customKeyBgColor != -1) {
            mPaint.setColor(customKeyBgColor);
        } else {
            mPaint.setColor(mConfirmKeyBgColor);
        }
        float radius = mKeyRadiusCorner;
        if (keyRadiusCorner > 0) {
            radius = keyRadiusCorner;
        }

        // Grow the key rectangle by one pixel on every side
        int drawGap = 1;
        // Key coordinates are relative to the padded content area, so the padding is added to map
        // them onto the canvas.
        RectF keyRectF = new RectF(key.x + getPaddingLeft() - drawGap, key.y + getPaddingTop() - drawGap,
                key.x + key.width + getPaddingLeft() + drawGap, key.y + key.height + getPaddingTop() + drawGap);

        canvas.drawRoundRect(keyRectF, radius, radius, mPaint);
        return keyRectF;
    }

    private void setTouchKey(CustomKey customKey) {
        mTouchKey = customKey;
    }

    /**
     * Per-key drawing override. The int fields start at -1 unless set, which means "use the
     * default".
     */
    static class CustomKey {

        public CustomKey() {}

        public Keyboard.Key key;
        public Drawable icon;
        public int customKeyBgColor = -1;
        public int customKeyTextColor = -1;
    }

    /**
     * Returns null when the theme font is empty or "system", or when loading the file throws;
     * initKeyboardKeyFont then keeps sans-serif.
     */
    private Typeface getThemeFont() {
        final ThemeManager tm = ThemeManager.getInstance(mContext);
        String font = tm.getSystemFont();
        String fontFile = "";
        Typeface prefTypeface = null;

        if (font != null && font.length() > 0 && !font.equals("system")) {
            // The font name becomes a .ttf file name in the theme font directory.
            fontFile = "/data/system/theme/fonts/" + font + ".ttf";
        }
        try {
            if (fontFile.length() > 0) {
                prefTypeface = Typeface.createFromFile(fontFile);
            }
        } catch (Exception e) {}
        return prefTypeface;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A layout needed after a resize, or skipped while the width was 0, is done here before
        // the base class paints keys at their positions.
        if (!mIsDrawKeyboardKeysLayout) calculateKeyboardKeysLayout();

        super.onDraw(canvas);

        mCanvas = canvas;

        // Rebuilt each frame so the shift styling follows the current mIsUpper and the entries
        // refer to the keyboard now shown.
        updateReDrawKeys();

        reDrawCustomKey(mCanvas);
    }

    /**
     * Effect for touch
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class handles key detection first; this method only adds press feedback and
        // clears the touched key.
        final boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
        // Only the raw action is compared, so pointer-down or pointer-up events of a second finger
        // fall to the default branch.
        case MotionEvent.ACTION_DOWN:
            performKeyTouchEvent();
            break;
        case MotionEvent.ACTION_UP:
            // Clearing here makes the next draw show the key in its normal colours; onRelease
            // triggers that redraw.
            mTouchKey = null;
            break;
        default:
            break;
        }
        return handled;
    }

    /**
     * Remembers the last sizes so that requestSizeChanged() can replay them.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class runs first so the stored values always match what it last handled.
        super.onSizeChanged(w, h, oldw, oldh);
        mLastWidth = w;
        mLastHeight = h;
        mOldWidth = oldw;
        mOldHeight = oldh;
    }

    public void setBindEditText(EditText editText) {
        mBindEditText = editText;
        // Pulls the max length from the new EditText's filters when none was configured.
        updateKeyboardViewStatus();
    }

    public void setOnKeyCharPressListener(IKeyboardViewX.OnKeyCharPressListener listener) {
        mOnKeyCharPressListener = listener;
    }

    public void setOnKeyDeletePressListener(IKeyboardViewX.OnKeyDeletePressListener listener) {
        mOnKeyDeletePressListener = listener;
    }

    public void setOnKeyDonePressListener(IKeyboardViewX.OnKeyDonePressListener listener) {
        mOnKeyDonePressListener = listener;
    }

    public void setOnKeyPressHapticFeedbackListener(IKeyboardViewX.OnKeyPressHapticFeedbackListener listener) {
        mOnKeyPressHapticFeedbackListener = listener;
    }

    public void setOnKeyPressPlaySoundEffectListener(IKeyboardViewX.OnKeyPressPlaySoundEffectListener listener) {
        mOnKeyPressPlaySoundEffectListener = listener;
    }

    public void hideKeyboard() {
        setVisibility(View.GONE);
    }

    private void onKeyDeletePress() {
        if (mOnKeyDeletePressListener != null) {
            // A listener returning true consumes the delete; otherwise a delete key-down is sent
            // to the bound EditText, if any.
            if (mOnKeyDeletePressListener.onKeyDeletePress()) return;
        }
        if (mBindEditText != null) {
            KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            mBindEditText.dispatchKeyEvent(keyDown);
        }
    }

    private void onKeyDonePress() {
        if (mOnKeyDonePressListener != null) mOnKeyDonePressListener.onKeyDonePress();
    }

    private void onModeChangePress() {
        // The flag flips before setKeyboard because the layout reads it to choose wide keys and
        // the space width.
        if (mIsLetterNumber) {
            mIsLetterNumber = false;
            setKeyboard(mKeyboardSymbols);
        } else {
            mIsLetterNumber = true;
            setKeyboard(mKeyboardLetterNumber);
        }
        requestSizeChanged();
    }

    private void onKeyCharPress(int primaryCode) {
        try {
            // The primary code is used as the character value, e.g. 97 gives "a" and 65 (after
            // shift) gives "A"; with no listener the character is dropped.
            String text = Character.toString((char)primaryCode);
            if (mOnKeyCharPressListener == null) return;
            mOnKeyCharPressListener.onKeyCharPress(text);
        } catch (Exception e) {
            Log.i("StandardKeyboardView", "onKeyCharPress: get input char happens " + e.getMessage());
        }
    }

    public void updateKeyboardViewStatus() {
        if (mBindEditText == null) return;
        // A max length from attributes wins; only the Integer.MAX_VALUE default is replaced by the
        // first LengthFilter on the EditText.
        if (Integer.MAX_VALUE == mEditTextMaxLength) {
            InputFilter[] inputFilters = mBindEditText.getFilters();
            for (InputFilter filter : inputFilters) {
                if (filter instanceof InputFilter.LengthFilter) {
                    mEditTextMaxLength = ((InputFilter.LengthFilter) filter).getMax();
                    break;
                }
            }
        }
        final int maxLength = mEditTextMaxLength;
        final int minLength = mEditTextMinLength;
        // Keeps max at least min; for example min 6 with a filter max of 4 raises max to 6.
        if (maxLength < minLength) {
            mEditTextMaxLength = minLength;
        }
    }

    /**
     * Marks the layout stale so the next draw recomputes key positions from the new width.
     */
    public void updateKeyboardViewSize(int w, int h) {
        mIsDrawKeyboardKeysLayout = false;
        mOldWidth = mLastWidth;
        // A width of 0 or less falls back to the width precomputed for the current orientation.
        // If that width is not positive either, the last width is kept.
        if (w > 0) {
            mLastWidth = w;
        } else {
            // Orientation is read again here, since this also runs after configuration changes.
            mOrientation = getResources().getConfiguration().orientation;
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT && mPortWidth > 0) {
                mLastWidth = mPortWidth;
            }
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mLandWidth > 0) {
                mLastWidth = mLandWidth;
            }
        }
        // A height of 0 or less keeps the last height.
        if (h > 0) {
            mLastHeight = h;
        }

        // Both keyboards are updated because either may be shown after this resize.
        mKeyboardLetterNumber.retComputeNearestNeighbors();
        mKeyboardSymbols.retComputeNearestNeighbors();

        requestSizeChanged();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passing zero sizes makes the width come from the precomputed width for the new
        // orientation.
        updateKeyboardViewSize(0, 0);
    }

    private void performKeyTouchEvent() {
        // Runs on every finger down, before the key is known, and only for listeners that are set.
        if (mOnKeyPressPlaySoundEffectListener != null) mOnKeyPressPlaySoundEffectListener
                .onKeyPressPlaySoundEffect();
        if (mOnKeyPressHapticFeedbackListener != null) mOnKeyPressHapticFeedbackListener.onKeyPressHapticFeedback();
    }
}
