/*
 * Preference row with a title width limit chosen by screen orientation and a forward arrow in its
 * widget area. The inherited constructor first sets up the parent's layout and helper. This
 * class's init then swaps in the label layout and the arrow widget and sets up a second helper.
 * Binding goes through the inherited onBindViewHolder, so on bind only the parent's helper is
 * applied to the row.
 */
package zui.appcompat.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceWithArrow extends Preference {
    /**
     * Static, so every instance shares these two widths; each call to init overwrites them for all
     * instances.
     */
    private static int TITLE_MAX_LENGTH;
    private static int TITLE_WITH_ICON_MAX_LENGTH;

    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public PreferenceWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The superclass constructor has already set its own layout; this call replaces it.
        init(context, attrs, 0, 0);
    }

    /**
     * Public and separate from the parent's private init, so it runs only through this constructor
     * or a direct call.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (isHorizontal(context)) {
            TITLE_MAX_LENGTH = context.getResources()
                    .getDimensionPixelSize(R.dimen.preference_title_maxWidth_horizontal);
            TITLE_WITH_ICON_MAX_LENGTH = context.getResources()
                    .getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon_horizontal);
        } else {
            TITLE_MAX_LENGTH = context.getResources()
                    .getDimensionPixelSize(R.dimen.preference_title_maxWidth);
            TITLE_WITH_ICON_MAX_LENGTH = context.getResources()
                    .getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon);
        }

        // Overrides the shared row layout that the parent's init set.
        setLayoutResource(R.layout.zui_preference_label_appcompat);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * True only in landscape when the context is not an Activity in multi-window mode. For
     * example, a landscape Activity in split screen returns false and so uses the portrait widths.
     */
    private boolean isHorizontal(Context context) {
        return context.getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_LANDSCAPE
                && !(context instanceof Activity && ((Activity) context).isInMultiWindowMode());
    }
}
