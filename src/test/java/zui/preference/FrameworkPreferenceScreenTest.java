/*
 * Robolectric tests of InLineEditTextPreference and SwitchPreferenceX, shown by a
 * PreferenceActivity that builds its screen in code. The tests act on the views directly, then
 * call notifyDataSetChanged on the list adapter to rebind the rows, checking that typed text,
 * password visibility and the switch's stored value survive the rebind. Native graphics mode lets
 * the first test draw the window to a PNG.
 */
package zui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkPreferenceScreenTest {

    /** A framework preference screen with an inline password editor and a switch. */
    public static class Screen extends PreferenceActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            // The layout attribute selects the inline edit row, the hint goes to the editor, and
            // password true makes the editor start masked.
            screen.addPreference(new InLineEditTextPreference(this, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "password")
                    .addAttribute(android.R.attr.title, "Password")
                    .addAttribute(android.R.attr.layout, "@layout/preference_inline_edit_zui")
                    .addAttribute(android.R.attr.hint, "Enter it")
                    .addAttribute(android.R.attr.password, "true")
                    .build()));
            screen.addPreference(new SwitchPreferenceX(this, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "airplane")
                    .addAttribute(android.R.attr.title, "Airplane mode")
                    .build()));
            // The screen is set after both preferences are added, so the list is built with both
            // rows.
            setPreferenceScreen(screen);
        }
    }

    private Screen activity;

    @Before
    public void showScreen() {
        activity = Robolectric.setupActivity(Screen.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inLineEditTextEditsInlineAndShowsOrHidesThePassword() throws Exception {
        EditText editor = activity.findViewById(R.id.editor);
        // The eye icon is the android.R.id.icon view inside the editor's parent.
        ImageView eye = (ImageView) ((View) editor.getParent()).findViewById(android.R.id.icon);
        assertEquals("Enter it", editor.getHint().toString());
        editor.performClick();
        editor.setText("s3cret");
        // Typed text starts masked by PasswordTransformationMethod.
        assertTrue(editor.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Clicking the eye swaps masking for HideReturnsTransformationMethod, which shows the
        // characters.
        eye.performClick();
        assertTrue(editor.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        draw("target/zui-framework-preferences.png");

        // Bound again, the row keeps what was typed and the password shown.
        ((BaseAdapter) activity.getListView().getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is looked up again, since rebinding can give the row a different view.
        editor = activity.findViewById(R.id.editor);
        assertEquals("s3cret", editor.getText().toString());
        assertTrue(editor.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        ((ImageView) ((View) editor.getParent()).findViewById(android.R.id.icon)).performClick();
        // The rebound row's icon must still toggle the editor back to masked.
        assertTrue(editor.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void switchPreferenceXPersistsItsSwitch() {
        SwitchPreferenceX airplane = (SwitchPreferenceX) activity.findPreference("airplane");
        List<Boolean> told = new ArrayList<>();
        // Records each checked value passed to the listener, in order.
        airplane.setOnCheckedChangeListener((button, isChecked) -> told.add(isChecked));
        Switch widget = activity.findViewById(android.R.id.switch_widget);

        // One click turns the switch on; it must store true under "airplane" and tell the listener
        // once with true.
        widget.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("airplane", false));
        assertEquals(List.of(true), told);
        // Bound again, the switch shows the stored value.
        ((BaseAdapter) activity.getListView().getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // After rebinding, the switch must be checked from the stored value.
        assertTrue(((Switch) activity.findViewById(android.R.id.switch_widget)).isChecked());
    }

    /**
     * Draws the decor view into a bitmap of its size and writes it as a PNG at quality 100; the
     * path's directory must exist or the stream fails.
     */
    private void draw(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
