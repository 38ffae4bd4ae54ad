package zui.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import zui.platform.R;

/**
 * KeyboardView showing ZuiKeyboards. Theme.Zui is its default style, which gives the key
 * background, key text and label sizes and colours.
 */
public class ZuiKeyboardView extends KeyboardView {

    public ZuiKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.style.Theme_Zui);
    }

    public void setKeyboard(ZuiKeyboard keyboard) {
        super.setKeyboard(keyboard);
    }
}
