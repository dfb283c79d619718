/*
 * Reads a StatusParcelable from a Parcel by walking field headers up to the end given by the
 * object header, then hands the collected values to the constructor. Fields that are absent keep
 * false, null or 0.
 */
package app.certificates;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean active = false;
        String label = null;
        int mode = 0;
        int status = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int field = SafeParcelReader.getFieldId(header);
            if (field == 1) {
                active = SafeParcelReader.readBoolean(parcel, header);
            } else if (field == 2) {
                label = SafeParcelReader.createString(parcel, header);
            } else if (field == 3) {
                mode = SafeParcelReader.readInt(parcel, header);
            } else if (field != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                status = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Throws if the reads did not end exactly at the header's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StatusParcelable(active, label, mode, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusParcelable[size];
    }
}
