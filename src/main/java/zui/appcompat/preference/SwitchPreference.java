/*
 * Switch preference that uses the library's row layout and switch widget. It keeps a reference to
 * the switch view from the latest bind. Any later setChecked first tells that switch to force
 * vibration and then changes the state. A PreferenceBase helper is set up at construction and
 * applied to the row after each bind.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;
import zui.widget.Switch;

public class SwitchPreference extends androidx.preference.SwitchPreference {
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        // The helper's callback rebinds this row through notifyChanged.
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });
    /**
     * Switch from the most recent bind; null until the first bind, so setChecked calls made before
     * that skip the vibration flag.
     */
    private Switch mSwitch;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    @Override
    public void setChecked(boolean checked) {
        // Set before super.setChecked, so the flag is already on the switch when the new state is
        // applied.
        if (mSwitch != null) {
            mSwitch.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        setWidgetLayoutResource(R.layout.preference_widget_switch_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The cast requires the widget layout's switch_widget view to be a zui.widget.Switch. It
        // is captured before the androidx binding runs.
        mSwitch = (Switch) holder.findViewById(android.R.id.switch_widget);
        super.onBindViewHolder(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
