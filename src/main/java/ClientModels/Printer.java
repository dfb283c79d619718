package ClientModels;

import org.json.JSONException;
import org.json.JSONObject;

/** Receipt printer settings, stored as JSON text. */
public class Printer {
    /** Characters per line of a 58 mm roll. */
    private static final int DEFAULT_WIDTH = 32;

    private String name = "";
    private String address = "";
    private int width;

    public Printer() {
    }

    public Printer(Printer other) {
        name = other.name;
        address = other.address;
        width = other.width;
    }

    /** The settings used while none have been saved. */
    public static Printer createDefault() {
        Printer printer = new Printer();
        printer.width = DEFAULT_WIDTH;
        return printer;
    }

    /** Reads the keys "name", "address" and "width". */
    public static Printer fromJson(JSONObject json) {
        Printer printer = new Printer();
        printer.name = json.optString("name");
        printer.address = json.optString("address");
        printer.width = json.optInt("width", DEFAULT_WIDTH);
        return printer;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("name", name).put("address", address).put("width", width);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
