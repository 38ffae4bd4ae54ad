/*
 * Gives the androidx edit-text preference the library's shared row layout and a PreferenceBase
 * helper. The helper is set up in the constructor and is applied to the row view after each
 * androidx bind. Opening the text dialog is left to the androidx base class.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class EditTextPreference extends androidx.preference.EditTextPreference {
    /**
     * The helper triggers a rebind of this row through notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first so that the helper works on a row whose title and summary
        // are already filled.
        super.onBindViewHolder(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
