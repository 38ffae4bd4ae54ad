package zui.preference;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

import java.util.HashSet;
import java.util.Set;

/**
 * SavedState, a subclass of {@link android.preference.Preference.BaseSavedState}, will store the state
 * of MultiSelectListPreference, a subclass of Preference.
 * <p>
 * It is important to always call through to super methods.
 */
class MultiSelectListPreference$SavedState extends Preference.BaseSavedState {
    Set<String> values = new HashSet<String>();

    public MultiSelectListPreference$SavedState(Parcel source) {
        super(source);

        // Get the current preference's value
        int size = source.readInt();
        // readStringArray fills a caller-sized array, so the count read first must equal the array
        // length written after it. For example, a set of 3 values writes 3, then a 3-element
        // array.
        String[] valueByte = new String[size];
        source.readStringArray(valueByte);
        for(int i=0; i<size; i++)
            values.add(valueByte[i]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes before the array so the reader can size its buffer.
        super.writeToParcel(dest, flags);

        // Write the preference's value: the size first, then the array
        dest.writeInt(values.size());
        // Array order follows HashSet iteration and is not kept across the round trip.
        dest.writeStringArray(values.toArray(new String[0]));
    }

    // Standard creator object using an instance of this class
    public static final Parcelable.Creator<MultiSelectListPreference$SavedState> CREATOR =
            new Parcelable.Creator<MultiSelectListPreference$SavedState>() {

                public MultiSelectListPreference$SavedState createFromParcel(Parcel in) {
                    return new MultiSelectListPreference$SavedState(in);
                }

                public MultiSelectListPreference$SavedState[] newArray(int size) {
                    return new MultiSelectListPreference$SavedState[size];
                }
            };
}
