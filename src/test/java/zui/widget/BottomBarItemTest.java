/*
 * Checks that BottomBarItem shows its icon, label, focus and label colours according to the
 * attributes it is built with, and that changing its state at runtime updates the label colour.
 * Two items share one horizontal LinearLayout inside a Robolectric activity. Their child views are
 * then looked up by the ids bottombar_item_text and bottombar_item_image and read back. The second
 * half calls setSelected and setEnabled in turn and reads the colour after each call, so the order
 * of those calls matters.
 */
package zui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class BottomBarItemTest {

    @Test
    public void itemsShowIconTextSelectionAndTheDisabledColourFromTheirAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The home item gets an icon, a label and state_focused true, while settings gets only a
        // label, so the two show an item with and without an icon.
        BottomBarItem home = new BottomBarItem(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@android:drawable/ic_menu_compass")
                .addAttribute(android.R.attr.text, "Home")
                .addAttribute(android.R.attr.state_focused, "true").build());
        BottomBarItem settings = new BottomBarItem(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Settings").build());
        LinearLayout bar = new LinearLayout(activity);
        // Width 0 with weight 1 on both items makes them split the bar's width equally, each at
        // 160 px high.
        bar.addView(home, new LinearLayout.LayoutParams(0, 160, 1));
        bar.addView(settings, new LinearLayout.LayoutParams(0, 160, 1));
        activity.setContentView(bar);

        TextView homeText = home.findViewById(R.id.bottombar_item_text);
        TextView settingsText = settings.findViewById(R.id.bottombar_item_text);
        assertEquals("Home", homeText.getText().toString());
        assertEquals(View.VISIBLE, ((ImageView) home.findViewById(R.id.bottombar_item_image)).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.bottombar_item_image).getVisibility());
        assertTrue(home.isFocused());
        assertFalse(settings.isFocused());
        int selectedColour = homeText.getCurrentTextColor();
        int normalColour = settingsText.getCurrentTextColor();
        // Only the difference between the focused and plain colours is checked, not their values.
        assertTrue(selectedColour != normalColour);
        // Without an icon the text takes the large size
        assertTrue(settingsText.getTextSize() > homeText.getTextSize());

        settings.setSelected(true);
        assertTrue(settings.isSelected());
        // Settings stays selected throughout, so when re-enabling gives back normalColour, that
        // shows selection alone leaves the label colour unchanged.
        settings.setEnabled(false);
        assertEquals(activity.getColor(R.color.bottom_tabbar_item_text_disabled), settingsText.getCurrentTextColor());
        settings.setEnabled(true);
        assertEquals(normalColour, settingsText.getCurrentTextColor());
    }
}
