package app.certificates;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ContextParcelable extends D3.a_2 {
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
        this.context = (Context) I3.b_2.t0(I3.a_2.a_3.s0(binder));
        this.flagThree = flagThree;
        this.flagFour = flagFour;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = D3.c_2.a(dest);
        D3.c_2.q(dest, 1, this.stringValue, false);
        D3.c_2.c(dest, 2, this.flagOne);
        D3.c_2.c(dest, 3, this.flagTwo);
        D3.c_2.k(dest, 4, (IBinder) I3.b_2.u0(context), false);
        D3.c_2.c(dest, 5, this.flagThree);
        D3.c_2.c(dest, 6, this.flagFour);
        D3.c_2.b(dest, start);
    }
}
