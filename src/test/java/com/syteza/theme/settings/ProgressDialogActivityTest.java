/*
 * Checks the waiting dialog round trip. ThemeSettingActivity.showWaitingDialog starts
 * ProgressDialogActivity with the message, and dismissWaitingDialog sends it a second intent that
 * finishes it. Robolectric does not run started activities by itself, so each intent is taken from
 * the theme activity's shadow: the first builds the dialog activity, and the second goes to its
 * newIntent.
 */
package com.syteza.theme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Device;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogActivityTest {
    @Test
    public void waitingDialogShowsItsMessageAndHides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        ThemeSettingActivity themes = (ThemeSettingActivity) Host.launch(app).get();
        ShadowActivity started = Shadows.shadowOf(themes);

        // The message passed here must be the text the dialog shows.
        themes.showWaitingDialog(R.string.theme_switch_applying_message);
        ActivityController<ProgressDialogActivity> dialog = Robolectric.buildActivity(
                ProgressDialogActivity.class, started.getNextStartedActivity()).setup();
        TextView message = dialog.get().findViewById(R.id.message);
        assertEquals(app.getString(R.string.theme_switch_applying_message), message.getText().toString());
        assertFalse(dialog.get().isFinishing());

        themes.dismissWaitingDialog();
        // singleTop: the running dialog gets the intent.
        dialog.newIntent(started.getNextStartedActivity());
        assertTrue(dialog.get().isFinishing());
    }
}
