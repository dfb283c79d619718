/*
 * Parcelable record of an active flag, a label and two integer codes, read back by
 * StatusParcelableCreator. The constructor passes mode and status through ModeCodes.normalize and
 * StatusCodes.normalize and stores each result minus one. The getters return normalize applied to
 * the stored value, and writeToParcel writes the stored values under ids 1 to 4.
 */
package app.certificates;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StatusParcelable extends AbstractSafeParcelable {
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
        // Ids 1 to 4 must stay in step with the branches in StatusParcelableCreator, which maps id
        // 3 to mode and id 4 to status.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeBoolean(dest, 1, this.active);
        SafeParcelWriter.writeString(dest, 2, this.label, false);
        SafeParcelWriter.writeInt(dest, 3, this.modeIndex);
        SafeParcelWriter.writeInt(dest, 4, this.statusIndex);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
