package pricing;

import ClientModels.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the variants of a modification base for ItemTotals, and folds variants into base rows. */
public final class PriceCalculator {

    private PriceCalculator() {
    }

    /** The variants ItemTotals reads: a new list without empty entries, empty for null. */
    public static List<Item> getPrices(List<Item> items) {
        List<Item> result = new ArrayList<>();
        if (items != null) {
            for (Item item : items) {
                if (item != null) result.add(item);
            }
        }
        return result;
    }

    public static List<Item> parseModifications(List<Item> modifications) {
        return getPrices(modifications);
    }

    /**
     * A new list where the items sharing a modification key stand as one base row, a copy of the
     * first of them holding them all as its modifications, at the place of that first one.
     */
    public static List groupModifications(List displayed) {
        List<Item> result = new ArrayList<>();
        Map<String, List<Item>> variants = new LinkedHashMap<>();
        Map<String, Item> bases = new LinkedHashMap<>();
        for (Object entry : displayed) {
            Item item = (Item) entry;
            String key = item == null ? null : item.getModificationKey();
            if (key == null || key.isEmpty() || item.hasModifications()) {
                result.add(item);
                continue;
            }
            if (!bases.containsKey(key)) {
                bases.put(key, new Item(item));
                variants.put(key, new ArrayList<>());
                result.add(bases.get(key));
            }
            variants.get(key).add(item);
        }
        for (Map.Entry<String, Item> base : bases.entrySet()) {
            base.getValue().setModifications(variants.get(base.getKey()));
        }
        return result;
    }
}
