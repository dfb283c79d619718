package ClientModels;

import org.json.JSONObject;

import fiscal.DocumentType;

/** A fiscal document (cheque) with its type and sellers. */
public class Cheque {
    /** The header of a cheque. */
    public static class Info {
        private final DocumentType type;

        public Info(DocumentType type) {
            this.type = type;
        }

        public DocumentType getType() {
            return type;
        }
    }

    private boolean open;
    private Info info;
    private Employee seller;
    private Employee returnSeller;

    /** Reads the keys "open", "type" (a DocumentType name), "seller" and "returnSeller" (employee objects). */
    public static Cheque fromJson(JSONObject json) {
        Cheque cheque = new Cheque();
        cheque.open = json.optBoolean("open");
        cheque.info = new Info(DocumentType.valueOf(json.optString("type", DocumentType.SALE.name())));
        JSONObject employee = json.optJSONObject("seller");
        cheque.seller = employee != null ? Employee.fromJson(employee) : null;
        employee = json.optJSONObject("returnSeller");
        cheque.returnSeller = employee != null ? Employee.fromJson(employee) : null;
        return cheque;
    }

    public boolean isOpen() {
        return open;
    }

    public Info getInfo() {
        return info;
    }

    public Employee getSeller() {
        return seller;
    }

    public Employee getReturnSeller() {
        return returnSeller;
    }
}
