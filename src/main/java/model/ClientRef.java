package model;

/** Names the client of a request: its own phone and, when known, the client's phone. */
public class ClientRef {
    private final String phone;
    private final String clientPhone;

    public ClientRef(String phone, String clientPhone) {
        this.phone = phone;
        this.clientPhone = clientPhone;
    }

    /** The client's phone, or null when the request names none. */
    public String getClientPhone() {
        return clientPhone;
    }

    public String getPhone() {
        return phone;
    }
}
