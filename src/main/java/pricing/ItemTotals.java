package pricing;

import ClientModels.Item;

import java.util.List;

/** Stock and price of a modification base, worked out from its variants in one store. */
public final class ItemTotals {

    private ItemTotals() {
    }

    /** How many variants are in stock in the store. */
    public static int getCount(List<Item> items, String storeId) {
        int count = 0;
        for (Item item : items) {
            if (item.getStock(storeId) > 0) count++;
        }
        return count;
    }

    /** The lowest variant price in the store, the one a "from" price names; 0 without variants. */
    public static double getTotal(List<Item> items, String storeId) {
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            double price = items.get(i).getPrice(storeId);
            if (i == 0 || price < total) total = price;
        }
        return total;
    }

    /** True when the variants' prices in the store differ. */
    public static boolean hasPriceRange(List<Item> items, String storeId) {
        for (Item item : items) {
            if (item.getPrice(storeId) != items.get(0).getPrice(storeId)) return true;
        }
        return false;
    }
}
