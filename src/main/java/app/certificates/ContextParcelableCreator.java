package app.certificates;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ContextParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = D3.b_2.y(parcel);
        String stringValue = null;
        boolean flagOne = false;
        boolean flagTwo = false;
        IBinder binder = null;
        boolean flagThree = false;
        boolean flagFour = false;
        while (parcel.dataPosition() < end) {
            int header = D3.b_2.r(parcel);
            switch (D3.b_2.l(header)) {
                case 1:
                    stringValue = D3.b_2.f(parcel, header);
                    continue;
                case 2:
                    flagOne = D3.b_2.m(parcel, header);
                    continue;
                case 3:
                    flagTwo = D3.b_2.m(parcel, header);
                    continue;
                case 4:
                    binder = D3.b_2.s(parcel, header);
                    continue;
                case 5:
                    flagThree = D3.b_2.m(parcel, header);
                    continue;
                case 6:
                    flagFour = D3.b_2.m(parcel, header);
                    continue;
                default:
                    D3.b_2.x(parcel, header);
                    continue;
            }
        }
        D3.b_2.k(parcel, end);
        return new ContextParcelable(stringValue, flagOne, flagTwo, binder, flagThree, flagFour);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ContextParcelable[size];
    }
}
