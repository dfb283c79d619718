package entities;

/** An order category or status row: its numeric code and name. */
public class Item {
    private final int code;
    private final String name;

    public Item(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
