/*
 * Shows a preference row whose text is edited in place in an EditText rather than in a dialog,
 * with an optional eye icon that switches a password field between masked and plain text.
 * onCreateView builds the row from the layout given in XML, and onBindView refills it from mText,
 * mHintText and mTextShown each time, while a TextWatcher copies every edit back into mText. onKey
 * moves a key-driven highlight among nothing, the editor and the icon through mFocusItem, and a
 * confirm key acts on the highlighted part by reusing onClick.
 */
package zui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import zui.platform.R;
import zui.util.PreferenceBase;
import zui.util.ReflectClass;

public class InLineEditTextPreference extends Preference implements View.OnClickListener {
    protected InLineEditTextPreference() {
        super(null);
    }

    /**
     * Reads the shared preference styling through PreferenceBase, then the row's own attributes
     * and the theme's activated background; the two icons and the focus selector come from
     * platform drawables.
     */
    public InLineEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mBase = new PreferenceBase(null);
        mBase.init(context, attrs, 0, 0);
        // The styleable holds, in this order: android:layout, text, hint, password and title.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InLineEditTextPreference);
        mLayoutId = a.getResourceId(0, 0);
        mText = a.getText(1);
        mHintText = a.getText(2);
        mPwdMode = a.getBoolean(3, false);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui);
        mBgDrawable = a.getDrawable(R.styleable.Theme_Zui_preferenceActivatedBackground);
        a.recycle();
        mPwdIcon = context.getDrawable(android.R.drawable.ic_secure);
        mVisiblePwdIcon = context.getDrawable(android.R.drawable.ic_menu_view);
        mFocusBg = context.getDrawable(android.R.drawable.list_selector_background);
        // Keeps what is typed, so binding the row again shows it.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mText = s.toString();
            }
        };
    }

    /**
     * setRealObject stores onto the shared static instance. focusIn runs only when that shared
     * instance's mRealObject is set, and it invokes through the shared instance.
     */
    private static class ReflectInputManager extends ReflectClass{
        /**
         * The one instance that setRealObject and focusIn act on; every new ReflectInputManager
         * forwards to it, so the manager set last stays on it between calls.
         */
        private static ReflectInputManager mInstance;

        public ReflectInputManager() {
            super("android.view.inputmethod.InputMethodManager");
        }

        public void setRealObject(Object obj){
            mInstance.mRealObject = obj;
        }

        /**
         * Does nothing until setRealObject has stored a non-null object; the result of the
         * reflective call is not used.
         */
        public void focusIn(View v){
            if(mInstance.mRealObject != null)
                mInstance.invokeInstanceMethod("focusIn", new Class[]{View.class}, null, v);
        }

        static {
            mInstance = new ReflectInputManager();
        }
    }

    private TextWatcher mTextWatcher;
    private View.OnFocusChangeListener mFocusListener;

    private CharSequence mHintText;
    private CharSequence mText;
    private boolean mPwdMode;
    private View mRootView;
    private EditText mEditor;
    private ImageView mIcon;
    /**
     * True while the password is shown as plain text; it outlives rebinding, so a recycled row
     * keeps the chosen mode.
     */
    private boolean mTextShown;
    /**
     * Kept within 0 to 2 by onKey; the values are listed on onKey.
     */
    private int mFocusItem;
    private PreferenceBase mBase;
    private Context mContext;
    private int mLayoutId;
    private Drawable mPwdIcon;
    private Drawable mBgDrawable;
    private Drawable mVisiblePwdIcon;
    private Drawable mFocusBg;

    @Override
    protected View onCreateView(ViewGroup parent) {
        // A layout id of 0 means the attribute was missing, so the default Preference row is used
        // and no editor is wired; a custom layout must give its editor the id R.id.editor to get
        // the watcher and click handling.
        if (mLayoutId > 0) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(mLayoutId, parent, false);
            mEditor = layout.findViewById(R.id.editor);
            if (mEditor != null) {
                mEditor.setOnFocusChangeListener(mFocusListener);
                // Every newly inflated editor registers the same watcher, so each of them writes
                // into mText.
                if (mTextWatcher != null)
                    mEditor.addTextChangedListener(mTextWatcher);
                mEditor.setOnClickListener(this);
            }
            mRootView = layout;
            mBase.adjustPaddings(mRootView);
            return mRootView;
        }
        mRootView = super.onCreateView(parent);
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (mLayoutId < 0) {
            return;
        }
        mEditor = view.findViewById(R.id.editor);
        if (mEditor != null) {
            mEditor.setHint(mHintText);
            // Puts back the last typed text from mText, so rebinding a row keeps earlier edits,
            // since the watcher is what stores them.
            mEditor.setText(mText);
            // Masked only while password mode is on and the eye has not been toggled; otherwise
            // the text is shown plainly.
            if (mPwdMode && !mTextShown) {
                mEditor.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                mEditor.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
        mIcon = view.findViewById(android.R.id.icon);
        // The icon is shown and made clickable only in password mode; otherwise it is hidden and
        // the row shows the editor alone.
        if (mIcon != null && mPwdMode) {
            mIcon.setImageDrawable(mTextShown ? mVisiblePwdIcon : mPwdIcon);
            mIcon.setOnClickListener(this);
            mIcon.setVisibility(View.VISIBLE);
        } else if (mIcon != null)
            mIcon.setVisibility(View.GONE);
        if (mBgDrawable != null && mRootView != null)
            mRootView.setBackground(mBgDrawable);
    }

    @Override
    public void onClick(View v) {
        // Handles taps on both the icon and the editor; onKey also calls it directly to act on the
        // highlighted part.
        if (v == mIcon) {
            mTextShown = !mTextShown;
            onPasswordModeChange();
        } else if (v == mEditor) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                // The manager is handed to the shared reflective wrapper first, because focusIn is
                // skipped while that wrapper holds nothing; the hidden focusIn is then called by
                // name before showSoftInput.
                ReflectInputManager im = new ReflectInputManager();
                im.setRealObject(manager);
                im.focusIn(mEditor);
                manager.showSoftInput(mEditor, 0, null);
            }
        }
    }

    /***
     * 0 nothing
     * 1 editor
     * 2 eye
     */
    public void onKey(KeyEvent event) {
        // Only actions other than ACTION_UP are handled. Example: from 0, RIGHT gives 1 (editor),
        // RIGHT again gives 2 (icon), and a third RIGHT stays at 2; LEFT then gives 1 and LEFT
        // again gives 0, while UP or DOWN clears to 0 at once.
        if (event.getAction() != KeyEvent.ACTION_UP)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:     //remove focus
                    mFocusItem = 0;
                    changeFocus(mFocusItem);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:     //focus to edittext
                    mFocusItem--;
                    if (mFocusItem < 0)
                        mFocusItem = 0;
                    changeFocus(mFocusItem);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:    //focus to eye
                    mFocusItem++;
                    if (mFocusItem > 2)
                        mFocusItem = 2;
                    changeFocus(mFocusItem);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    switch (mFocusItem) {
                        case 0:
                            break;
                        case 1:
                            // The editor takes focus first, so it holds focus when onClick asks
                            // for the keyboard.
                            mEditor.requestFocus();
                            onClick(mEditor);
                            break;
                        case 2:
                            // Acts as a tap on the eye icon, flipping between masked and plain
                            // text.
                            onClick(mIcon);
                            break;
                    }

                    break;

            }
    }

    /**
     * Puts the shared selector into a focused or a plain state, gives the view the drawable the
     * selector picks for that state, and redraws it; a null view, such as a missing icon, is
     * skipped.
     */
    private void setItemFocus(View view, boolean focus) {
        if (view != null) {
            if (focus) {
                mFocusBg.setState(new int[]{
                        android.R.attr.state_window_focused,
                        android.R.attr.state_focused,
                        android.R.attr.state_enabled,
                        android.R.attr.state_accelerated,
                });
            } else
                mFocusBg.setState(new int[]{
                        android.R.attr.state_window_focused,
                });
            view.setBackground(mFocusBg.getCurrent());
            view.invalidate();
        }
    }

    /**
     * Any value other than 1 or 2, including 0, clears both highlights.
     */
    private void changeFocus(int which) {
        switch (which) {
            default:
                setItemFocus(mEditor, false);
                setItemFocus(mIcon, false);
                break;
            case 1:
                setItemFocus(mEditor, true);
                setItemFocus(mIcon, false);
                break;
            case 2:
                setItemFocus(mIcon, true);
                setItemFocus(mEditor, false);
                break;
        }
    }

    private void onPasswordModeChange() {
        // Saves the cursor so it can be put back after the transformation change; getSelectionEnd
        // returns -1 when there is no selection, and then nothing is restored.
        int curSelection = mEditor.getSelectionEnd();
        if (mTextShown) {
            mIcon.setImageDrawable(mVisiblePwdIcon);
            mEditor.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mIcon.setImageDrawable(mPwdIcon);
            mEditor.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        mEditor.postInvalidate();
        if (curSelection >= 0)
            mEditor.setSelection(curSelection);
    }
}
