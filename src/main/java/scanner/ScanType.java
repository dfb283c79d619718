package scanner;

/** The barcode scanner used by the camera scanning screen; settings store its ordinal. */
public enum ScanType {
    Google,
    Hms
}
