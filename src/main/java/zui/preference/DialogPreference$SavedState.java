package zui.preference;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * SavedState, a subclass of {@link android.preference.Preference.BaseSavedState}, will store the state
 * of DialogPreference, a subclass of Preference.
 * <p>
 * It is important to always call through to super methods.
 */
class DialogPreference$SavedState extends Preference.BaseSavedState {
    /**
     * Kept in this order; the Parcel constructor reads these fields back in the same order.
     */
    boolean isDialogShowing;
    Bundle dialogBundle;


    /**
     * Reads in exactly the order writeToParcel writes: base state, then the flag as an int, then
     * the bundle. Reordering either side shifts every later read.
     */
    public DialogPreference$SavedState(Parcel source) {
        super(source);

        // Get the current preference's value
        isDialogShowing = source.readInt() == 1;  // Change the integer back to a boolean
        dialogBundle = source.readBundle();  // Restore the dialog's state
    }

    /**
     * Any field added here must be read back at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Write the preference's value
        dest.writeInt(isDialogShowing ? 1 : 0);  // Change the boolean to an integer

        dest.writeBundle(dialogBundle);  // Save the dialog's state
    }

    // Standard creator object using an instance of this class
    public static final Parcelable.Creator<DialogPreference$SavedState> CREATOR =
            new Parcelable.Creator<DialogPreference$SavedState>() {

                public DialogPreference$SavedState createFromParcel(Parcel in) {
                    return new DialogPreference$SavedState(in);
                }

                public DialogPreference$SavedState[] newArray(int size) {
                    return new DialogPreference$SavedState[size];
                }
            };
}
