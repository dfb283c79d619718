/*
 * Turns numbers into display text with a fixed dot decimal separator and reads or tidies text,
 * falling back to an empty string or a caller's default instead of throwing on null or bad input.
 * formatAmount and formatWithUnit build on formatNumber.
 */
package app.cache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;

/** Number and text formatting shared by the screens and the cache. */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    public static String formatNumber(double value, int decimals) {
        // Locale.US fixes the decimal point whatever the device language: formatNumber(2.5, 2)
        // gives "2.50".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** The number, then a space and the unit when there is one. */
    public static String formatWithUnit(double value, int decimals, String unit) {
        String text = formatNumber(value, decimals);
        // A null or empty unit leaves the bare number: (3, 1, "kg") gives "3.0 kg", (3, 1, "")
        // gives "3.0".
        return unit == null || unit.isEmpty() ? text : text + " " + unit;
    }

    public static String formatAmount(double amount, int decimals, String currencySign) {
        return formatWithUnit(amount, decimals, currencySign);
    }

    /** The symbol of a currency code; an unknown code stands for itself. */
    public static String getCurrencySign(String currencyCode) {
        if (currencyCode == null || currencyCode.isEmpty()) return "";
        try {
            // The symbol depends on the default locale, and getInstance throws
            // IllegalArgumentException for a code that is not a known currency, which is caught
            // below.
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " reads as 42; null text throws
            // NullPointerException and gets the default too.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static double round(double value, int places) {
        // valueOf goes through the double's shortest decimal text, so 2.675 rounds to 2.68 with
        // HALF_UP instead of dropping to 2.67.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static String toText(String text) {
        return text == null ? "" : text;
    }

    public static String join(Collection<?> parts, String separator) {
        if (parts == null) return "";
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            // The separator goes in only once something has been written, so leading parts that
            // print as empty get none: ["", "a"] joined by "," gives "a".
            if (out.length() > 0) out.append(separator);
            out.append(part);
        }
        return out.toString();
    }

    public static String digitsOnly(String text) {
        // Removes every non-digit character: "+1 (555)" becomes "1555".
        return text == null ? "" : text.replaceAll("\\D", "");
    }
}
