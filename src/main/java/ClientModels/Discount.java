package ClientModels;

import org.json.JSONObject;

/** A discount as the back office sends it; also the base of the other named catalogue entries. */
public class Discount extends Category {
    private String title = "";

    public Discount() {
    }

    /** Reads the keys of Category plus "title" (the name when absent). */
    protected Discount(JSONObject json) {
        super(json);
        title = json.optString("title", getName());
    }

    public static Discount fromJson(JSONObject json) {
        return new Discount(json);
    }

    public String getTitle() {
        return title;
    }
}
