package ClientModels;

import org.json.JSONException;
import org.json.JSONObject;

/** One line of the journal, stored as JSON text. */
public class LogEntry {
    private long time;
    private String message = "";

    public LogEntry(long time, String message) {
        this.time = time;
        this.message = message;
    }

    /** Reads the keys "time" and "message". */
    public static LogEntry fromJson(JSONObject json) {
        return new LogEntry(json.optLong("time"), json.optString("message"));
    }

    /** The JSON text fromJson reads back. */
    public String toRecord() {
        try {
            return new JSONObject().put("time", time).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
