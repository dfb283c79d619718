package ClientModels;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A sales document kept until the server has it; stored as JSON text. */
public class Document implements Serializable {
    private String id = "";
    private String number = "";
    private boolean sent;

    /** Reads the keys "id", "number" and "sent". */
    public static Document fromJson(JSONObject json) {
        Document document = new Document();
        document.id = json.optString("id");
        document.number = json.optString("number");
        document.sent = json.optBoolean("sent");
        return document;
    }

    /** The JSON text fromJson reads back. */
    public String toJson() throws JSONException {
        return new JSONObject().put("id", id).put("number", number).put("sent", sent).toString();
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSent() {
        return sent;
    }
}
