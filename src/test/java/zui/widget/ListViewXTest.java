/*
 * Drives ListViewX through raw touch events on a list of three SlideView rows. It covers edit mode
 * with its popup edit bar, swiping a row open to reveal its slide-out holder, and plain row taps.
 * The @Before method builds the list and runs the main looper. The helpers turn a row index into a
 * y coordinate at the row's centre and send DOWN/UP pairs through list.dispatchTouchEvent, so
 * every gesture goes through the list's own touch handling. slideOutClicks collects slide-out
 * taps, which lets the tests tell them apart from ordinary item clicks.
 */
package zui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class ListViewXTest {

    private ListViewX list;
    /**
     * Each row's slide-out listener adds that row's label here, in the order the taps arrive.
     */
    private final List<String> slideOutClicks = new ArrayList<>();

    @Before
    public void showListOfSlideViewRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One params object is shared by every row the adapter builds, so all rows use the
        // slide_view_merge layout with text shown.
        SlideView.SlideViewParams params = new SlideView.SlideViewParams(activity);
        params.setLayoutResource(R.layout.slide_view_merge);
        params.setShowText(true);
        list = new ListViewX(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, List.of("One", "Two", "Three")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getView ignores convertView and builds a new SlideView on each call, with a
                // listener bound to that call's position.
                SlideView row = new SlideView(activity, null, params);
                TextView text = new TextView(activity);
                text.setText(getItem(position));
                text.setPadding(40, 40, 40, 40);
                row.setContentView(text);
                row.setOnSlideOutItemClickListener(v -> slideOutClicks.add(getItem(position)));
                return row;
            }
        });
        activity.setContentView(list);
        idle();
    }

    /**
     * Runs the main-looper tasks due within the next second of fake time, so posted layout passes
     * and delayed callbacks finish before anything is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Child index equals adapter position only because all three rows fit with no scrolling; for
     * example, a row with top 100 and height 60 gives y 130.
     */
    private float rowY(int position) {
        View row = list.getChildAt(position);
        return row.getTop() + row.getHeight() / 2f;
    }

    /**
     * DOWN and UP land at the same point with no MOVE between them, so the list sees a tap rather
     * than a swipe.
     */
    private void tapRow(int position) {
        touch(MotionEvent.ACTION_DOWN, 100, rowY(position));
        touch(MotionEvent.ACTION_UP, 100, rowY(position));
        idle();
    }

    private CheckBox checkBox(int position) {
        return list.getChildAt(position).findViewById(R.id.slideview_check);
    }

    @Test
    public void editBarCountsCheckedRowsSelectsAllAndCancelClosesEditMode() {
        list.startEditScreen();
        idle();
        // startEditScreen shows the bar as a PopupWindow, and the shadow application's latest
        // popup is taken to be that bar.
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView title = bar.getContentView().findViewById(R.id.listviewx_edit_title);
        TextView selectAll = bar.getContentView().findViewById(R.id.listviewx_select_all);
        assertTrue(bar.isShowing());
        assertTrue(checkBox(0).isShown());

        tapRow(0);
        tapRow(2);
        // With rows 0 and 2 checked the title counts 2, and the button still reads "Select all"
        // because only two of the three rows are checked.
        assertEquals("2 selected", title.getText().toString());
        assertEquals("Select all", selectAll.getText().toString());
        assertTrue(checkBox(2).isChecked());
        assertFalse(checkBox(1).isChecked());

        // Select all acts as a toggle: the first click checks all three rows ("3 selected"), and
        // the second clears them so the title falls back to "Select items".
        selectAll.performClick();
        idle();
        assertEquals("3 selected", title.getText().toString());
        assertTrue(checkBox(1).isChecked());
        selectAll.performClick();
        idle();
        assertEquals("Select items", title.getText().toString());
        assertEquals("Select all", selectAll.getText().toString());
        tapRow(1);
        assertEquals("1 selected", title.getText().toString());

        // Cancel must dismiss the bar, bring the checked count to 0 and hide the rows' checkboxes
        // again.
        bar.getContentView().findViewById(R.id.listviewx_cancel).performClick();
        idle();
        assertFalse(bar.isShowing());
        assertEquals(0, list.getCheckedItemCount());
        assertFalse(checkBox(1).isShown());
    }

    @Test
    public void editBarLabelsItsSelectAllButtonFromTheStart() {
        // The bar is built and shown directly, without startEditScreen, to check that its button
        // label is set as soon as it appears.
        new ListViewXEditBar(list, R.layout.listview_x_edit_bar).show();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView selectAll = bar.getContentView().findViewById(R.id.listviewx_select_all);
        assertEquals("Select all", selectAll.getText().toString());
    }

    @Test
    public void swipedRowShowsItsSlideOutHolderAndATapOnItIsReported() {
        List<Integer> rowClicks = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> rowClicks.add(position));
        tapRow(0);
        assertEquals(List.of(0), rowClicks);
        // The finger starts 10 px inside the list's right edge; twelve MOVE steps of 40 px carry
        // it 480 px to the left before UP.
        float right = list.getWidth() - 10;
        touch(MotionEvent.ACTION_DOWN, right, rowY(1));
        for (int dx = 40; dx <= 480; dx += 40) {
            touch(MotionEvent.ACTION_MOVE, right - dx, rowY(1));
        }
        touch(MotionEvent.ACTION_UP, right - 480, rowY(1));
        idle();
        SlideView row = (SlideView) list.getChildAt(1);
        assertTrue(row.isSliding());
        assertFalse(((SlideView) list.getChildAt(0)).isSliding());

        TextView holderTitle = row.findViewById(R.id.slideview_title);
        assertTrue(holderTitle.isShown());
        // A tap at the starting right-edge point on the opened row must reach its slide-out
        // holder: "Two" is reported, and rowClicks stays at [0], so no item click fires.
        touch(MotionEvent.ACTION_DOWN, right, rowY(1));
        touch(MotionEvent.ACTION_UP, right, rowY(1));
        idle();
        assertEquals(List.of("Two"), slideOutClicks);
        assertEquals(List.of(0), rowClicks);
    }

    @Test
    public void slideViewReportsNoSlideForATapAndCanBeCleared() {
        SlideView row = (SlideView) list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // onRequireTouchEvent is fed DOWN and then UP at the same point, and for UP it must return
        // false, meaning no slide took place.
        row.onRequireTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        assertFalse(row.onRequireTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20, 0)));

        // Passing null as the content view must remove the "One" text view, so a search for that
        // text finds nothing.
        row.setContentView(null);
        ArrayList<View> shown = new ArrayList<>();
        row.findViewsWithText(shown, "One", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.isEmpty());
    }
}
