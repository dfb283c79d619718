package com.mellelor.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.mellelor.pos.lib.AppPrefs;

/**
 * Stand-in for the Google/Scandit camera barcode scanner screen (a camera and a vendor SDK).
 * No camera scanner is available here: the screen closes at once and returns no code.
 */
public class ActScandit extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppPrefs.applyLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
