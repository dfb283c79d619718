/*
 * Builds a small catalogue for the product panel tests. It writes the settings, products and
 * categories through DataCache, then starts the main screen over them with Robolectric. It also
 * drives the paused main looper: idle advances the clock, finishBackgroundWork drains the
 * AsyncTask serial queue and then idles, and waitFor polls while idling. saveCatalogue must run
 * before start, because the screen loads the panel from the cache when it is created. titles and
 * row read the rows the RecyclerView has laid out.
 */
package app.attrs;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.DataCache;

import ClientModels.Category;
import ClientModels.Item;

import com.mellelor.pos.ActMain;
import com.mellelor.pos.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A small catalogue saved through DataCache's own save methods, and the main screen running on it. */
public final class PanelFixture {

    private PanelFixture() {
    }

    /** Settings for store s1, then products, groups and categories as a sync would save them. */
    public static void saveCatalogue(boolean showEmptyQty, String imageServer) throws Exception {
        // commit() writes at once, so store s1, the empty-stock switch and the image server are in
        // place before the catalogue is saved and the screen reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_store_id", "s1").putBoolean("pref_empty_qty", showEmptyQty)
                .putString("pref_image_server", imageServer).commit();
        // Only Apple gets an image name, and only when a server is given, so a test without a
        // server never starts an image load.
        String image = imageServer == null ? "" : ",images:['apple.png']";
        ArrayList<Item> items = new ArrayList<>();
        // Drinks holds the group Tea, which holds Sencha, and Drinks also holds Juice directly.
        // Banana has no stock in s1, Shoes is marked with a code mask, and Dress carries one
        // modification.
        for (String json : new String[] {
                "{id:g1,name:Drinks,type:GROUP}",
                "{id:g2,parentId:g1,name:Tea,type:GROUP}",
                "{id:p1,parentId:g2,name:Sencha,stock:{s1:2}}",
                "{id:p2,parentId:g1,name:Juice,sku:'JU-7',stock:{s1:3}}",
                "{id:p3,name:Apple,sku:'APL-1,4006381333931',categories:[Fruit],"
                        + "price:10,stock:{s1:5}" + image + "}",
                "{id:p4,name:Banana,categories:[Fruit]}",
                "{id:p5,name:Delivery,type:SERVICE}",
                "{id:p6,name:Cheese,code:'00123',unit:kg,stock:{s1:4}}",
                "{id:p7,name:Shoes,sku:'SHOE-1,04601234567893',marked:true,codeMask:'010460123456789321.+',stock:{s1:1}}",
                "{id:p8,name:Dress,stock:{s1:1},modifications:[{id:p9,name:'Dress S',price:5,stock:{s1:1}}]}"}) {
            // The keys and most values are unquoted, which org.json's lenient parser accepts.
            items.add(Item.fromJson(new JSONObject(json)));
        }
        DataCache.saveProducts(items, true);
        ArrayList<Category> categories = new ArrayList<>();
        categories.add(Category.fromJson(new JSONObject("{id:c1,name:Fruit,color:category_default}")));
        // The second category is inactive, and the tests expect only Fruit on the categories tab.
        categories.add(Category.fromJson(new JSONObject("{id:c2,name:Hidden,active:false}")));
        DataCache.saveCategorySettings(categories);
    }

    public static ActivityController<ActMain> start() {
        // setup() runs the activity through create, start and resume, so the panel has loaded and
        // attached its lists.
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        idle();
        return controller;
    }

    /** Runs the main thread's due work and the panel's 300 ms slide. */
    public static void idle() {
        // 400 ms covers the panel's 300 ms slide with room to spare.
        idle(400);
    }

    public static void idle(long millis) {
        // Robolectric's main looper is paused, so only this moves its clock forward and runs the
        // posted and delayed work that has fallen due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the background tasks queued so far finish (they run one after another), then delivers their results. */
    public static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in the order they were queued, so the latch
        // counts down only after every AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait gives up after five seconds and its result is ignored, so a task that hangs
        // lets the test go on and then fail on its assertions.
        done.await(5, TimeUnit.SECONDS);
        // AsyncTask results are delivered on the main looper, so that looper has to be idled
        // before the list shows them.
        idle();
    }

    /** Idles the main thread until the condition holds, at most five seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms cap the real wait at about five seconds, and each round also runs
        // the main looper on by 400 ms.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more, so a condition that becomes true in the last round
        // still counts as met.
        return condition.getAsBoolean();
    }

    public static ProductPanel panel(ActMain activity) throws Exception {
        // The panel field of ActMain is private, so reflection is used to get at the instance that
        // screen made.
        Field field = ActMain.class.getDeclaredField("panel");
        field.setAccessible(true);
        return (ProductPanel) field.get(activity);
    }

    /** The titles the list's rows show, in order; a blank separator row shows as "". */
    public static List<String> titles(RecyclerView list) {
        // Idling first makes the list lay out its latest data, since only attached children are
        // read.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            // A child without a title view is the blank separator row, and it is recorded as "".
            titles.add(title == null ? "" : title.getText().toString());
        }
        return titles;
    }

    /** The row that shows the title. */
    public static View row(RecyclerView list, String title) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title_text);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        // The failure message lists the titles that were found, to show what the list held
        // instead.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }
}
