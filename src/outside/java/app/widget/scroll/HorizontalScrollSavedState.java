/*
 * Saved view state that adds one int scroll position after the parent's data in a Parcel;
 * writeToParcel and the Parcel constructor must write and read it in the same order.
 */
package app.widget.scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class HorizontalScrollSavedState extends View.BaseSavedState {
    public int scrollPosition;

    public static final Parcelable.Creator<HorizontalScrollSavedState> CREATOR = new K0.b_2(1);

    public HorizontalScrollSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public HorizontalScrollSavedState(Parcel parcel) {
        super(parcel);
        this.scrollPosition = parcel.readInt();
    }

    @Override
    public final String toString() {
        // The identity hash in hex tells instances apart in logs.
        return "HorizontalScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override // android.view.View.BaseSavedState, android.view.AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.scrollPosition);
    }
}
