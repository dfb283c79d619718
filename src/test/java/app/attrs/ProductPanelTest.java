/*
 * Runs the main screen under Robolectric over the fixture's catalogue and checks what the product
 * panel shows and what it tells its listener. A Recorder takes over as listener, so each scan or
 * tap becomes a line of text in order, such as "selected Apple -2", and the tests compare those
 * lists. The screen is tall so that every row of the catalogue is laid out. Some searches finish
 * on a background task, so those tests drain it before they read the list.
 */
package app.attrs;

import static app.attrs.PanelFixture.idle;
import static app.attrs.PanelFixture.row;
import static app.attrs.PanelFixture.titles;
import static app.attrs.PanelFixture.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ClientModels.Item;

import com.google.android.material.tabs.TabLayout;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.AppPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/** The panel's jobs on the running main screen, over a catalogue saved in the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp")
public class ProductPanelTest {

    /** Records the panel's calls to its listener. */
    static class Recorder implements ProductPanel.PanelListener {
        /**
         * The calls in the order the panel made them. Each names the product and then the type,
         * quantity or code it was given.
         */
        final List<String> calls = new ArrayList<>();

        public void onQuantityChosen(Item product, int type, double quantity) {
            calls.add("quantity " + product.getName() + " " + type + " " + quantity);
        }

        public void onSearchEmpty(String query) {
            calls.add("empty " + query);
        }

        public void onProductMatched(Item product, int type, String sku) {
            calls.add("matched " + product.getName() + " " + type + " " + sku);
        }

        public void onProductSelected(Item product, int type) {
            calls.add("selected " + product.getName() + " " + type);
        }

        public void onProductPicked(Item item) {
            calls.add("picked " + item.getName());
        }

        public void onGroupOpened(Item group) {
            calls.add("opened " + group.getName());
        }
    }

    private ActMain activity;
    private ProductPanel panel;
    private final Recorder recorder = new Recorder();

    /**
     * The recorder is set after the screen has set itself as listener, so the panel's calls reach
     * the recorder and no item screen opens.
     */
    private void start(boolean showEmptyQty, String imageServer) throws Exception {
        PanelFixture.saveCatalogue(showEmptyQty, imageServer);
        activity = PanelFixture.start().get();
        panel = PanelFixture.panel(activity);
        panel.setListener(recorder);
    }

    private RecyclerView products() {
        return activity.findViewById(R.id.products_list);
    }

    /**
     * Drains the background queue before reading, because a search that resolves on a background
     * task shows its rows only after its result is delivered.
     */
    private List<String> searched(String query) throws Exception {
        panel.search(query);
        PanelFixture.finishBackgroundWork();
        return titles(products());
    }

    /**
     * These tests use tab 0 for products, tab 1 for categories and tab 2 for groups.
     */
    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void productsTabShowsStockedProductsPerTheEmptyStockSetting() throws Exception {
        start(false, null);
        // The list is sorted by name. It leaves out the groups, and it leaves out Banana, which
        // has no stock in s1 while the empty-stock setting is off.
        assertEquals(asList("Apple", "Cheese", "Delivery", "Dress", "Juice", "Sencha", "Shoes"), titles(products()));

        PanelFixture.saveCatalogue(true, null);
        activity = PanelFixture.start().get();
        // With the setting on, a fresh screen lists the unstocked Banana as well.
        assertTrue(titles(products()).contains("Banana"));
    }

    @Test
    public void tileAndListAppearanceEachDrawTheirOwnRows() throws Exception {
        start(false, null);
        assertTrue(products().getLayoutManager() instanceof GridLayoutManager);
        // The default tile appearance lays its rows out on a grid, with each row stacked
        // vertically.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row(products(), "Apple")).getOrientation());

        AppPrefs.setAppearanceType("list");
        activity = PanelFixture.start().get();
        assertFalse(products().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row(products(), "Apple")).getOrientation());
    }

    @Test
    public void categoryOpensItsProductsAndCancelReturnsToTheGrid() throws Exception {
        start(false, null);
        selectTab(1);
        RecyclerView categories = activity.findViewById(R.id.categories_list);
        // Hidden is inactive, so Fruit is the only category on the tab.
        assertEquals(asList("Fruit"), titles(categories));

        row(categories, "Fruit").performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.category_header));
        assertEquals("Fruit", ((TextView) activity.findViewById(R.id.category_title)).getText().toString());
        // Banana is also in Fruit, but the stock filter still drops it inside a category.
        assertEquals(asList("Apple"), titles(products()));

        activity.findViewById(R.id.products_list_cancel_button).performClick();
        idle();
        assertEquals(View.GONE, visibility(R.id.category_header));
        assertEquals(View.VISIBLE, visibility(R.id.categories_list));
        assertEquals(View.GONE, visibility(R.id.products_list));
    }

    @Test
    public void groupOpensItsChildrenWithAPathAndACrumbGoesBackUp() throws Exception {
        start(false, null);
        selectTab(2);
        // The root groups come first, then a blank separator row, then the items that sit in no
        // group. Banana is again filtered out.
        assertEquals(asList("Drinks", "", "Apple", "Cheese", "Delivery", "Dress", "Shoes"), titles(products()));

        row(products(), "Drinks").performClick();
        idle();
        row(products(), "Tea").performClick();
        idle();
        RecyclerView path = activity.findViewById(R.id.path_list);
        assertEquals(View.VISIBLE, visibility(R.id.path_container));
        // The path lists each group opened, from the root down to the current one.
        assertEquals(asList("Drinks", "Tea"), titles(path));
        assertEquals(asList("Sencha"), titles(products()));

        row(path, "Drinks").performClick();
        idle();
        assertEquals(asList("Drinks"), titles(path));
        // Tapping Drinks in the path goes back to that level, which shows the subgroup Tea, the
        // separator and then Juice.
        assertEquals(asList("Tea", "", "Juice"), titles(products()));
    }

    @Test
    public void nameSearchListsMatchesAndNoMatchSignalsEmpty() throws Exception {
        start(false, null);
        // The name search ignores case, so "chee" finds Cheese.
        assertEquals(asList("Cheese"), searched("chee"));
        // Listing the results of a name search calls no listener method.
        assertTrue(recorder.calls.isEmpty());

        assertEquals(asList(), searched("zzz"));
        assertEquals(asList("empty zzz"), recorder.calls);
        assertEquals(activity.getString(R.string.product_panel_no_results), ShadowToast.getTextOfLatestToast());
        // A search with no match also shows the no-results toast and plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void weightBarcodeChoosesThePluItemWithItsWeight() throws Exception {
        start(false, null);
        searched("2100123012503");
        // The test expects this weight barcode to choose Cheese with scan type -4 and a quantity
        // of 1.25.
        assertEquals(asList("quantity Cheese -4 1.25"), recorder.calls);
    }

    @Test
    public void markedCodeMatchingTheMaskMatchesTheItem() throws Exception {
        start(false, null);
        searched("010460123456789321ABC123");
        // The scan fits Shoes' mask as a whole, so Shoes is matched with type -3 and the raw scan
        // is passed on.
        assertEquals(asList("matched Shoes -3 010460123456789321ABC123"), recorder.calls);
    }

    @Test
    public void exactBarcodeSelectsTheItem() throws Exception {
        start(false, null);
        searched("4006381333931");
        // A scan equal to one of Apple's comma-separated codes selects Apple with scan type -2.
        assertEquals(asList("selected Apple -2"), recorder.calls);
    }

    @Test
    public void rowTapAndLongTapReachTheListener() throws Exception {
        start(false, null);
        row(products(), "Cheese").performClick();
        row(products(), "Cheese").performLongClick();
        row(products(), "Dress").performClick();
        // The tap passes Cheese's position, 1, since it is second after Apple. A long tap picks
        // the item, and a tap on Dress, which has modifications, opens it instead of selecting it.
        assertEquals(asList("selected Cheese 1", "picked Cheese", "opened Dress"), recorder.calls);
    }

    @Test
    public void toggleHidesAndShowsThePanel() throws Exception {
        start(false, null);
        ToggleButton toggle = activity.findViewById(R.id.toggle_button);
        toggle.performClick();
        idle();
        assertEquals(View.GONE, visibility(R.id.product_panel));
        // The panel reports itself hidden along with its view, and a second click brings both
        // back.
        assertFalse(panel.isVisible());

        toggle.performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.product_panel));
        assertTrue(toggle.isChecked());
    }

    @Test
    public void productImageLoadsFromTheImageServer() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which the image server URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            // The server URL ends with "/", so ImageLoader joins it to "apple.png" without another
            // slash, which gives the path "/apple.png".
            start(false, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            ImageView picture = row(products(), "Apple").findViewById(R.id.item_image);
            ImageView icon = row(products(), "Apple").findViewById(R.id.type_image);
            // Volley loads on its own threads, so the test polls until the bitmap reaches the row.
            assertTrue(waitFor(() -> picture.getDrawable() instanceof BitmapDrawable));
            // Only the item picture gets the loaded bitmap, and the type icon next to it does not.
            assertFalse(icon.getDrawable() instanceof BitmapDrawable);
            // Exactly one request is made, for Apple's image only.
            assertEquals(asList("/apple.png"), requested);
        } finally {
            server.stop(0);
        }
    }

    // The search stages' rules

    @Test
    public void weightBarcodeNeedsAValidCheckDigitAndAWeight() throws Exception {
        start(false, null);
        // This differs from the accepted weight barcode only in its last digit, and it is rejected
        // as empty.
        searched("2100123012504");
        // The test name marks this one as carrying no weight, and it is rejected too.
        searched("2100123000005");
        assertEquals(asList("empty 2100123012504", "empty 2100123000005"), recorder.calls);
    }

    @Test
    public void markedCodeOutsideTheMaskMatchesNothing() throws Exception {
        start(false, null);
        // The whole scan has to fit the mask, and this one does not, so no product is matched.
        searched("0104601234567893ABC1234");
        assertEquals(asList("empty 0104601234567893ABC1234"), recorder.calls);
    }

    @Test
    public void codeTokenMatchIsListedAtOnceButNotSelected() throws Exception {
        start(false, null);
        // No background work is drained here, so the match on Juice's code token "JU" is listed at
        // once, and it is not reported to the listener.
        panel.search("JU");
        assertEquals(asList("Juice"), titles(products()));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void aBackgroundSearchOvertakenByANewerQueryShowsNothing() throws Exception {
        start(false, null);
        panel.search("zz");
        // The empty query comes after "zz", so the older background result must be dropped without
        // signalling an empty search.
        panel.search("");
        PanelFixture.finishBackgroundWork();
        assertTrue(recorder.calls.isEmpty());
        assertTrue(titles(products()).contains("Apple"));
    }

    @Test
    public void theListAfterAHandledScanKeepsTheStockFilter() throws Exception {
        start(false, null);
        searched("4006381333931");
        // After a handled scan the list returns to the stocked catalogue, with Banana still
        // filtered out.
        idle(1100);
        assertEquals(asList("Apple", "Cheese", "Delivery", "Dress", "Juice", "Sencha", "Shoes"), titles(products()));
    }

    @Test
    public void searchResultsKeepTheStockFilter() throws Exception {
        start(false, null);
        // Banana exists but has no stock, so the search finds nothing and reports it as empty.
        assertEquals(asList(), searched("banana"));
        assertEquals(asList("empty banana"), recorder.calls);
    }
}
