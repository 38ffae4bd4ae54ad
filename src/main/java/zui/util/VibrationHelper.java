/*
 * Starts a vibration pattern on dual-vibrator devices and a fixed short buzz elsewhere.
 * startVibrationOrFail packs its arguments into one long array for startVibration, which checks
 * the haptic feedback setting first.
 */
package zui.util;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

public class VibrationHelper {

    private Context mContext;
    private Vibrator mVibService;
    private boolean mHasDualVibrator = false;

    public VibrationHelper(Context context){
        mContext = context;
        mHasDualVibrator = mContext.getPackageManager().hasSystemFeature("com.syteza.dual.vibrator");
        mVibService = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean startVibrationOrFail(int rightFastTime, int rightSlowTime,
                                        int leftFastTime, int leftSlowTime,
                                        int rightState, int leftState,
                                        int rightAmplitude, int repeat,
                                        boolean feedbackEnabled) {

        // The array order is fixed: a leading -1, then the right and left fast and slow times,
        // both states and the right amplitude.
        long dualVibrateTime[] = {-1, rightFastTime, rightSlowTime, leftFastTime, leftSlowTime, rightState, leftState, rightAmplitude};

        return startVibration(dualVibrateTime, repeat, feedbackEnabled);
    }

    private boolean startVibration(long[] pattern, int repeat, boolean feedbackEnabled) {
        // When feedbackEnabled is true and the system haptic setting is off or unset, nothing
        // vibrates and false is returned.
        if (feedbackEnabled &&
                Settings.System.getInt(mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 0) {
            return  false;
        }

        if (mHasDualVibrator) {
            mVibService.vibrate(pattern, repeat);
        } else {
            // Without the dual-vibrator feature, pattern and repeat are ignored and a 50 ms
            // vibration runs.
            mVibService.vibrate(50);
        }
        return true;
    }

}
