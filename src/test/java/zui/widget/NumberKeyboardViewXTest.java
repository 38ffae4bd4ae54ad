/*
 * Checks that NumberKeyboardViewX, bound to an EditText, enables and disables its keys from the
 * field's length. The field has a LengthFilter of 4, and the keyboard gets a minimum length of 3
 * through number_editTextMinLength. Keys are pressed with real touch events, and the char listener
 * appends each key to the field, so what ends up in the field depends on which keys the keyboard
 * leaves enabled.
 */
package zui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class NumberKeyboardViewXTest {

    private NumberKeyboardViewX kb;

    /**
     * DOWN and then UP 20 ms later at (5, 5) inside the key; idling afterwards lets posted key
     * handling run before the next check.
     */
    private void tap(int keyId) {
        View key = kb.findViewById(keyId);
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typesDigitsUpToTheFieldsMaxLengthAndAllowsDoneFromItsMinLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        kb = new NumberKeyboardViewX(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.syteza.theme.settings.R.attr.number_editTextMinLength, "3").build());
        EditText field = new EditText(activity);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        root.addView(kb);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> done = new ArrayList<>();
        kb.setBindEditText(field);
        kb.setOnKeyCharPressListener(key -> { field.append(key); return true; });
        kb.setOnKeyDonePressListener(() -> done.add(field.getText().toString()));
        // The field starts empty, so delete begins disabled.
        assertFalse(kb.findViewById(R.id.num_delete).isEnabled());

        tap(R.id.num_2);
        tap(R.id.num_0);
        // "20" is two digits, under the minimum of 3, so done is disabled, and the tap on it below
        // must not reach the done listener; done ends up with one entry.
        assertFalse(kb.findViewById(R.id.num_done).isEnabled());
        tap(R.id.num_done);
        tap(R.id.num_2);
        tap(R.id.num_5);
        // "2025" fills the field's maximum of 4, so the digit keys are disabled and the tap on 9
        // leaves the text unchanged.
        assertFalse(kb.findViewById(R.id.num_9).isEnabled());
        tap(R.id.num_9);
        assertEquals("2025", field.getText().toString());

        // Delete trims "2025" to "202", 4 makes "2024", and done then fires once because 4 is at
        // least the minimum of 3.
        tap(R.id.num_delete);
        tap(R.id.num_4);
        tap(R.id.num_done);
        assertEquals("2024", field.getText().toString());
        assertEquals(List.of("2024"), done);
        assertTrue(kb.findViewById(R.id.num_delete).isEnabled());
    }
}
