package zui.widget;

import android.content.Context;
import android.util.AttributeSet;

import zui.util.VibrationHelper;

/**
 * Framework switch that, once told to force vibration, vibrates on each change of its state,
 * including changes made from code.
 */
public class Switch extends android.widget.Switch {
    private boolean mForceVibration;
    private VibrationHelper mVibrationHelper;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVibrationHelper = new VibrationHelper(context);
    }

    public void setForceVibration(boolean forceVibration) {
        mForceVibration = forceVibration;
    }

    @Override
    public void setChecked(boolean checked) {
        // The super constructor calls this before mVibrationHelper is set; mForceVibration is
        // still false then.
        if (mForceVibration && checked != isChecked()) {
            mVibrationHelper.startVibrationOrFail(30, 0, 0, 0, 1, 0, 255, -1, true);
        }
        super.setChecked(checked);
    }
}
