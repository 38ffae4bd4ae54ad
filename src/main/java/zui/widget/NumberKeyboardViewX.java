/*
 * Provides an on-screen digit keypad whose taps go to listeners (and, for delete, to a bound
 * EditText) and whose key enablement follows that field's length. Construction reads the min and
 * max length attributes, inflates the layout, collects the key views and wires each one to
 * onNumberKeyboardButtonClick. Every tap dispatches by view id to the delete, done or character
 * handler, then fires the haptic listener and recomputes which keys are enabled. Digits are only
 * passed to OnKeyCharPressListener; the view itself never writes characters into the EditText.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import zui.platform.R;

/**
 * zui number-keyboard view X
 *
 * implementation class depends on that zui number-keyboard view is always related to specific edit text
 *
 */
public class NumberKeyboardViewX extends RelativeLayout {
    private Context mContext;

    private static final int[] mNumberKeyboardButtonViewIds = {R.id.num_0, R.id.num_1, R.id.num_2,
            R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9,
            R.id.num_delete, R.id.num_done};
    /**
     * Keys from the id table that exist in the inflated layout; ids the layout lacks are skipped.
     */
    private final List<View> mNumberKeyboardButtonViews = new ArrayList<>();
    private ImageButton mBtnNumberDone;
    private ImageButton mBtnNumberDelete;

    private IKeyboardViewX.OnKeyCharPressListener mOnKeyCharPressListener;
    private IKeyboardViewX.OnKeyDeletePressListener mOnKeyDeletePressListener;
    private IKeyboardViewX.OnKeyDonePressListener mOnKeyDonePressListener;
    private IKeyboardViewX.OnKeyPressHapticFeedbackListener mOnKeyPressHapticFeedbackListener;

    private EditText mBindEditText = null;
    /**
     * Minimum length below which done is disabled; 0 turns the check off.
     */
    private int mEditTextMinLength = 0;
    /**
     * Integer.MAX_VALUE means unset. In that case updateKeyboardViewStatus tries to take the limit
     * from the field's LengthFilter and overwrites this field.
     */
    private int mEditTextMaxLength  = Integer.MAX_VALUE;


    public NumberKeyboardViewX(Context context) {
        this(context, null);
    }

    public NumberKeyboardViewX(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberKeyboardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;

        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.NumberKeyboardViewX, defStyleAttr, 0);
        mEditTextMinLength = ta.getInteger(R.styleable.NumberKeyboardViewX_number_editTextMinLength,
                0);
        mEditTextMaxLength = ta.getInteger(R.styleable.NumberKeyboardViewX_number_editTextMaxLength,
                Integer.MAX_VALUE);
        ta.recycle();

        initKeyboardViewLayout(context);
        initKeyboardButtonViews();
        updateKeyboardViewStatus();
    }

    private void initKeyboardViewLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.number_keyboard_view, this);
    }

    private void initKeyboardButtonViews() {
        mNumberKeyboardButtonViews.clear();
        for (int i = 0; i < mNumberKeyboardButtonViewIds.length; i++) {
            View btnView = findViewById(mNumberKeyboardButtonViewIds[i]);
            if (btnView != null) {
                mNumberKeyboardButtonViews.add(btnView);
            }
        }
        Log.i("NumberKeyboardView", "initKeyboardButtonViews: mNumberKeyboardButtonViews size " +
                mNumberKeyboardButtonViews.size());

        for (View buttonView : mNumberKeyboardButtonViews) {
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberKeyboardButtonClick(v);
                }
            });
        }

        mBtnNumberDone = findViewById(R.id.num_done);
        // The done and delete buttons are looked up again for enablement and accessibility text.
        // The layout must contain both, or these calls throw a NullPointerException.
        mBtnNumberDone.setContentDescription(mContext.getResources().getText(R.string.keyboardviewx_done));
        mBtnNumberDelete = findViewById(R.id.num_delete);
        mBtnNumberDelete.setContentDescription(mContext.getResources().getText(R.string.keyboardx_view_key_delete_text));
    }

    private void onNumberKeyboardButtonClick(View numberButton) {
        if (numberButton.getId() == R.id.num_delete) {
            onKeyDeletePress(numberButton);
        } else if (numberButton.getId() == R.id.num_done) {
            onKeyDonePress(numberButton);
        } else {
            onKeyCharPress(numberButton);
        }

        // Haptic feedback and the status refresh run after every key, including done.
        performNumberKeyPress();
        updateKeyboardViewStatus();
    }

    private void onKeyDeletePress(View keyDeleteButton) {
        if (keyDeleteButton.getId() != R.id.num_delete) {
            return;
        }

        // A listener returning true consumes the delete. Otherwise a KEYCODE_DEL down event is
        // sent to the bound field, so the field's own key handling removes the character.
        if (mOnKeyDeletePressListener != null && mOnKeyDeletePressListener.onKeyDeletePress()) {
            return;
        }

        if (mBindEditText != null) {
            mBindEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    private void onKeyDonePress(View keyDoneButton) {
        if (keyDoneButton.getId() != R.id.num_done) {
            return;
        }

        if (mOnKeyDonePressListener != null) {
            mOnKeyDonePressListener.onKeyDonePress();
        }
    }

    private void onKeyCharPress(View keyCharButton) {
        if (keyCharButton == null) {
            return;
        }

        try {
            // The digit comes from the button's tag; String.valueOf turns a missing tag into the
            // text "null".
            String key = String.valueOf(keyCharButton.getTag());

            if (mOnKeyCharPressListener != null) {
                mOnKeyCharPressListener.onKeyCharPress(key);
            }
        } catch (Exception ex) {
            Log.i("NumberKeyboardView", "onNumberButtonClick: get input number happens "
                    + ex.getMessage());
        }
    }

    /**
     * Binding refreshes enablement immediately, so the keys reflect the field's current length.
     */
    public void setBindEditText(EditText editText) {
        mBindEditText = editText;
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

    private void performNumberKeyPress() {
        if (mOnKeyPressHapticFeedbackListener != null) {
            mOnKeyPressHapticFeedbackListener.onKeyPressHapticFeedback();
        }
    }


    /**
     * Update keyboardview enable status
     */
    public void updateKeyboardViewStatus() {
        // Every key is re-enabled first, so each call starts from a clean state and then disables
        // at most one group.
        for (View btnView : mNumberKeyboardButtonViews) {
            btnView.setEnabled(true);
        }

        if (mBindEditText == null) {
            return;
        }

        // The LengthFilter limit is adopted only while no max is set; once adopted, it is kept for
        // later calls.
        if(Integer.MAX_VALUE == mEditTextMaxLength){
            InputFilter[] filters = mBindEditText.getFilters();
            for (InputFilter inputFilter : filters){
                if(inputFilter instanceof InputFilter.LengthFilter){
                    mEditTextMaxLength = ((InputFilter.LengthFilter) inputFilter).getMax();
                    break;
                }
            }
        }
        // A max below the min is raised to the min; for example, min 6 and max 4 become 6 and 6.
        mEditTextMaxLength = mEditTextMaxLength >= mEditTextMinLength ? mEditTextMaxLength : mEditTextMinLength;
        int currLength = mBindEditText.length();
        // Only the first matching case applies. With min 4 and max 6, length 0 disables delete,
        // length 2 disables done, length 6 disables all digits, and lengths 4 and 5 leave every
        // key enabled.
        if(currLength == 0) {
            mBtnNumberDelete.setEnabled(false);
        } else if(0 != mEditTextMinLength && currLength < mEditTextMinLength) {
            mBtnNumberDone.setEnabled(false);
        } else if(currLength == mEditTextMaxLength) {
            // Delete and done stay enabled at the maximum, so the user can still remove a digit or
            // finish.
            for (View btnView: mNumberKeyboardButtonViews){
                if(btnView.getId() != R.id.num_delete && btnView.getId() != R.id.num_done)
                    btnView.setEnabled(false);
            }
        }
    }

}
