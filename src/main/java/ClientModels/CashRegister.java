package ClientModels;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** A cash register: the account it books to and the users allowed on it. */
public class CashRegister extends Discount {
    private String accountId = "";
    private HashMap<String, String> users = new HashMap<>();

    public CashRegister() {
    }

    /** Reads the keys of Discount plus "accountId" and "users" (an object of user id to user name). */
    protected CashRegister(JSONObject json) {
        super(json);
        accountId = json.optString("accountId");
        JSONObject object = json.optJSONObject("users");
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            users.put(key, object.optString(key));
        }
    }

    public static CashRegister fromJson(JSONObject json) {
        return new CashRegister(json);
    }

    public String getAccountId() {
        return accountId;
    }

    /** User names keyed by user id. */
    public HashMap<String, String> getUsers() {
        return users;
    }
}
