/*
 * Wraps the platform switch preference so that only the switch itself changes the value, never a
 * tap on the row, and adds arrow-key handling that moves a highlight onto the switch. onCreateView
 * finds the internal switch view and seeds mSwitchChecked from the stored value, and onBindView
 * makes this class the switch's listener. onCheckedChanged persists real changes and passes every
 * callback on to the client listener. onKey either moves the highlight or flips the switch, and a
 * flip goes back through that same listener path.
 */
package zui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.PreferenceBase;

public class SwitchPreferenceX extends SwitchPreference implements CompoundButton.OnCheckedChangeListener {
    private final static String TAG = SwitchPreferenceX.class.getSimpleName();
    private View mRootView;
    private PreferenceBase mBase;
    private Switch mSwitch;
    /**
     * Set through setOnCheckedChangeListener and told of each switch change after the preference
     * has handled it.
     */
    private CompoundButton.OnCheckedChangeListener mClientListener;
    /**
     * Whether the key highlight is on the switch; it decides what a confirm key does in onKey.
     */
    private boolean mSwitchFocused;
    /**
     * Last state seen from the switch, compared in onCheckedChanged to skip callbacks that repeat
     * the same state.
     */
    private boolean mSwitchChecked;
    private Drawable mSwitchBg;
    private Drawable mBgDrawable;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores and shows only a real change (setChecked persists it and updates the checked
        // state and summary), so re-setting the same state writes nothing. The client listener is
        // still told on every callback.
        boolean changed = mSwitchChecked != isChecked;
        if (changed) {
            mSwitchChecked = isChecked;
            setChecked(mSwitchChecked);
        }
        if (mClientListener != null)
            mClientListener.onCheckedChanged(buttonView, isChecked);
    }

    @Override
    protected void onClick() {
        Log.d(TAG, "onClick is called");
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mRootView = super.onCreateView(parent);
        mSwitch = mRootView.findViewById(CommonUtils.getAndroidInternalResId("switch_widget"));
        if (mSwitch != null) {
            // Made clickable so taps reach the switch directly, since a row tap no longer toggles.
            mSwitch.setClickable(true);
            mSwitchChecked = isChecked();
            mSwitch.setChecked(mSwitchChecked);
        }
        mBase.onCreateView(mRootView);
        mBase.adjustPaddings(mRootView);
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The switch is found by the platform's internal id name, and setting this as its listener
        // after super.onBindView replaces any listener the superclass set on it.
        View v = view.findViewById(CommonUtils.getAndroidInternalResId("switch_widget"));
        if (v instanceof Switch) {
            mSwitch = (Switch) v;
            mSwitch.setOnCheckedChangeListener(this);
        }
        if (mBgDrawable != null && mRootView != null) {
            mRootView.setBackground(mBgDrawable);
        }
        mBase.onBindView(view);
    }

    public void onKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:     //remove focus
                    setSwitchFocus(false);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:    //focus to switch
                    setSwitchFocus(true);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                    // With the switch highlighted, flipping it fires onCheckedChanged, which
                    // persists the value; otherwise the key acts as a row tap for the click
                    // listener. Example: mSwitchChecked is false, RIGHT then ENTER calls
                    // setChecked(true), which reaches onCheckedChanged with true.
                    if (mSwitchFocused) {
                        if (mSwitch != null)
                            mSwitch.setChecked(!mSwitchChecked);
                    } else {
                        if (getOnPreferenceClickListener() != null)
                            getOnPreferenceClickListener().onPreferenceClick(this);
                    }
                    break;
            }
    }

    private void setSwitchFocus(boolean focus) {
        // mSwitchFocused changes only when a switch view exists, so the highlight stays off until
        // one has been found.
        if (mSwitch != null) {
            if (focus) {
                mSwitchBg.setState(new int[]{
                        android.R.attr.state_window_focused,
                        android.R.attr.state_focused,
                        android.R.attr.state_enabled,
                        android.R.attr.state_accelerated,
                });
            } else
                mSwitchBg.setState(new int[]{
                        android.R.attr.state_window_focused,
                });
            mSwitch.setBackground(mSwitchBg.getCurrent());
            mSwitch.invalidate();
            mSwitchFocused = focus;
        }
    }

    protected SwitchPreferenceX() {
        super(null);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The PreferenceBase callback asks for a rebind through notifyChanged whenever it
        // refreshes.
        mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        mBase.init(context, attrs, 0, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui);
        mBgDrawable = a.getDrawable(R.styleable.Theme_Zui_preferenceActivatedBackground);
        a.recycle();
        mSwitchBg = context.getDrawable(android.R.drawable.list_selector_background);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mClientListener = listener;
    }
}
