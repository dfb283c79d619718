package com.mellelor.pos.lib;

/** The state of the shift saved in the settings. */
public final class ShiftState {

    private ShiftState() {
    }

    /** -1 when no shift is saved, 1 when the saved shift has a stop time, else 0 (open). */
    public static int getState() {
        if (AppPrefs.getShiftId().isEmpty()) {
            return -1;
        }
        return AppPrefs.getShiftStoppedTime() != null ? 1 : 0;
    }
}
