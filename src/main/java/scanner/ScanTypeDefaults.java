package scanner;

/** The scanner used until the settings choose one. */
public final class ScanTypeDefaults {

    private ScanTypeDefaults() {
    }

    public static ScanType getDefault() {
        return ScanType.Google;
    }
}
