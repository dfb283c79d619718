package ClientModels;

import org.json.JSONException;
import org.json.JSONObject;

/** A cash shift, stored as JSON text; the keys are those of Attribute. */
public class Shift extends Attribute {
    public Shift() {
    }

    protected Shift(JSONObject json) {
        super(json);
    }

    public static Shift fromJson(JSONObject json) {
        return new Shift(json);
    }

    /** The JSON text fromJson reads back. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId()).put("name", getName()).put("color", getColorName()).put("active", isActive())
                    .put("number", getNumber()).put("registerId", getRegisterId()).put("storeId", getStoreId())
                    .put("storeName", getStoreName());
            if (!getStoreJson().isEmpty()) json.put("store", new JSONObject(getStoreJson()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
