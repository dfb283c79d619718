package catalog;

/** Kind of a catalogue item. NONE marks the blank separator row of the product list. */
public enum ItemType {
    NONE, INVENTORY, SERVICE, SET, GROUP
}
