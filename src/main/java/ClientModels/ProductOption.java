package ClientModels;

import org.json.JSONObject;

import java.io.Serializable;

/** A modifier or group option of an item: a named amount in a unit, active or not. */
public class ProductOption implements Serializable {
    private String name;
    private double amount;
    private String unit;
    private boolean active;

    public static ProductOption fromJson(JSONObject json) {
        ProductOption option = new ProductOption();
        option.name = json.optString("name");
        option.amount = json.optDouble("amount", 0);
        option.unit = json.optString("unit");
        option.active = json.optBoolean("active", true);
        return option;
    }

    public String getName() {
        return name;
    }

    public Number getAmount() {
        return amount;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isActive() {
        return active;
    }
}
