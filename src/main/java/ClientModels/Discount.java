package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A discount as the back office sends it; also the base of the other named catalogue entries. */
public class Discount implements Serializable {
    private String id = "";
    private String name = "";
    private String title = "";

    public Discount() {
    }

    /** Reads the keys "id", "name" and "title". */
    protected Discount(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        title = json.optString("title", name);
    }

    public static Discount fromJson(JSONObject json) {
        return new Discount(json);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
