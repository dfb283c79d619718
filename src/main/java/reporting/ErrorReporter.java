package reporting;

import app.monitoring.DashlyEventLogger;

import com.mellelor.pos.lib.AppPrefs;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports a named error event with its details; the event goes to Sentry as a Dashly log line.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void send(String event, HashMap<String, String> info, JSONObject attrs) {
        new DashlyEventLogger().logEvent(event, AppPrefs.getUserId(), info, attrs);
    }
}
