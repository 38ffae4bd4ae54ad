/*
 * Robolectric tests that show a preference fragment holding one of each preference type in this
 * package, hosted by a FragmentActivity, then check each row's views, click behavior and stored
 * values. Screen builds the hierarchy in code, Host adds it under tag "s", and showScreen finds it
 * there after idling. The helpers locate a preference's row through the RecyclerView adapter
 * position, compare row view trees with freshly inflated layouts, and read the default
 * SharedPreferences where clicks persist. Native graphics mode and a fixed 360 by 800 dp screen
 * let the first test draw the window to a PNG.
 */
package zui.appcompat.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class ZuiPreferenceScreenTest {

    /** A screen of every zui.appcompat.preference type, as preference XML would declare it. */
    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle state, String rootKey) {
            // Every preference is built with the preference manager's context.
            Context c = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(c);
            // The order of the add calls fixes the order of rows on screen and of children in each
            // category.
            setPreferenceScreen(screen);
            PreferenceCategory general = add(screen, new PreferenceCategory(c, attrs("general", "General")));
            add(general, new Preference(c, attrs("plain", "Plain")));
            // add returns the preference with its own type, so a setter can follow in the same
            // statement.
            add(general, new PreferenceWithArrow(c, attrs("storage", "Storage"))).setSummary("12 GB");
            add(general, new SwitchPreference(c, attrs("wifi", "Wi-Fi")));
            add(general, new CheckBoxPreference(c, attrs("sync", "Sync")));
            add(general, new RadioButtonPreference(c, attrs("dark", "Dark"))).setSummaryOn("On");
            // Built without a title: attrs adds the title attribute only when the title is
            // non-null.
            add(screen, new PlaceHolderPreference(c, attrs("gap", null)));
            PreferenceCategory more = add(screen, new PreferenceCategory(c, attrs("more", "More")));
            ListPreference mode = add(more, new ListPreference(c, attrs("mode", "Mode")));
            // Entries and values pair by index, so picking the second row stores "b" and shows
            // "Beta".
            mode.setEntries(new CharSequence[]{"Alpha", "Beta"});
            mode.setEntryValues(new CharSequence[]{"a", "b"});
            add(more, new EditTextPreference(c, attrs("name", "Name")));
            add(more, new MultiSelectListPreference(c, attrs("days", "Days")));
        }

        private static <T extends androidx.preference.Preference> T add(PreferenceGroup group, T p) {
            group.addPreference(p);
            return p;
        }

        private static AttributeSet attrs(String key, String title) {
            org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, key)
                    .addAttribute(com.syteza.theme.settings.R.attr.useSimpleSummaryProvider, "true");
            return (title == null ? b : b.addAttribute(android.R.attr.title, title)).build();
        }
    }

    /** The host activity, with an AppCompat theme, as an app shows the screen. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            // The theme must be set before super.onCreate so the window and the fragment's views
            // resolve AppCompat attributes.
            setTheme(com.syteza.theme.settings.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(state);
            // The commit runs asynchronously, which is why showScreen idles before looking the
            // fragment up by tag "s".
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Screen(), "s").commit();
        }
    }

    private Host activity;
    private Screen screen;

    @Before
    public void showScreen() {
        // Haptic feedback is enabled in system settings before the activity starts; the click test
        // later reads the vibrator.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        activity = Robolectric.setupActivity(Host.class);
        idle();
        screen = (Screen) activity.getSupportFragmentManager().findFragmentByTag("s");
    }

    @Test
    public void eachPreferenceShowsItsRowInItsZuiLayout() throws Exception {
        // Each row must match, by class and id, the named layout inflated alone; widget frame
        // contents are left out, so switch and checkbox rows can share one layout.
        assertLayout("general", R.layout.preference_category_x);
        assertLayout("plain", R.layout.preference_appcompat_zui);
        assertLayout("storage", R.layout.zui_preference_label_appcompat);
        assertLayout("wifi", R.layout.preference_appcompat_zui);
        assertLayout("sync", R.layout.preference_appcompat_zui);
        assertLayout("dark", R.layout.preference_appcompat_radiobutton_zui);
        assertLayout("gap", R.layout.preference_placeholder_zui);
        assertLayout("mode", R.layout.preference_switch_appcompat_zui);
        assertLayout("name", R.layout.preference_appcompat_zui);
        assertLayout("days", R.layout.preference_appcompat_zui);
        // The switch widget must be the Switch class from zui.widget, and the storage row's widget
        // frame must hold an image as its first child.
        assertTrue(row("wifi").findViewById(android.R.id.switch_widget) instanceof zui.widget.Switch);
        assertTrue(((ViewGroup) row("storage").findViewById(android.R.id.widget_frame)).getChildAt(0) instanceof ImageView);

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out at the configured size.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative, so a target directory must exist in the working directory or the
        // stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/zui-appcompat-preferences.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void switchCheckBoxAndRadioToggleAndPersistOnClick() {
        for (String key : new String[]{"wifi", "sync", "dark"}) {
            // Each click must flip the stored boolean from the default false to true; the key is
            // the assertion message so a failure names the row.
            row(key).performClick();
            idle();
            assertTrue(key, prefs().getBoolean(key, false));
        }
        // These read the bound widgets after the clicks, showing each row reflects its new state
        // and not only the stored value.
        assertTrue(((Checkable) row("wifi").findViewById(android.R.id.switch_widget)).isChecked());
        assertTrue(((Checkable) row("sync").findViewById(android.R.id.checkbox)).isChecked());
        // The radio row keeps its RadioButton under the android.R.id.checkbox id.
        assertTrue(((RadioButton) row("dark").findViewById(android.R.id.checkbox)).isChecked());
        // Once checked, the radio row shows its summaryOn text.
        assertEquals("On", ((TextView) row("dark").findViewById(android.R.id.summary)).getText().toString());
        // The switch was told to force vibration, so its change vibrated.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void listShowsItsArrowAndChosenValue() {
        row("mode").performClick();
        idle();
        // The list preference opens an AppCompat AlertDialog; the cast fails if the latest dialog
        // is of any other type.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second entry; a null view is passed since only position and id
        // matter to the click.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("b", prefs().getString("mode", null));
        assertEquals("Beta", ((TextView) row("mode").findViewById(android.R.id.summary)).getText().toString());
        assertTrue(((ViewGroup) row("mode").findViewById(android.R.id.widget_frame)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void categoryGroupsTheRowsBelowItsHeader() {
        PreferenceCategory more = screen.findPreference("more");
        // The three children are mode, name and days, in the order Screen added them.
        assertEquals(3, more.getPreferenceCount());
        assertEquals("mode", more.getPreference(0).getKey());
        // The header sits above its first child: its bottom edge is at or above the mode row's
        // top.
        assertTrue(row("more").getBottom() <= row("mode").getTop());
        assertFalse(row("more").isClickable());
    }

    @Test
    public void placeholderCannotBeSelected() {
        boolean[] clicked = new boolean[1];
        // The listener records any click that reaches the preference; the row must be neither
        // clickable nor focusable, and performClick must not reach it.
        screen.findPreference("gap").setOnPreferenceClickListener(p -> clicked[0] = true);
        View gap = row("gap");
        assertFalse(gap.isClickable() || gap.isFocusable());
        gap.performClick();
        assertFalse(clicked[0]);
    }

    private void assertLayout(String key, int layout) {
        // Inflated with the list as parent but not attached, so the reference row gets list layout
        // params without joining the screen.
        View expected = LayoutInflater.from(screen.getContext()).inflate(layout, screen.getListView(), false);
        assertEquals(key, shape(expected), shape(row(key)));
    }

    /** The row's views by class and id (the row's own id is the preference's), without the widget. */
    private static String shape(View v) {
        // Builds a nested string of the class's simple name, then each child's id and own shape in
        // parentheses; a LinearLayout holding a TextView with id 5 gives
        // "LinearLayout(5TextView)".
        StringBuilder b = new StringBuilder(v.getClass().getSimpleName());
        // The widget frame still shows its class and id, but its children are skipped.
        if (v instanceof ViewGroup && v.getId() != android.R.id.widget_frame) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                b.append('(').append(child.getId()).append(shape(child)).append(')');
            }
        }
        return b.toString();
    }

    private View row(String key) {
        RecyclerView list = screen.getListView();
        // The adapter implements PreferencePositionCallback, which maps a preference to its
        // adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(screen.findPreference(key));
        // findViewHolderForAdapterPosition gives null for a row not currently bound, so every key
        // looked up must be on screen at the fixed size.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private SharedPreferences prefs() {
        // Clicked preferences persist to the default shared preferences, which this reads.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
