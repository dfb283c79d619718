package app.cache;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.mellelor.pos.lib.AppPrefs;

/**
 * The "not found" cue of the till: a short error tone on the device's notification stream, played
 * when the setting to sound a product that was not found is on.
 */
public final class ErrorFeedback {

    private static final int TONE_MS = 200;

    private ErrorFeedback() {
    }

    public static void signal(Context context) {
        if (!AppPrefs.isPlayProductNotFound(true)) return;

        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_NACK, TONE_MS);
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, TONE_MS * 2);
    }
}
