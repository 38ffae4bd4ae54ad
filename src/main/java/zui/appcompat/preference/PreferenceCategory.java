/*
 * Category header whose layout and selectability come from the PreferenceCategoryX styleable,
 * which the two-argument constructor resolves through the preferenceCategoryXStyle theme
 * attribute. All constructors chain to the four-argument one. It reads the attributes once, sets
 * the layout and then sets up a PreferenceBase helper. On every bind the helper is run over the
 * header row after the androidx binding.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {
    /**
     * Value of the cardStyle attribute; false when it is not set.
     */
    private boolean mIsCardStyle;
    /**
     * Layout from android:layout, or preference_category_x when it is absent.
     */
    private int mLayoutId;
    private Context mContext;
    private PreferenceBase mBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceCategoryXStyle);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // The defStyleAttr and defStyleRes passed to the superclass are used here as well, so a
        // style in the theme also supplies these attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCategoryX, defStyleAttr, defStyleRes);
        mIsCardStyle = a.getBoolean(R.styleable.PreferenceCategoryX_cardStyle, false);
        mLayoutId = a.getResourceId(R.styleable.PreferenceCategoryX_android_layout, R.layout.preference_category_x);

        // Categories default to not selectable unless android:selectable says otherwise.
        setSelectable(a.getBoolean(R.styleable.PreferenceCategoryX_android_selectable, false));
        // Recycled once all values have been read; the TypedArray must not be read after this.
        a.recycle();

        super.setLayoutResource(mLayoutId);
        // Set up last, after the layout is chosen.
        mBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mBase.onCreateView(holder.itemView);
        mBase.adjustPaddings(holder.itemView);
    }
}
