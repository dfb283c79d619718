package scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads scanned GS1 marking codes (DataMatrix): the product's GTIN follows the application identifier 01. */
public final class CodeParser {

    /** An optional symbology identifier (e.g. "]d2") or FNC1/GS character, then 01 and the 14-digit GTIN. */
    private static final Pattern GTIN = Pattern.compile("^(?:\\][A-Za-z]\\d)?[\\u001d\\u00e8]?01(\\d{14})");

    private CodeParser() {
    }

    /** The GTIN of a marking code, or "" when the code holds none. */
    public static String extract(String raw) {
        if (raw == null) return "";
        Matcher matcher = GTIN.matcher(raw);
        return matcher.find() ? matcher.group(1) : "";
    }
}
