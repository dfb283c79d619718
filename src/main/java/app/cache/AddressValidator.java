package app.cache;

/** Tells whether a textual address is a usable IPv4 address (IPv6 and other text are not). */
public final class AddressValidator {

    private AddressValidator() {
    }

    public static boolean isValid(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
