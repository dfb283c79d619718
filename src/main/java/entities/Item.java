package entities;

/** An order category or status row, known by its numeric code. */
public class Item {
    private final int code;

    public Item(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
