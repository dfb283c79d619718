/*
 * Carries a string, four booleans and an Android Context across a Parcel, with the Context
 * travelling as a binder. ContextParcelableCreator reads the fields back by id and calls the
 * package-private constructor, which unwraps the binder into the Context. writeToParcel does the
 * reverse and wraps the Context into a binder under field id 4.
 */
package app.certificates;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class ContextParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ContextParcelable> CREATOR = new ContextParcelableCreator();

    private final String stringValue;
    private final boolean flagOne;
    private final boolean flagTwo;
    private final Context context;
    private final boolean flagThree;
    private final boolean flagFour;

    ContextParcelable(String stringValue, boolean flagOne, boolean flagTwo, IBinder binder,
                      boolean flagThree, boolean flagFour) {
        this.stringValue = stringValue;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        // If the object inside the wrapper is not a Context, this cast throws ClassCastException
        // and no instance is built.
        this.context = (Context) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(binder));
        this.flagThree = flagThree;
        this.flagFour = flagFour;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 6 here must match the cases in ContextParcelableCreator. If only one side
        // changes, the reader skips the field or stores it in the wrong slot.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.stringValue, false);
        SafeParcelWriter.writeBoolean(dest, 2, this.flagOne);
        SafeParcelWriter.writeBoolean(dest, 3, this.flagTwo);
        SafeParcelWriter.writeIBinder(dest, 4, ObjectWrapper.wrap(context).asBinder(), false);
        SafeParcelWriter.writeBoolean(dest, 5, this.flagThree);
        SafeParcelWriter.writeBoolean(dest, 6, this.flagFour);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
