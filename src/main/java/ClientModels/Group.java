package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A supplier group, found by id. */
public class Group implements Serializable {
    private String id = "";

    /** Reads the key "id". */
    public static Group fromJson(JSONObject json) {
        Group item = new Group();
        item.id = json.optString("id");
        return item;
    }

    public String getId() {
        return id;
    }
}
