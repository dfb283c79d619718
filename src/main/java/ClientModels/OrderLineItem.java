package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A store (also kept as an order line of the stores list): id, name and a value such as its code. */
public class OrderLineItem implements Serializable {
    private String id = "";
    private String name = "";
    private String value = "";

    public OrderLineItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Reads the keys "id", "name" and "value". */
    public static OrderLineItem fromJson(JSONObject json) {
        OrderLineItem item = new OrderLineItem(json.optString("id"), json.optString("name"));
        item.value = json.optString("value");
        return item;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
