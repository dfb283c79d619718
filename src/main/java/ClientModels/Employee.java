package ClientModels;

import org.json.JSONObject;

/** An employee named as a document's seller. */
public class Employee {
    private String id = "";

    /** Reads the key "id". */
    public static Employee fromJson(JSONObject json) {
        Employee item = new Employee();
        item.id = json.optString("id");
        return item;
    }

    public String getId() {
        return id;
    }
}
