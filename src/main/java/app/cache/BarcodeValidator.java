package app.cache;

import com.mellelor.pos.lib.AppPrefs;

/** Checks scanned EAN-13 codes: thirteen digits ending in the right check digit. */
public final class BarcodeValidator {

    private BarcodeValidator() {
    }

    public static boolean isValid(String code) {
        return code != null && code.matches("\\d{13}")
                && AppPrefs.eanCheckDigit(code.substring(0, 12)) == code.charAt(12) - '0';
    }
}
