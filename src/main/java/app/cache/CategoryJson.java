package app.cache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import entities.Item;

/** Reads the order categories the server sends as a JSON array of objects with a "code". */
public final class CategoryJson {
    private CategoryJson() {
    }

    /** An empty list for null; entries that are not objects are skipped. */
    public static List<Item> parseList(JSONArray array) {
        List<Item> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) list.add(new Item(json.optInt("code")));
        }
        return list;
    }
}
