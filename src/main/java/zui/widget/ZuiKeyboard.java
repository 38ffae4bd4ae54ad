package zui.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A keyboard loaded from an xml resource whose key proximity grid can be rebuilt after its keys
 * are moved.
 */
public class ZuiKeyboard extends Keyboard {

    public ZuiKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Rebuilds the grid that getNearestKeys reads, from the keys' current positions. Keyboard
     * keeps the rebuild private, so it is called by reflection.
     */
    public void retComputeNearestNeighbors() {
        try {
            Method method = Keyboard.class.getDeclaredMethod("computeNearestNeighbors");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception e) {
            Log.e("ZuiKeyboard", "computeNearestNeighbors failed: " + e);
        }
    }
}
