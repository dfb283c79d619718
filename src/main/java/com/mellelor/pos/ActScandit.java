package com.mellelor.pos;

/**
 * Stand-in for the Google/Scandit camera barcode scanner screen (a camera and a vendor SDK).
 * No camera scanner is available here: like the HMS one, the screen closes at once and returns no code.
 */
public class ActScandit extends ActHmsBC {
}
