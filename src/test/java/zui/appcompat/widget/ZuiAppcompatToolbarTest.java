package zui.appcompat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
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
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        Activity activity = controller.setup().get();
        ZuiAppcompatToolbar toolbar = new ZuiAppcompatToolbar(activity);
        toolbar.setTitle("Themes");
        toolbar.getMenu().add(0, 1, 0, "Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.getMenu().add(0, 2, 1, "Refresh");
        toolbar.getMenu().add(0, 3, 2, "Settings");
        List<String> picks = new ArrayList<>();
        toolbar.setOnMenuItemClickListener(item -> picks.add(item.getTitle().toString()));
        activity.setContentView(toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> overflow = new ArrayList<>();
        toolbar.findViewsWithText(overflow, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        overflow.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FloatDialog menu = (FloatDialog) ShadowDialog.getLatestDialog();
        ListView rows = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(List.of("Refresh", "Settings"), titles);
        shadowOf(rows).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Settings"), picks);
        assertFalse(menu.isShowing());
    }
}
