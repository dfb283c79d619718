/*
 * Sorts catalogue items so that every group comes before every non-group, and items of the same
 * kind go by name without regard to case. The one shared instance is the only way to get a
 * comparator, since the constructor is private.
 */
package app.cache;

import java.util.Comparator;

import ClientModels.Item;
import catalog.ItemType;

/** Orders catalogue items with the groups first, then by name ignoring case. */
public final class ProductComparator implements Comparator<Item> {
    public static final ProductComparator INSTANCE = new ProductComparator();

    private ProductComparator() {
    }

    @Override
    public int compare(Item a, Item b) {
        boolean groupA = a.getTypeInfo().getType() == ItemType.GROUP;
        boolean groupB = b.getTypeInfo().getType() == ItemType.GROUP;
        // A group ranks first whatever the names are: a group "Tea" against a product "Apple"
        // gives -1, though "Apple" sorts before "Tea" by name.
        if (groupA != groupB) return groupA ? -1 : 1;
        return String.CASE_INSENSITIVE_ORDER.compare(name(a), name(b));
    }

    private static String name(Item item) {
        // A null name compares as the empty string, so a nameless item sorts ahead of the named
        // items of its kind.
        return item.getName() != null ? item.getName() : "";
    }
}
