/*
 * Drives ActMain with a catalogue saved by PanelFixture. Checks its tabs, search, barcode scans,
 * the intents that open ActItem, and the tab, category and group state kept across recreation.
 * Tests act through clicks, typed text and tab selection, then call idle so posted work settles
 * before lists are read through titles and row.
 */
package com.mellelor.pos;

import static app.attrs.PanelFixture.idle;
import static app.attrs.PanelFixture.row;
import static app.attrs.PanelFixture.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.PanelFixture;

import ClientModels.Item;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen: the panel on it, its search field, the item screen it opens and its state across recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class ActMainTest {

    private Intent opened(ActMain activity) {
        // getNextStartedActivity consumes the intent, so each call sees the next activity started
        // after the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActItem.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mainScreenShowsTheSearchFieldTabsAndProducts() throws Exception {
        PanelFixture.saveCatalogue(false, null);
        ActMain activity = PanelFixture.start().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Categories", tabs.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_edit).getVisibility());
        RecyclerView products = activity.findViewById(R.id.products_list);
        assertTrue(titles(products).contains("Apple"));
        // Apple's row shows its stock for the chosen store with three decimals.
        assertEquals("Stock in the chosen store", "5.000",
                ((TextView) row(products, "Apple").findViewById(R.id.stock_text)).getText().toString());
    }

    @Test
    public void typedTextSearchesAndTappedRowsOpenTheItem() throws Exception {
        PanelFixture.saveCatalogue(false, null);
        ActMain activity = PanelFixture.start().get();
        RecyclerView products = activity.findViewById(R.id.products_list);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("JU");
        idle();
        // Typing JU finds Juice alone, so matching ignores case.
        assertEquals(asList("Juice"), titles(products));

        row(products, "Juice").performClick();
        Intent intent = opened(activity);
        // A tap opens the item as an ordinary item, with the modification-base flag false.
        assertEquals("Juice", ((Item) intent.getSerializableExtra("arg_object")).getName());
        assertFalse(intent.getBooleanExtra("arg_is_modification_base", true));

        ((EditText) activity.findViewById(R.id.search_edit)).setText("");
        idle();
        // With the search cleared, a long press on Dress opens it as a modification base instead.
        row(products, "Dress").performLongClick();
        assertTrue(opened(activity).getBooleanExtra("arg_is_modification_base", false));
    }

    @Test
    public void scansOneAfterAnotherOpenTheirItemsAndAnUnknownBarcodeFindsNothing() throws Exception {
        PanelFixture.saveCatalogue(false, null);
        ActivityController<ActMain> controller = PanelFixture.start();
        ActMain activity = controller.get();
        EditText field = activity.findViewById(R.id.search_edit);
        for (String[] scan : new String[][] {{"4006381333931", "Apple"}, {"010460123456789321ABC123", "Shoes"},
                {"2100123012503", "Cheese"}}) {
            // Each scan is appended to the field as if typed. The matching item must open and the
            // field must clear before the next scan.
            field.append(scan[0]);
            idle();
            assertEquals(scan[1], ((Item) opened(activity).getSerializableExtra("arg_object")).getName());
            assertEquals("", field.getText().toString());
            // Pausing and resuming between scans checks that scanning keeps working after the
            // screen comes back to the front.
            controller.pause().resume();
        }

        // An unknown barcode starts nothing and, once background work finishes, shows the
        // no-results toast.
        field.append("4600000000000");
        PanelFixture.finishBackgroundWork();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.product_panel_no_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheTabCategoryAndGroupPath() throws Exception {
        PanelFixture.saveCatalogue(false, null);
        ActivityController<ActMain> controller = PanelFixture.start();
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        // On tab 2, tapping Drinks and then Tea opens the nested group. Its path and products must
        // survive recreation.
        row(controller.get().findViewById(R.id.products_list), "Drinks").performClick();
        row(controller.get().findViewById(R.id.products_list), "Tea").performClick();

        controller.recreate();
        idle();
        // recreate builds a new activity instance, so views are fetched again from
        // controller.get().
        ActMain activity = controller.get();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(asList("Drinks", "Tea"), titles(activity.findViewById(R.id.path_list)));
        assertEquals(asList("Sencha"), titles(activity.findViewById(R.id.products_list)));

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // On the Categories tab, choosing Fruit must leave its title and its single product after
        // another recreation.
        idle();
        row(activity.findViewById(R.id.categories_list), "Fruit").performClick();
        controller.recreate();
        idle();
        activity = controller.get();
        assertEquals("Fruit", ((TextView) activity.findViewById(R.id.category_title)).getText().toString());
        assertEquals(asList("Apple"), titles(activity.findViewById(R.id.products_list)));
    }
}
