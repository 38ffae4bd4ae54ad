/*
 * Generic library preference: a plain androidx Preference that shows the library's shared row
 * layout. It is also refined by a PreferenceBase helper, which is set up at construction and
 * applied to the row view on every bind. Subclasses such as the arrow variant inherit this
 * binding.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class Preference extends androidx.preference.Preference {
    /**
     * The helper's callback rebinds this row via notifyChanged.
     */
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    /**
     * Private, so a subclass method with the same signature does not replace this call from the
     * constructor.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
