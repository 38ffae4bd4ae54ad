/*
 * Supplies an inert preference row that only shows the placeholder layout. It is never selectable
 * and has no PreferenceBase helper.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import zui.platform.R;

public class PlaceHolderPreference extends androidx.preference.Preference {
    /**
     * Every constructor funnels here; the shorter ones pass 0 for the style attribute and style
     * resource.
     */
    public PlaceHolderPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_placeholder_zui);
        // Not selectable, so the row takes no clicks or focus.
        setSelectable(false);
    }

    public PlaceHolderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PlaceHolderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
