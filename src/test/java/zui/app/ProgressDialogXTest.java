/*
 * Robolectric tests of ProgressDialogX, checking that its message and progress settings reach the
 * TextView and ProgressBar it shows. The default style gives an indeterminate bar, while
 * STYLE_HORIZONTAL gives a determinate one that follows setProgress. The second test checks the
 * call order: progress set before show, and progress set while dismissed, must both appear once
 * the dialog is shown.
 */
package zui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogXTest {

    @Test
    public void showsItsMessageBesideASpinningProgressBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogX dialog = new ProgressDialogX(activity);
        // A resource id is passed here and a plain string later; both must land in the same
        // message view.
        dialog.setMessage(android.R.string.dialog_alert_title);
        dialog.setMax(50);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = dialog.findViewById(R.id.message);
        ProgressBar progress = dialog.findViewById(R.id.progress);
        assertEquals(activity.getString(android.R.string.dialog_alert_title), message.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.isIndeterminate());
        // The indeterminate bar still keeps the max, so getMax must report 50.
        assertEquals(50, progress.getMax());

        dialog.setMessage("Almost done");
        // Setting the message after show must update the view already on screen.
        assertEquals("Almost done", message.getText().toString());

        ProgressDialogX counting = new ProgressDialogX(activity);
        counting.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        counting.setMax(10);
        counting.show();
        // No looper idle follows, so the bar must take the progress at once.
        counting.setProgress(4);
        ProgressBar bar = counting.findViewById(R.id.progress);
        assertFalse(bar.isIndeterminate());
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void progressSetBeforeShowOrWhileStoppedReachesTheBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogX dialog = new ProgressDialogX(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(10);
        dialog.setProgress(3);
        dialog.show();
        // The bar is fetched once and reused after dismiss and show, so the same ProgressBar must
        // receive the later value of 7.
        ProgressBar bar = dialog.findViewById(R.id.progress);
        assertEquals(3, bar.getProgress());

        dialog.dismiss();
        // Progress set while the dialog is dismissed must still reach the bar when it is shown
        // again.
        dialog.setProgress(7);
        dialog.show();
        assertEquals(7, bar.getProgress());
    }
}
