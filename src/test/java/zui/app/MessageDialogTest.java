/*
 * Robolectric tests that build a MessageDialog through its Builder with four dialog types, show
 * it, then read its views by id and drive it with button clicks and Back key presses. All tests
 * share one activity and one listener that records "positive" or "negative" into a list, so each
 * test checks both what was shown and which button callback ran. Every helper idles the main
 * looper after acting, so posted view work and dismissal finish before the assertions run.
 */
package zui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    /**
     * JUnit builds a fresh test instance for each test method, so each test gets its own activity
     * and an empty clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();
    /**
     * Maps the which argument to a label: BUTTON_POSITIVE gives "positive" and any other value,
     * BUTTON_NEGATIVE included, gives "negative".
     */
    private final DialogInterface.OnClickListener record = (d, which) -> clicks.add(
            which == DialogInterface.BUTTON_POSITIVE ? "positive" : "negative");

    private MessageDialog show(MessageDialog.Builder builder) {
        MessageDialog dialog = builder.create();
        dialog.show();
        // Idling runs the work posted by show, so views looked up afterwards already hold their
        // content.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(MessageDialog dialog, int buttonId) {
        // The id must exist in the shown dialog, or findViewById gives null and the test ends with
        // a NullPointerException.
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack(MessageDialog dialog) {
        // Android's Dialog acts on Back at key up, and only after it tracked the matching down
        // event, so both events are sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MessageDialog dialog, int id) {
        // The cast requires the id to name a TextView in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void warningShowsMessageAndCheckBoxAndPositiveButtonFires() {
        // The check message is set with true, so the checkbox must start checked; a click on
        // button1, the positive button, must record "positive" and close the dialog.
        MessageDialog dialog = show(new MessageDialog.Builder(activity).setMessageDialogType(0)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Delete this theme?")
                .setCheckMessage("Do not ask again", true)
                .setPositiveButton("Delete", record)
                .setNegativeButton("Cancel", record));

        assertEquals(activity.getString(android.R.string.dialog_alert_title), text(dialog, R.id.alertTitle));
        assertEquals("Delete this theme?", text(dialog, R.id.message));
        CheckBox check = dialog.findViewById(android.R.id.checkbox);
        assertEquals("Do not ask again", check.getText().toString());
        assertTrue(check.isChecked());

        click(dialog, android.R.id.button1);
        assertEquals(List.of("positive"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void informationJoinsPairedItemsAndBackDoesNotCancelWithoutNegativeButton() {
        // Pairs are joined by index, one per line, as name, colon, space, value, so these arrays
        // must give "Size: 2 MB\nVersion: 1.0".
        MessageDialog dialog = show(new MessageDialog.Builder(activity).setMessageDialogType(1)
                .setPairedItems(new CharSequence[] {"Size", "Version"}, new CharSequence[] {"2 MB", "1.0"}, 0)
                .setPositiveButton("OK", record));

        assertEquals("Size: 2 MB\nVersion: 1.0", text(dialog, R.id.message));
        // No negative button was set, so button2 must be hidden.
        assertEquals(View.GONE, dialog.findViewById(android.R.id.button2).getVisibility());

        // With no negative button, Back must neither dismiss the dialog nor call the listener.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(clicks.isEmpty());
    }

    @Test
    public void editorShowsTextHintAndPromptAndBackRunsNegativeButton() {
        MessageDialog dialog = show(new MessageDialog.Builder(activity).setMessageDialogType(2)
                .setTitle(android.R.string.dialog_alert_title)
                .setEditorText("Blue")
                .setEditorHint("Theme name")
                .setEditorPrompt("Up to 20 letters")
                .setPositiveButton("Save", record)
                .setNegativeButton("Cancel", record));

        // Text and hint go to the EditText itself, while the prompt goes to the separate text view
        // with id android.R.id.hint.
        EditText editor = dialog.findViewById(android.R.id.edit);
        assertEquals("Blue", editor.getText().toString());
        assertEquals("Theme name", editor.getHint().toString());
        assertEquals("Up to 20 letters", text(dialog, android.R.id.hint));
        // The text is edited before Back to show that, with a negative button present, Back still
        // runs that button's listener exactly once and dismisses.
        editor.setText("Green");

        pressBack(dialog);
        assertEquals(List.of("negative"), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionShowsGroupsItemsAndDescription() {
        // A blank 24 by 24 bitmap is the item icon; only the icon view's visibility is checked.
        BitmapDrawable icon = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888));
        MessageDialog dialog = show(new MessageDialog.Builder(activity).setMessageDialogType(3)
                .setTitle(android.R.string.dialog_alert_title)
                .addGroup("Network", 0)
                .addPairedItem2Group(0, "Internet", "Download online themes", icon)
                .setDescription("You can change this in Settings.")
                .setPositiveButton("Agree", record)
                .setNegativeButton("Exit", record));

        assertEquals("Network", text(dialog, R.id.groupTitle));
        // The item row is reached by nesting: the outer parentPanel, then contentPanel, then an
        // inner view that also has the id parentPanel, whose first child is the row for the item
        // added to group 0.
        View item = ((android.view.ViewGroup) dialog.findViewById(R.id.parentPanel)
                .findViewById(R.id.contentPanel).findViewById(R.id.parentPanel)).getChildAt(0);
        assertEquals("Internet", ((TextView) item.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Download online themes", ((TextView) item.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.icon).getVisibility());

        click(dialog, android.R.id.button1);
        assertEquals(List.of("positive"), clicks);
    }
}
