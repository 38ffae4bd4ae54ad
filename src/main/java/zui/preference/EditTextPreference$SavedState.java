package zui.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * SavedState, a subclass of {@link android.preference.Preference.BaseSavedState}, will store the state
 * of EditTextPreference, a subclass of Preference.
 * <p>
 * It is important to always call through to super methods.
 */
class EditTextPreference$SavedState extends Preference.BaseSavedState {
    String text;

    /**
     * Must consume the Parcel in the order writeToParcel fills it: the base state first, then the
     * text.
     */
    public EditTextPreference$SavedState(Parcel source) {
        super(source);

        // Get the current preference's value
        text = source.readString();  // Restore the EditTextPreference's value
    }

    /**
     * The text goes after the base state. A null text is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Write the preference's value
        dest.writeString(text);
    }

    // Standard creator object using an instance of this class
    public static final Parcelable.Creator<EditTextPreference$SavedState> CREATOR =
            new Parcelable.Creator<EditTextPreference$SavedState>() {

                public EditTextPreference$SavedState createFromParcel(Parcel in) {
                    return new EditTextPreference$SavedState(in);
                }

                public EditTextPreference$SavedState[] newArray(int size) {
                    return new EditTextPreference$SavedState[size];
                }
            };
}
