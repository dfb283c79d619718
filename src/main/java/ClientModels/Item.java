/*
 * Holds one catalogue entry read from the server's JSON and answers the questions the screens and
 * cache ask of it: price per store, discounted price, stock per store, text and barcode matching,
 * and category membership. fromJson fills every field, reading maps through readDoubles and
 * readOptions and nested modifications by calling itself. The copy constructor gives the copy its
 * own collections so they can be changed on their own, though the nested Item and ProductOption
 * objects are still shared. Most getters hand out the live collections, so changing them changes
 * the item.
 */
package ClientModels;

import catalog.ItemType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A catalogue item: product, service, set or group, with its prices and stock per store. */
public class Item implements Serializable {

    /** Kind of the item and the list row it is drawn in. */
    public static class TypeInfo implements Serializable {
        private final ItemType type;

        public TypeInfo(ItemType type) {
            this.type = type;
        }

        public ItemType getType() {
            return type;
        }

        /** 1 for groups, Integer.MAX_VALUE for the blank separator, 0 for products. */
        public int getViewType() {
            // Groups get their own row layout (1), NONE gets Integer.MAX_VALUE so it never clashes
            // with a real layout, and every other type shares layout 0.
            if (type == ItemType.GROUP) return 1;
            if (type == ItemType.NONE) return Integer.MAX_VALUE;
            return 0;
        }
    }

    private String id;
    private String parentId = "";
    private String name;
    private String description;
    private String code;
    private String sku;
    private String modificationKey;
    private String unit;
    private String tag;
    private String codeMask;
    /**
     * NONE is kept only by the no-argument constructor, while fromJson falls back to INVENTORY
     * when "type" is missing.
     */
    private ItemType type = ItemType.NONE;
    private double price;
    private double discount;
    private double available;
    private double reserved;
    private boolean alwaysAvailable;
    private boolean marked;
    private boolean variants;
    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<String> images = new ArrayList<>();
    private HashMap<String, Double> prices = new HashMap<>();
    private HashMap<String, Double> stock = new HashMap<>();
    private LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    private LinkedHashMap<String, ProductOption> modifiers = new LinkedHashMap<>();
    private LinkedHashMap<String, ProductOption> groups = new LinkedHashMap<>();
    private ArrayList<Item> modifications = new ArrayList<>();

    public Item() {
    }

    public Item(Item other) {
        id = other.id;
        parentId = other.parentId;
        name = other.name;
        description = other.description;
        code = other.code;
        sku = other.sku;
        modificationKey = other.modificationKey;
        unit = other.unit;
        tag = other.tag;
        codeMask = other.codeMask;
        type = other.type;
        price = other.price;
        discount = other.discount;
        available = other.available;
        reserved = other.reserved;
        alwaysAvailable = other.alwaysAvailable;
        marked = other.marked;
        variants = other.variants;
        // Each collection is rebuilt so adding to or removing from the copy leaves the source
        // untouched; the Items in modifications and the ProductOptions in modifiers and groups are
        // the same objects as the source's.
        categories = new ArrayList<>(other.categories);
        images = new ArrayList<>(other.images);
        prices = new HashMap<>(other.prices);
        stock = new HashMap<>(other.stock);
        attributes = new LinkedHashMap<>(other.attributes);
        modifiers = new LinkedHashMap<>(other.modifiers);
        groups = new LinkedHashMap<>(other.groups);
        modifications = new ArrayList<>(other.modifications);
    }

    /** Reads an item as the catalogue sends it; missing fields keep their defaults. */
    public static Item fromJson(JSONObject json) {
        Item item = new Item();
        // optString gives "" for a missing key, so items built here have empty strings where a new
        // Item() has null.
        item.id = json.optString("id");
        item.parentId = json.optString("parentId");
        item.name = json.optString("name");
        item.description = json.optString("description");
        item.code = json.optString("code");
        item.sku = json.optString("sku");
        item.modificationKey = json.optString("modificationKey");
        item.unit = json.optString("unit");
        item.tag = json.optString("tag");
        item.codeMask = json.optString("codeMask");
        // valueOf needs the exact enum name, so an unknown "type" string throws
        // IllegalArgumentException and the whole item fails to read.
        item.type = ItemType.valueOf(json.optString("type", ItemType.INVENTORY.name()));
        item.price = json.optDouble("price", 0);
        item.discount = json.optDouble("discount", 0);
        item.available = json.optDouble("available", 0);
        item.reserved = json.optDouble("reserved", 0);
        item.alwaysAvailable = json.optBoolean("alwaysAvailable");
        item.marked = json.optBoolean("marked");
        item.variants = json.optBoolean("variants");
        JSONArray array = json.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) item.categories.add(array.optString(i));
        array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) item.images.add(array.optString(i));
        readDoubles(json.optJSONObject("prices"), item.prices);
        readDoubles(json.optJSONObject("stock"), item.stock);
        JSONObject object = json.optJSONObject("attributes");
        // The iterator stays null when "attributes" is absent, which ends the loop at once, so a
        // missing object leaves the map empty.
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            item.attributes.put(key, object.optString(key));
        }
        readOptions(json.optJSONObject("modifiers"), item.modifiers);
        readOptions(json.optJSONObject("groups"), item.groups);
        array = json.optJSONArray("modifications");
        // Each modification is read through this same method, so modifications can carry their own
        // modifications.
        for (int i = 0; array != null && i < array.length(); i++) item.modifications.add(fromJson(array.optJSONObject(i)));
        return item;
    }

    /**
     * Copies each key into the map as a double; a value that cannot be read as a number is stored
     * as 0, and a null object adds nothing.
     */
    private static void readDoubles(JSONObject object, Map<String, Double> into) {
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, object.optDouble(key, 0));
        }
    }

    /**
     * Builds one ProductOption per key; the LinkedHashMap keeps the keys in the order the iterator
     * gave them.
     */
    private static void readOptions(JSONObject object, Map<String, ProductOption> into) {
        for (Iterator<String> keys = object == null ? null : object.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, ProductOption.fromJson(object.optJSONObject(key)));
        }
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /** The item's codes, its article and its barcodes, separated by commas: the cache indexes each part. */
    public String getSku() {
        return sku;
    }

    public String getModificationKey() {
        return modificationKey;
    }

    public String getUnit() {
        return unit;
    }

    public String getTag() {
        return tag;
    }

    public String getCodeMask() {
        return codeMask;
    }

    public TypeInfo getTypeInfo() {
        // A new TypeInfo is built on every call, so compare the results with getType rather than
        // by reference.
        return new TypeInfo(type);
    }

    public List<String> getCategories() {
        return categories;
    }

    /** True when one of the item's categories is in the given set. */
    public boolean belongsTo(Collection<?> categoryKeys) {
        // Stops at the first match; an item with no categories belongs to nothing.
        for (String category : categories) {
            if (categoryKeys.contains(category)) return true;
        }
        return false;
    }

    /** The price in a store, else the item's own price. */
    public double getPrice(String storeId) {
        // Store prices win over the base price: with prices {"s1": 12.5} and price 10, store "s1"
        // gives 12.5 and any other store gives 10. The discount is not applied here.
        Double value = prices.get(storeId);
        return value != null ? value : price;
    }

    /** The price with the discount (in percent) taken off. */
    public double getFinalPrice() {
        // Works on the base price only, not a store price: price 200 with discount 15 gives 200 -
        // 200 * 15 / 100 = 170.
        return price - price * discount / 100;
    }

    public double getDiscount() {
        return discount;
    }

    public double getStock(String storeId) {
        // A store with no entry in the map counts as having 0 in stock.
        Double value = stock.get(storeId);
        return value != null ? value : 0;
    }

    public double getAvailable() {
        return available;
    }

    public double getReserved() {
        return reserved;
    }

    public boolean isAlwaysAvailable() {
        return alwaysAvailable;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean hasVariants() {
        return variants;
    }

    /** A set made of variants keeps no stock of its own. */
    public boolean isStockless() {
        return type == ItemType.SET && variants;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, ProductOption> getModifiers() {
        return modifiers;
    }

    public Map<String, ProductOption> getGroups() {
        return groups;
    }

    public List<Item> getModifications() {
        return modifications;
    }

    public void setModifications(List<Item> items) {
        // Keeps a copy, so later changes to the caller's list do not reach the item.
        modifications = new ArrayList<>(items);
    }

    public boolean hasModifications() {
        return !modifications.isEmpty();
    }

    public String getImage(int index) {
        // An index past the last image gives null instead of throwing.
        return index < images.size() ? images.get(index) : null;
    }

    public String getImageUrl(int index) {
        return getImage(index);
    }

    /** Name, code or SKU contains the text, ignoring case. */
    public boolean matchesQuery(String query) {
        // The query is lowercased once and each field is searched as a substring, so "mil" finds
        // "Milk" and, because sku is searched whole, "3,4" matches sku "123,456". Null fields
        // never match.
        String q = query.toLowerCase(Locale.ROOT);
        return contains(name, q) || contains(code, q) || contains(sku, q);
    }

    /** The query is one of the item's codes. */
    public boolean matchesBarcode(String query) {
        // Unlike matchesQuery, this needs an exact whole code: sku "123,456" matches "456" but not
        // "45" or " 456", since the parts are not trimmed.
        return sku != null && !sku.isEmpty() && Arrays.asList(sku.split(",")).contains(query);
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }
}
