package ClientModels;

import org.json.JSONObject;

/** An open shift as the preferences keep it: its number, register and store. */
public class Attribute extends Category {
    private String number = "";
    private String registerId = "";
    private String storeId = "";
    private String storeName = "";
    private String storeJson = "";

    public Attribute() {
    }

    /** Reads the keys of Category plus "number", "registerId", "storeId", "storeName" and "store" (an object). */
    protected Attribute(JSONObject json) {
        super(json);
        number = json.optString("number");
        registerId = json.optString("registerId");
        storeId = json.optString("storeId");
        storeName = json.optString("storeName");
        JSONObject store = json.optJSONObject("store");
        storeJson = store != null ? store.toString() : "";
    }

    public String getNumber() {
        return number;
    }

    public String getRegisterId() {
        return registerId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    /** The store object as JSON text, "" when the shift has none. */
    public String getStoreJson() {
        return storeJson;
    }
}
