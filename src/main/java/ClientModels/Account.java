package ClientModels;

import org.json.JSONObject;

/** An account (discount card or bonus account); read like a discount. */
public class Account extends Discount {
    public Account() {
    }

    protected Account(JSONObject json) {
        super(json);
    }

    public static Account fromJson(JSONObject json) {
        return new Account(json);
    }
}
