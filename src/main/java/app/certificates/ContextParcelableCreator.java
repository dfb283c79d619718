/*
 * Rebuilds a ContextParcelable from a Parcel that its writeToParcel wrote. The object header gives
 * the end position, and the loop then reads one field header at a time and dispatches on its id
 * until it reaches that end. Each value goes into a local, and a field that never appears keeps
 * false or null. The locals are passed to the constructor, which turns the binder back into a
 * Context.
 */
package app.certificates;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ContextParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Later reads must stop at this end position. Fields are not required to arrive in id
        // order, because each header names its own id.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringValue = null;
        boolean flagOne = false;
        boolean flagTwo = false;
        IBinder binder = null;
        boolean flagThree = false;
        boolean flagFour = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    stringValue = SafeParcelReader.createString(parcel, header);
                    continue;
                case 2:
                    flagOne = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                case 3:
                    flagTwo = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                case 4:
                    binder = SafeParcelReader.readIBinder(parcel, header);
                    continue;
                case 5:
                    flagThree = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                case 6:
                    flagFour = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                default:
                    // An unknown id is skipped by the size recorded in its header, so a parcel
                    // written with extra fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
            }
        }
        // Throws if the reads did not finish exactly at the end recorded in the header, which
        // points to a corrupt or mismatched parcel.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ContextParcelable(stringValue, flagOne, flagTwo, binder, flagThree, flagFour);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ContextParcelable[size];
    }
}
