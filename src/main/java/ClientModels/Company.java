package ClientModels;

import android.text.TextUtils;

import app.cache.DataCache;

import org.json.JSONException;
import org.json.JSONObject;

/** The company the app works for, stored as JSON text. */
public class Company {
    public static final Companion Companion = new Companion();

    private String id = "";
    private String name = "";

    /** Kotlin-style companion holding the factory. */
    public static final class Companion {
        private Companion() {
        }

        /** Reads the keys "id" and "name". */
        public Company fromJson(JSONObject json) {
            Company company = new Company();
            company.id = json.optString("id");
            company.name = json.optString("name");
            return company;
        }
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    /** True once the company settings are cached, i.e. the cached company has an id. */
    public static boolean isConfigured() {
        return !TextUtils.isEmpty(DataCache.getSettings().getId());
    }
}
