package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A staff entry (kept in the taxes list), found by id. */
public class Staff implements Serializable {
    private String id = "";

    /** Reads the key "id". */
    public static Staff fromJson(JSONObject json) {
        Staff item = new Staff();
        item.id = json.optString("id");
        return item;
    }

    public String getId() {
        return id;
    }
}
