package app.certificates;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusParcelable extends D3.a_2 {
    public static final Parcelable.Creator<StatusParcelable> CREATOR = new StatusParcelableCreator();

    private final boolean active;
    private final String label;
    private final int modeIndex;
    private final int statusIndex;

    StatusParcelable(boolean active, String label, int mode, int status) {
        this.active = active;
        this.label = label;
        this.modeIndex = ModeCodes.normalize(mode) - 1;
        this.statusIndex = StatusCodes.normalize(status) - 1;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final int getStatusCode() {
        return StatusCodes.normalize(this.statusIndex);
    }

    public final int getMode() {
        return ModeCodes.normalize(this.modeIndex);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = D3.c_2.a(dest);
        D3.c_2.c(dest, 1, this.active);
        D3.c_2.q(dest, 2, this.label, false);
        D3.c_2.l(dest, 3, this.modeIndex);
        D3.c_2.l(dest, 4, this.statusIndex);
        D3.c_2.b(dest, start);
    }
}
