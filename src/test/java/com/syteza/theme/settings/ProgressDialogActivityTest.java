package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogActivityTest {
    @Test
    public void waitingDialogShowsItsMessageAndHides() {
        Intent show = new Intent().putExtra("progress_dialog_activity_launch_mode", 0)
                .putExtra("progress_activity_message", "Applying theme…").putExtra("progress_activity_state", 1);
        ActivityController<ProgressDialogActivity> dialog = Robolectric.buildActivity(ProgressDialogActivity.class, show).setup();
        assertEquals("Applying theme…", ((TextView) dialog.get().findViewById(R.id.message)).getText().toString());
        assertFalse(dialog.get().isFinishing());
        dialog.newIntent(new Intent().putExtra("progress_dialog_activity_launch_mode", 0).putExtra("progress_activity_state", 2));
        assertTrue(dialog.get().isFinishing());
    }
}
