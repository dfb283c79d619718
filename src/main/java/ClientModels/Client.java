package ClientModels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A customer of the store, with the phone numbers it is found by. */
public class Client implements Serializable {
    private String id = "";
    private String key = "";
    private String name = "";
    private String phone = "";
    private ArrayList<String> phones = new ArrayList<>();
    private boolean sent;
    private boolean local;
    private boolean isDefault;

    public Client() {
    }

    /**
     * Reads the keys "id", "key" (the phone when absent), "name",
     * "phone", "phones" (an array of strings), "sent", "local" and "default".
     */
    public static Client fromJson(JSONObject json) {
        Client client = new Client();
        client.id = json.optString("id");
        client.name = json.optString("name");
        client.phone = json.optString("phone");
        client.key = json.optString("key", client.phone);
        JSONArray array = json.optJSONArray("phones");
        for (int i = 0; array != null && i < array.length(); i++) client.phones.add(array.optString(i));
        client.sent = json.optBoolean("sent");
        client.local = json.optBoolean("local");
        client.isDefault = json.optBoolean("default");
        return client;
    }

    public String getId() {
        return id;
    }

    /** A client has one identity: its uuid is its id. */
    public String getUuid() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
