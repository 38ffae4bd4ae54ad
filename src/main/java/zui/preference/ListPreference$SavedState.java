package zui.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * SavedState, a subclass of {@link android.preference.Preference.BaseSavedState}, will store the state
 * of ListPreference, a subclass of Preference.
 * <p>
 * It is important to always call through to super methods.
 */
class ListPreference$SavedState extends Preference.BaseSavedState {
    String value;

    /**
     * Must read in the order writeToParcel writes: the base state first, then the selected value.
     */
    public ListPreference$SavedState(Parcel source) {
        super(source);

        // Get the current preference's value
        value = source.readString();  // Restore the ListPreference's value
    }

    /**
     * The value follows the base state. A null value round-trips as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Write the preference's value
        dest.writeString(value);
    }

    // Standard creator object using an instance of this class
    public static final Parcelable.Creator<ListPreference$SavedState> CREATOR =
            new Parcelable.Creator<ListPreference$SavedState>() {

                public ListPreference$SavedState createFromParcel(Parcel in) {
                    return new ListPreference$SavedState(in);
                }

                public ListPreference$SavedState[] newArray(int size) {
                    return new ListPreference$SavedState[size];
                }
            };
}
