/*
 * Tests FloatDialog built through its Builder from an item array, an adapter, or a menu adapter
 * tied to an anchor view. Each test shows the dialog at a rectangle or at a view and idles the
 * main looper so the list lays out. It then reads the rows' text1 labels, clicks an item through
 * the list's shadow, and checks what reached the listener. The array and adapter tests share the
 * record listener, which adds the clicked position to picks; the menu test adds item titles
 * instead.
 */
package zui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatDialogTest {
    /**
     * Field initialisers run per test, so each test gets a fresh, resumed activity and an empty
     * picks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> picks = new ArrayList<>();
    private final DialogInterface.OnClickListener record = (d, which) -> picks.add(which);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(FloatDialog dialog) {
        ListView list = dialog.getListView();
        List<String> rows = new ArrayList<>();
        // Only laid-out child rows are read, which is why every show is followed by an idle.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static void pick(FloatDialog dialog, int position) {
        // Idling afterwards lets any posted listener call or dismissal run before checks.
        shadowOf(dialog.getListView()).performItemClick(position);
        idle();
    }

    private View anchor() {
        Button anchor = new Button(activity);
        anchor.setText("More");
        FrameLayout root = new FrameLayout(activity);
        // A fixed 200 × 100 anchor; the idle below lays it out so it has a screen position.
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        idle();
        return anchor;
    }

    @Test
    public void itemsShownBelowARectAndAPickReachesTheListener() {
        FloatDialog dialog = new FloatDialog.Builder(activity)
                .setItems(new CharSequence[] {"Copy", "Paste"}, record).create();
        dialog.showAtLocation(new Rect(20, 100, 120, 150));
        idle();

        assertEquals(List.of("Copy", "Paste"), rows(dialog));
        Resources system = Resources.getSystem();
        int statusBar = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
        // The window's y plus the status bar height must reach the rectangle's bottom of 150. For
        // example, a 24 px bar requires y ≥ 126, so the list sits below the rectangle.
        assertTrue(dialog.getWindow().getAttributes().y + statusBar >= 150);
        pick(dialog, 1);
        assertEquals(List.of(1), picks);
        // A pick also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void adapterShownAtAnAnchorView() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new String[] {"Rename", "Share", "Delete"});
        FloatDialog dialog = new FloatDialog.Builder(activity).setAdapter(adapter, record).create();
        dialog.showAtLocation(anchor());
        idle();

        assertTrue(dialog.isShowing());
        assertEquals(List.of("Rename", "Share", "Delete"), rows(dialog));
        pick(dialog, 2);
        // The listener receives the adapter position.
        assertEquals(List.of(2), picks);
    }

    @Test
    public void menuOpensItsSubmenuAndAPickReachesTheMenuAdapter() {
        FloatDialog.MenuAdapter menuAdapter = new FloatDialog.MenuAdapter() {
            @Override
            public void onCreateFloatDialog(Menu menu, View floatLay) {
                // The submenu's items are ordered 0 and 1, giving Mail then Chat.
                SubMenu share = menu.addSubMenu(0, 1, 0, "Share");
                share.add(0, 11, 0, "Mail");
                share.add(0, 12, 1, "Chat");
                menu.add(0, 2, 1, "Delete");
            }

            @Override
            public void onFloatDialogItemSelected(MenuItem item) {
                picks.add(item.getTitle().toString());
            }
        };
        View anchor = anchor();
        FloatDialog dialog = new FloatDialog.Builder(activity).setMenuAdapter(menuAdapter, anchor).create();
        dialog.showAtLocation(anchor);
        idle();
        // The top level shows only the submenu entry and Delete, not the submenu's items.
        assertEquals(List.of("Share", "Delete"), rows(dialog));

        pick(dialog, 0);
        // The clock is advanced 10 ms past a plain idle, so a step posted with a short delay also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Opening a submenu keeps the dialog open and replaces its rows.
        assertTrue(dialog.isShowing());
        assertEquals(List.of("Mail", "Chat"), rows(dialog));

        pick(dialog, 1);
        // Submenu picks go to the menu adapter as MenuItems, and the picked item closes the
        // dialog.
        assertEquals(List.of("Chat"), picks);
        assertFalse(dialog.isShowing());

        dialog.showAtLocation(anchor);
        idle();
        // Showing again starts from the top-level menu, not the submenu last opened.
        assertEquals(List.of("Share", "Delete"), rows(dialog));
    }
}
