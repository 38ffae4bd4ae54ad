/*
 * Gives the androidx list preference the library's switch-style row layout, with a forward widget
 * at its end in place of the usual value display. A PreferenceBase helper is set up at
 * construction and applied to the row after every androidx bind. Choosing a value is still handled
 * by the androidx list dialog.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class ListPreference extends androidx.preference.ListPreference {
    /**
     * Lets the helper request a rebind of this row via notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_switch_appcompat_zui);
        // The widget layout is inflated into the row's widget frame, so the forward widget sits
        // beside the title.
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
