/*
 * Opens ActItem in Robolectric with items built from JSON and checks the detail screen's labels,
 * option rows and image loading. Setup starts a loopback HttpServer that serves a small PNG at
 * /tea.png, stores the current store id and saves two discounts whose names label the per-store
 * rows. The helpers read label text, turn option lists into name|cost strings with an inactive
 * mark, and wait on the main looper for image results.
 */
package app.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.cache.DataCache;

import ClientModels.Discount;
import ClientModels.Item;

import com.mellelor.pos.ActItem;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailFragmentTest {

    private HttpServer server;
    private String images;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 RGB image is encoded as PNG in memory, so the server has real image bytes to send.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below into the images base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tea.png");
            // Only /tea.png answers 200 with the PNG. Every other path gets 404 with length -1,
            // which sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort();

        // Store s1 is the current store. The two saved discounts, s1 Main and s2 Depot, supply the
        // names shown on the per-store rows in that order.
        LibApp.getPreferences().edit().putString("pref_store_id", "s1").commit();
        DataCache.saveDiscounts(new ArrayList<>(Arrays.asList(
                Discount.fromJson(new JSONObject("{id: 's1', name: 'Main'}")),
                Discount.fromJson(new JSONObject("{id: 's2', name: 'Depot'}")))));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static Activity open(String json, boolean modificationBase) throws Exception {
        Intent intent = new Intent().putExtra("arg_object", Item.fromJson(new JSONObject(json)))
                .putExtra("arg_is_modification_base", modificationBase);
        // setup() takes the activity through create, start and resume, so the item is bound before
        // any assertion.
        return Robolectric.buildActivity(ActItem.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row as "name|cost", with "!" after rows drawn in the inactive colour. */
    static List<String> rows(Activity activity, int id) {
        int inactive = ContextCompat.getColor(activity, R.color.colorInactive);
        LinearLayout list = activity.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.opt_name_label);
            TextView cost = row.findViewById(R.id.opt_cost_label);
            rows.add(name.getText() + "|" + cost.getText() + (name.getCurrentTextColor() == inactive ? "!" : ""));
        }
        return rows;
    }

    /**
     * Sleeps 20 ms between checks and idles the main looper so that callbacks posted from
     * background work run. Fails once 10 s have passed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void inventoryItemShowsStockPriceDiscountAndOptionRows() throws Exception {
        Activity screen = open("{name: 'Tea', description: 'Green', categories: ['Drinks', 'Hot'], unit: 'pcs',"
                + " price: 100, discount: 10, available: 5, reserved: 2, stock: {s1: 3, s2: 7},"
                + " attributes: {Leaf: 'whole'}, groups: {g: {name: 'Cup', amount: 1, unit: 'pcs'}},"
                + " modifiers: {a: {name: 'Sugar', amount: 5, unit: 'g'},"
                + " b: {name: 'Milk', amount: 20, unit: 'ml', active: false}}}", false);

        assertEquals("Tea", text(screen, R.id.item_name_label));
        assertEquals("Drinks, Hot", text(screen, R.id.category_label));
        // A price of 100 less the 10 % discount gives 90.00.
        assertEquals("90.00", text(screen, R.id.item_final_cost_label));
        assertEquals("10 %", text(screen, R.id.discount_text));
        // Both counts show one decimal place, while the option amounts below use three.
        assertEquals("Available: 5.0   Reserved: 2.0", text(screen, R.id.status_label));
        assertEquals("Leaf: whole", ((TextView) ((LinearLayout) screen.findViewById(R.id.extras_list_wrapper))
                .getChildAt(0)).getText().toString());
        // Milk is marked active false in the JSON, so its row carries the ! of the inactive
        // colour.
        assertEquals(Arrays.asList("Sugar|5.000 g", "Milk|20.000 ml!"), rows(screen, R.id.modifiers_list_wrapper));
        assertEquals(Arrays.asList("Cup|1.000 pcs"), rows(screen, R.id.groups_list_wrapper));
        // Each store row shows that store's stock with the item unit.
        assertEquals(Arrays.asList("Main|3.000 pcs", "Depot|7.000 pcs"), rows(screen, R.id.options_list_wrapper));
    }

    @Test
    public void serviceShowsAvailabilityAndNoStock() throws Exception {
        Activity screen = open("{name: 'Repair', type: 'SERVICE', available: 1, reserved: 4, stock: {s1: 3}}", false);

        // For a service the reserved count is left off and no stock is shown, even though stock
        // for s1 is given.
        assertEquals("Available: 1.0", text(screen, R.id.status_label));
        assertEquals(Arrays.asList("Main|—", "Depot|—"), rows(screen, R.id.options_list_wrapper));
    }

    @Test
    public void setWithVariantsShowsPlaceholderRows() throws Exception {
        Activity screen = open("{name: 'Box', type: 'SET', variants: true, stock: {s1: 3}}", false);

        // A set with variants also shows dashes in place of its s1 stock.
        assertEquals(Arrays.asList("Main|—", "Depot|—"), rows(screen, R.id.options_list_wrapper));
    }

    @Test
    public void modificationBaseListsItsComponents() throws Exception {
        // Both components share modificationKey K with the base item opened below. Only the first
        // one has attributes.
        DataCache.saveProducts(new ArrayList<>(Arrays.asList(
                Item.fromJson(new JSONObject("{id: 'c1', name: 'Shirt S', sku: '4600000000510', modificationKey: 'K', unit: 'pcs',"
                        + " attributes: {size: 'S', colour: 'red'}, stock: {s1: 4}, prices: {s1: 50}}")),
                Item.fromJson(new JSONObject("{id: 'c2', name: 'Shirt M', sku: '4600000000527', modificationKey: 'K', unit: 'pcs',"
                        + " stock: {s1: 0}, prices: {s1: 60}}")))), false);

        Activity screen = open("{name: 'Shirt', modificationKey: 'K'}", true);

        // The base shows the lowest component price at s1, 50 rather than 60, prefixed with from.
        assertEquals("from 50.00", text(screen, R.id.item_final_cost_label));
        assertEquals("Items of this product", text(screen, R.id.notice_text));
        assertEquals(View.GONE, screen.findViewById(R.id.status_label).getVisibility());
        // A component with attributes is titled by their values joined with a dot, and one without
        // attributes by its name. The cost reads stock, unit and price, and the zero-stock row is
        // drawn inactive.
        assertEquals(Arrays.asList("S · red|4.000 pcs · 50.00", "Shirt M|0.000 pcs · 60.00!"),
                rows(screen, R.id.options_list_wrapper));
    }

    @Test
    public void imageLoadsFromServerAndFailedLoadShowsPlaceholder() throws Exception {
        Activity loaded = open("{name: 'Tea', images: ['" + images + "/tea.png']}", false);
        Activity missing = open("{name: 'Tea', images: ['" + images + "/none.png']}", false);
        // Both screens load at once. The progress view turning GONE marks that each load has
        // ended, whether it succeeded or not.
        for (Activity screen : Arrays.asList(loaded, missing)) {
            View progress = screen.findViewById(R.id.cy_progress);
            await(() -> progress.getVisibility() == View.GONE);
        }

        assertNotNull(bitmap(loaded));
        // A loaded image hides the cost label. The 404 leaves no drawable and keeps the cost label
        // visible.
        assertEquals(View.GONE, loaded.findViewById(R.id.item_cost_label).getVisibility());
        assertNull(bitmap(missing));
        assertEquals(View.VISIBLE, missing.findViewById(R.id.item_cost_label).getVisibility());
    }

    private static Bitmap bitmap(Activity screen) {
        Drawable drawable = ((ImageView) screen.findViewById(R.id.item_image)).getDrawable();
        // Returns null when the image view has no drawable. Otherwise the drawable is cast to
        // BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }
}
