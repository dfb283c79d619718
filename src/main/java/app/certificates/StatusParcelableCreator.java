package app.certificates;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D3.b_2.y(parcel);
        boolean active = false;
        String label = null;
        int mode = 0;
        int status = 0;
        while (parcel.dataPosition() < end) {
            int header = D3.b_2.r(parcel);
            int field = D3.b_2.l(header);
            if (field == 1) {
                active = D3.b_2.m(parcel, header);
            } else if (field == 2) {
                label = D3.b_2.f(parcel, header);
            } else if (field == 3) {
                mode = D3.b_2.t(parcel, header);
            } else if (field != 4) {
                D3.b_2.x(parcel, header);
            } else {
                status = D3.b_2.t(parcel, header);
            }
        }
        D3.b_2.k(parcel, end);
        return new StatusParcelable(active, label, mode, status);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusParcelable[size];
    }
}
