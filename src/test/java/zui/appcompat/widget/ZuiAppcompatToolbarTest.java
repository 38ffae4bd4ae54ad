/*
 * Robolectric tests of ZuiAppcompatToolbar's overflow menu and horizontal layout. Each test themes
 * an activity with AppCompat before setup, builds toolbars and menu items in code, idles the main
 * looper, and finds views by text or content description. The overflow tests click the button
 * described as "More options", take the FloatDialog that Robolectric reports as the latest dialog,
 * and check which items it lists and that a pick reaches the toolbar's listener and closes the
 * menu.
 */
package zui.appcompat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Html;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import zui.app.FloatDialog;

@RunWith(RobolectricTestRunner.class)
public class ZuiAppcompatToolbarTest {

    @Test
    public void overflowButtonOpensAFloatDialogOfTheNonActionItemsAndAPickReachesTheListener() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is applied before setup so toolbars built later resolve AppCompat attributes.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        Activity activity = controller.setup().get();
        ZuiAppcompatToolbar toolbar = new ZuiAppcompatToolbar(activity);
        toolbar.setTitle("Themes");
        // Search is always an action, so only Refresh and Settings, which carry no show-as-action
        // flag, go to the overflow; orders 1 and 2 fix their row order.
        toolbar.getMenu().add(0, 1, 0, "Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add(0, 2, 1, "Refresh");
        toolbar.getMenu().add(0, 3, 2, "Settings");
        List<String> picks = new ArrayList<>();
        toolbar.setOnMenuItemClickListener(item -> picks.add(item.getTitle().toString()));
        activity.setContentView(toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> overflow = new ArrayList<>();
        // The overflow button is found by its content description; get(0) throws if no view
        // matches.
        toolbar.findViewsWithText(overflow, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        overflow.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FloatDialog menu = (FloatDialog) ShadowDialog.getLatestDialog();
        ListView rows = menu.getListView();
        List<String> titles = new ArrayList<>();
        // Reads each child row of the list, which covers every item only while all rows fit on
        // screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(List.of("Refresh", "Settings"), titles);
        // Position 1 is the Settings row; the pick must reach the listener once and dismiss the
        // menu.
        shadowOf(rows).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Settings"), picks);
        assertFalse(menu.isShowing());
    }

    @Test
    public void horizontalToolbarInLandscapePutsAStyledSubtitleBesideItsOwnTitle() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        Activity activity = controller.setup().get();
        // Rotating the default display by 90 degrees before the toolbar is built puts the screen
        // in landscape.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The isHorizontal attribute is set to true through an attribute set passed to the
        // constructor.
        ZuiAppcompatToolbar toolbar = new ZuiAppcompatToolbar(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.syteza.theme.settings.R.attr.isHorizontal, "true").build());
        // A custom view in the toolbar repeats the title; only the title itself is restyled.
        TextView header = new AppCompatTextView(activity);
        header.setText("Themes");
        // The header's size is read before the toolbar lays out, so it can be checked unchanged
        // afterwards.
        float headerSize = header.getTextSize();
        LinearLayout custom = new LinearLayout(activity);
        custom.addView(header);
        toolbar.addView(custom);
        toolbar.setTitle("Themes");
        // The subtitle is styled text whose plain text is "3 installed", which findViewsWithText
        // matches.
        toolbar.setSubtitle(Html.fromHtml("<b>3</b> installed", Html.FROM_HTML_MODE_LEGACY));
        // The toolbar is given a height of 56 pixels and the full width.
        activity.setContentView(toolbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56));
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> title = new ArrayList<>();
        ArrayList<View> subtitle = new ArrayList<>();
        toolbar.findViewsWithText(title, "Themes", View.FIND_VIEWS_WITH_TEXT);
        toolbar.findViewsWithText(subtitle, "3 installed", View.FIND_VIEWS_WITH_TEXT);
        // The header also matches "Themes", so it is removed, leaving the toolbar's own title at
        // index 0.
        title.remove(header);
        assertEquals(headerSize, header.getTextSize(), 0f);
        // The subtitle's left edge must lie right of the title's right edge, placing the two side
        // by side.
        assertTrue(subtitle.get(0).getLeft() > title.get(0).getRight());
    }

    @Test
    public void eachOfTwoToolbarsInAWindowOpensItsOwnOverflowMenu() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        Activity activity = controller.setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Each toolbar gets one item with no show-as-action flag, so each has its own overflow
        // holding that item.
        for (String name : List.of("Themes", "Fonts")) {
            ZuiAppcompatToolbar toolbar = new ZuiAppcompatToolbar(activity);
            toolbar.setTitle(name);
            toolbar.getMenu().add(0, 1, 0, "Refresh " + name);
            column.addView(toolbar);
        }
        activity.setContentView(column);
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 2; i++) {
            ArrayList<View> overflow = new ArrayList<>();
            // The search is limited to the toolbar at index i, so each click uses that toolbar's
            // own overflow button.
            column.getChildAt(i).findViewsWithText(overflow, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            overflow.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            FloatDialog menu = (FloatDialog) ShadowDialog.getLatestDialog();
            TextView row = menu.getListView().getChildAt(0).findViewById(android.R.id.text1);
            assertEquals(i == 0 ? "Refresh Themes" : "Refresh Fonts", row.getText().toString());
            // Dismissed so that only one menu is open when the next toolbar's button is clicked.
            menu.dismiss();
        }
    }
}
