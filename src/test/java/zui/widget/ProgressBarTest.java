/*
 * Builds one ProgressBar in the horizontal style and one with only the size attribute "small". It
 * checks that the first keeps determinate progress and that the second is an indeterminate spinner
 * with an indeterminate drawable.
 */
package zui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {

    @Test
    public void showsDeterminateProgressAndAnIndeterminateSpinner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBar download = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        ProgressBar waiting = new ProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.syteza.theme.settings.R.attr.size, "small").build());
        LinearLayout root = new LinearLayout(activity);
        root.addView(download, new LinearLayout.LayoutParams(400, 40));
        root.addView(waiting);
        activity.setContentView(root);

        download.setMax(200);
        download.setProgress(50);
        // 50 plus 30 gives 80, which stays under the max of 200 and so is not clamped.
        download.incrementProgressBy(30);
        assertEquals(80, download.getProgress());
        assertFalse(download.isIndeterminate());
        assertTrue(waiting.isIndeterminate());
        assertTrue(waiting.getIndeterminateDrawable() != null);
    }
}
