package ClientModels;

import org.json.JSONObject;

/** A priced entry of the staff list; a price of 0 marks a free one. Keys: those of Discount plus "price". */
public class Product extends Discount {
    private long price;

    public Product() {
    }

    protected Product(JSONObject json) {
        super(json);
        price = json.optLong("price");
    }

    public static Product fromJson(JSONObject json) {
        return new Product(json);
    }

    public long getPrice() {
        return price;
    }
}
