/*
 * Checks that PriceCalculator.groupModifications folds items sharing a modificationKey into one
 * base row at the first one's place, without changing its input, and that the variants read back
 * from that row drive ItemTotals.
 */
package pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ClientModels.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {

    private static Item item(String json) throws Exception {
        return Item.fromJson(new JSONObject(json));
    }

    @Test
    public void variantsCollapseIntoOneBaseRowInANewList() throws Exception {
        Item group = item("{name: 'Drinks', type: 'GROUP'}");
        Item small = item("{name: 'Shirt S', modificationKey: 'K', prices: {s1: 50}}");
        Item tea = item("{name: 'Tea'}");
        // Tea sits between the two 'K' variants, so the test checks that grouping also joins rows
        // that are not next to each other.
        Item large = item("{name: 'Shirt L', modificationKey: 'K', prices: {s1: 60}}");
        List<Item> displayed = new ArrayList<>(Arrays.asList(group, small, tea, large));

        List grouped = PriceCalculator.groupModifications(displayed);

        // The input list keeps all four rows.
        assertEquals(4, displayed.size());
        assertEquals(3, grouped.size());
        assertSame(group, grouped.get(0));
        assertSame(tea, grouped.get(2));
        Item base = (Item) grouped.get(1);
        assertTrue(base.hasModifications());
        assertEquals("K", base.getModificationKey());
        List<Item> variants = PriceCalculator.parseModifications(base.getModifications());
        assertEquals(Arrays.asList(small, large), variants);
        // With s1 prices of 50 and 60, the test expects a total of 50 and a price range.
        assertEquals(50, ItemTotals.getTotal(variants, "s1"), 0);
        assertTrue(ItemTotals.hasPriceRange(variants, "s1"));
    }
}
