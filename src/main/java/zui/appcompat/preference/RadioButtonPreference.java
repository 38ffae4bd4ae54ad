/*
 * Two-state preference shown as a radio button row. Its layout must contain a view with the id
 * android.R.id.checkbox that implements Checkable. On each bind it sets that view from the checked
 * state and refreshes the summary. A PreferenceBase helper is set up at construction and adjusts
 * the row afterwards.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.TwoStatePreference;

import zui.platform.R;
import zui.util.PreferenceBase;

public class RadioButtonPreference extends TwoStatePreference {
    /**
     * The helper can rebind this row through notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_radiobutton_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The androidx two-state base binds only the row, so the radio view is set by hand below;
        // a missing or non-Checkable view there throws at bind.
        super.onBindViewHolder(holder);
        ((Checkable) holder.findViewById(android.R.id.checkbox)).setChecked(isChecked());
        // Shows the summary that matches the current checked state.
        syncSummaryView(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
