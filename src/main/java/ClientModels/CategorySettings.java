package ClientModels;

import org.json.JSONException;
import org.json.JSONObject;

/** The settings of a register as the cache keeps them (cache_registers), stored as JSON text. */
public class CategorySettings extends CashRegister {
    public CategorySettings() {
    }

    protected CategorySettings(JSONObject json) {
        super(json);
    }

    public static CategorySettings fromJson(JSONObject json) {
        return new CategorySettings(json);
    }

    /** The JSON text fromJson reads back. */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId()).put("name", getName()).put("title", getTitle())
                    .put("accountId", getAccountId()).put("users", new JSONObject(getUsers()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
