package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A group of categories, found by name. */
public class CategoryGroup implements Serializable {
    private String id = "";
    private String name = "";

    /** Reads the keys "id" and "name". */
    public static CategoryGroup fromJson(JSONObject json) {
        CategoryGroup item = new CategoryGroup();
        item.id = json.optString("id");
        item.name = json.optString("name");
        return item;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
