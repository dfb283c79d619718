package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A product category of the panel: name, colour resource name and whether it is shown. */
public class Category implements Serializable {
    private String id = "";
    private String name = "";
    private String colorName = "";
    private boolean active = true;

    public Category() {
    }

    /** Reads the keys "id", "name", "color" and "active" (true when absent). */
    protected Category(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        colorName = json.optString("color");
        active = json.optBoolean("active", true);
    }

    public static Category fromJson(JSONObject json) {
        return new Category(json);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColorName() {
        return colorName;
    }

    public boolean isActive() {
        return active;
    }
}
