package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ClientModels.Category;
import ClientModels.Discount;
import ClientModels.Item;
import app.cache.DataCache;
import com.mellelor.pos.lib.LibApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The README's start: boots the app under Robolectric (LibApp and the manifest's launcher activity) and prints the
 * texts its screen shows. The cache starts empty here, so it first loads stubs/start/catalogue.json through
 * DataCache's own save methods, standing in for the server sync this code does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (DataCache.getAccounts().isEmpty()) {
            loadCatalogue();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + app.getString(app.getApplicationInfo().labelRes) + ": " + main.getSimpleName());
        print(root);
    }

    private static void loadCatalogue() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/start/catalogue.json")),
                StandardCharsets.UTF_8));
        JSONObject store = json.getJSONObject("store");
        LibApp.getPreferences().edit().putString("pref_store_id", store.getString("id"))
                .putString("pref_store_name", store.getString("name")).commit();
        ArrayList<Object> stores = new ArrayList<>();
        stores.add(Discount.fromJson(store));
        DataCache.saveDiscounts(stores);
        ArrayList<Object> items = new ArrayList<>();
        for (String key : new String[] {"groups", "products"}) {
            JSONArray array = json.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) items.add(Item.fromJson(array.getJSONObject(i)));
        }
        DataCache.saveProducts(items, true);
        ArrayList<Object> categories = new ArrayList<>();
        JSONArray array = json.getJSONArray("categories");
        for (int i = 0; i < array.length(); i++) categories.add(Category.fromJson(array.getJSONObject(i)));
        DataCache.saveCategorySettings(categories);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() == 0 && text instanceof EditText
                    ? "[" + text.getHint() + "]" : text.getText().toString();
            if (!shown.trim().isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
