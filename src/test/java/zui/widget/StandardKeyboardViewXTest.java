/*
 * Types a phrase on StandardKeyboardViewX by touching key centres, covering lowercase letters,
 * shift, switching to another key mode and back, space, delete and done. It then checks the field
 * text, what the done listener received, and the colour of a corner pixel. Native graphics mode
 * lets draw render real pixels for that last check. Each tap looks up keys in the keyboard's
 * current layout, so a mode or shift key changes which keys the next taps can find.
 */
package zui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandardKeyboardViewXTest {

    /** Shows the keyboard on screen, then touches the centre of the key that sends code. */
    static void tap(StandardKeyboardViewX kb, int code) {
        kb.draw(new Canvas(Bitmap.createBitmap(kb.getWidth(), kb.getHeight(), Bitmap.Config.ARGB_8888)));
        for (Keyboard.Key key : kb.getKeyboard().getKeys()) {
            // A key is matched by its first code; for example, a key at x 0, width 100, y 160,
            // height 80 is touched at (50, 200).
            if (key.codes[0] != code) continue;
            float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
            long t = SystemClock.uptimeMillis();
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            kb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // Reached only when no key in the current layout sends that code.
        throw new AssertionError("no key " + code);
    }

    @Test
    public void typesLettersShiftedLettersSymbolsSpaceAndDeleteIntoTheBoundField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(activity);
        StandardKeyboardViewX kb = new StandardKeyboardViewX(activity);
        root.addView(field);
        root.addView(kb);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> done = new ArrayList<>();
        kb.setBindEditText(field);
        kb.setOnKeyCharPressListener(key -> { field.append(key); return true; });
        kb.setOnKeyDonePressListener(() -> done.add(field.getText().toString()));

        tap(kb, 'h');
        tap(kb, 'i');
        // Shift is tapped before 'O' and again before 'k', and the expected "hiOk" shows 'k' typed
        // in lowercase.
        tap(kb, Keyboard.KEYCODE_SHIFT);
        tap(kb, 'O');
        tap(kb, Keyboard.KEYCODE_SHIFT);
        tap(kb, 'k');
        tap(kb, ' ');
        tap(kb, Keyboard.KEYCODE_MODE_CHANGE);
        tap(kb, '!');
        tap(kb, '?');
        // Delete removes the '?' just typed, leaving "hiOk !" before '5' is added.
        tap(kb, Keyboard.KEYCODE_DELETE);
        tap(kb, Keyboard.KEYCODE_MODE_CHANGE);
        tap(kb, '5');
        tap(kb, Keyboard.KEYCODE_DONE);

        assertEquals("hiOk !5", field.getText().toString());
        assertEquals(List.of("hiOk !5"), done);

        // The near-white keys stand on the keyboard's grey.
        Bitmap shot = Bitmap.createBitmap(kb.getWidth(), kb.getHeight(), Bitmap.Config.ARGB_8888);
        kb.draw(new Canvas(shot));
        // The top-left pixel must show standard_keyboard_view_bg_color, so no key covers that
        // corner.
        assertEquals(activity.getColor(zui.platform.R.color.standard_keyboard_view_bg_color), shot.getPixel(0, 0));
    }
}
