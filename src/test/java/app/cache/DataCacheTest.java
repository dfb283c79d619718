/*
 * Robolectric tests for the static DataCache facade, one family of cached data per test. Most
 * tests write through a save or add method, then call reopen or drainAndReopen so that the later
 * reads come from the files in the store's cache directory rather than from memory. setUp writes
 * client and user preferences and reopens before each test. The helpers build model objects from
 * lenient JSON and pull out ids by reflection, so the tests can compare contents and order.
 * Asynchronous saves are only checked after drainAndReopen has stopped the instance's executor.
 * The last tests cover clearCache and refreshCache for the cache file names they list.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ClientModels.Account;
import ClientModels.CashRegister;
import ClientModels.CategoryGroup;
import ClientModels.CategorySettings;
import ClientModels.Client;
import ClientModels.Company;
import ClientModels.Discount;
import ClientModels.Document;
import ClientModels.Group;
import ClientModels.Item;
import ClientModels.LogEntry;
import ClientModels.OrderLineItem;
import ClientModels.Printer;
import ClientModels.Product;
import ClientModels.Shift;
import ClientModels.Staff;

import android.os.Build;
import android.os.Looper;

import com.mellelor.pos.lib.LibApp;

import model.ClientRef;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The cache families of DataCache: each is saved, then read back by a fresh instance from its files. */
@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    /**
     * Store name passed to DataCache.init. instanceAndDirectoriesFollowTheStore shows that the
     * cache directories are subdirectories with this name.
     */
    static final String STORE = "store1";

    @Before
    public void setUp() {
        // commit writes synchronously, so both preference values are stored before reopen creates
        // the instance for this test.
        LibApp.getPreferences().edit().putString("pref_client", "client1").putString("pref_user", "user1").commit();
        // Starting each test from a reopened instance keeps in-memory data from earlier calls out
        // of the results.
        reopen();
    }

    /** Drops all in-memory state: a new instance for another store, then one for ours, on the same files. */
    static void reopen() {
        Context context = RuntimeEnvironment.getApplication();
        // Initialising a different store first makes the next init a switch of store rather than a
        // repeat call with STORE.
        DataCache.init(context, "other");
        DataCache.init(context, STORE);
    }

    /** Waits for the instance's background writes, then reopens. */
    static void drainAndReopen() throws Exception {
        // executor is a private field, so it is read reflectively from the current instance.
        Field field = DataCache.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(DataCache.getInstance());
        // shutdown lets already queued writes finish but refuses new ones. That is why reopen must
        // follow before anything else uses the cache.
        executor.shutdown();
        // Fails the test if background writes are still running after ten seconds, rather than
        // letting later reads see half-written files.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        reopen();
    }

    /**
     * Fixtures use unquoted keys and values such as {id:g1}, which the org.json tokenizer accepts.
     * Values like '100' are quoted so they stay strings instead of being parsed as numbers.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Turns the checked parse exception into an AssertionError so fixtures can be built
            // inline in expressions.
            throw new AssertionError(e);
        }
    }

    /**
     * Arrays.asList is fixed-size, so it is copied into a mutable ArrayList, the type the save
     * methods take.
     */
    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The getId() of each element, in order. */
    static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        try {
            // Uses the public getId of whatever model type is in the list. A missing method or a
            // non-String id ends in an AssertionError via the catch below.
            for (Object o : items) ids.add((String) o.getClass().getMethod("getId").invoke(o));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    static Item item(String text) {
        return Item.fromJson(json(text));
    }

    /**
     * One group g1 and three products. p1 and p2 sit under g1 and p3 has no parent. p1 and p3
     * share modificationKey M1. Each sku holds two comma-separated values. Only p1 has stock,
     * keyed by store1, which matches STORE. p2 is in two categories and p3 in none.
     */
    static ArrayList<Item> catalogue() {
        return list(
                item("{id:g1, name:Drinks, type:GROUP}"),
                item("{id:p1, parentId:g1, name:Cola, code:'100', sku:'CO-1,4600001', modificationKey:M1, type:INVENTORY,"
                        + " categories:[c1], price:50, stock:{store1:3}}"),
                item("{id:p2, parentId:g1, name:Water, code:'200', sku:'WA_2,4600002', type:SERVICE,"
                        + " categories:[c1, c2]}"),
                item("{id:p3, name:Bag, code:'300', modificationKey:M1, type:SET}"));
    }

    @Test
    public void instanceAndDirectoriesFollowTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DataCache.isInitialized());
        // Both directories are expected to be the STORE-named child of the directory that the
        // matching static getter returns for the context.
        assertEquals(new File(DataCache.getCacheDataDir(context), STORE), DataCache.getCacheDir());
        assertEquals(new File(DataCache.getExternalDataDir(context), STORE), DataCache.getExternalCacheDir());
        assertTrue(DataCache.getCacheDir().isDirectory() && DataCache.getExternalCacheDir().isDirectory());
        // Re-initialising with another store moves getCacheDir to that store's directory. setUp
        // reopens on STORE before the next test.
        DataCache.init(context, "store2");
        assertEquals(new File(DataCache.getCacheDataDir(context), "store2"), DataCache.getCacheDir());
    }

    @Test
    public void productsAreSavedIndexedAndReloaded() {
        DataCache.saveProducts(catalogue(), true);
        reopen();
        // After reloading, getAccounts lists the three products without the group, in the order
        // p3, p1, p2. getEntriesByKey, by contrast, holds all four items, group included.
        assertEquals(Arrays.asList("p3", "p1", "p2"), ids(DataCache.getAccounts()));
        assertEquals(4, DataCache.getEntriesByKey().size());
        // Category index: c1 maps to p1 and p2, c2 to p2 only. p3 has no categories and is
        // expected under the key category_uncategorised.
        assertEquals(Arrays.asList("p1", "p2"), ids(DataCache.getGroupsByName("c1")));
        assertEquals(Arrays.asList("p2"), ids(DataCache.getGroupsByName("c2")));
        assertEquals(Arrays.asList("p3"), ids(DataCache.getGroupsByName("category_uncategorised")));
        // getVendorsByName is keyed by parentId, so g1 finds its two children.
        assertEquals(Arrays.asList("p1", "p2"), ids(DataCache.getVendorsByName("g1")));
        // Lookups by sku parts. CO comes from CO-1, the second comma value 4600001 also finds p1,
        // and 2 from WA_2 finds p2. An unknown value gives null here, not an empty list.
        assertEquals(Arrays.asList("p1"), ids(DataCache.getCategoriesByName("CO")));
        assertEquals(Arrays.asList("p1"), ids(DataCache.getCategoriesByName("4600001")));
        assertEquals(Arrays.asList("p2"), ids(DataCache.getCategoriesByName("2")));
        assertNull(DataCache.getCategoriesByName("XX"));
        // getSubcategoriesByName is keyed by the item code, so code 200 finds p2.
        assertEquals(Arrays.asList("p2"), ids(DataCache.getSubcategoriesByName("200")));
        // p3 and p1 share M1 and come back in that order. An empty key gives an empty list rather
        // than null.
        assertEquals(Arrays.asList("p3", "p1"), ids(DataCache.getProductsByKey("M1")));
        assertTrue(DataCache.getProductsByKey("").isEmpty());
        // The same M1 lookup must give the same result after a reopen while the build reports API
        // level 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        reopen();
        assertEquals(Arrays.asList("p3", "p1"), ids(DataCache.getProductsByKey("M1")));
    }

    @Test
    public void hiddenCategoriesAreKeptAndHideTheirItemsWhenAsked() {
        DataCache.saveHiddenCategories(new HashSet<>(Collections.singleton("c2")));
        reopen();
        // The hidden set survives a reopen as saved.
        assertEquals(Collections.singleton("c2"), DataCache.getHiddenCategories());
        LibApp.getPreferences().edit().putBoolean("show_items_from_hidden_categories", false).commit();
        // With show_items_from_hidden_categories false, saveProducts(..., false) drops p2 because
        // it is in the hidden category c2. p1 without a hidden category stays.
        DataCache.saveProducts(catalogue(), false);
        assertEquals(Arrays.asList("p1", "p3"), ids(DataCache.getAccounts()));
        // Wrapping in a TreeMap sorts by key, so the check does not depend on the map's own order.
        // The group g1 is kept while the hidden p2 is gone.
        assertEquals(Arrays.asList("g1", "p1", "p3"), ids(new ArrayList<>(new java.util.TreeMap<>(DataCache.getEntriesByKey()).values())));
    }

    @Test
    public void backgroundProductSavesReachTheFile() throws Exception {
        // syncProducts is only checked after the executor drain, so the file must hold the three
        // products once queued writes finish.
        DataCache.syncProducts(catalogue(), false);
        drainAndReopen();
        assertEquals(3, DataCache.getAccounts().size());
        // Clearing first means the later result of p1 alone comes from the background save and not
        // from the earlier file. catalogue().get(1) is p1 because index 0 is the group.
        DataCache.clearCache("cache_products");
        DataCache.saveProductsInBackground(list(catalogue().get(1)), false);
        drainAndReopen();
        assertEquals(Arrays.asList("p1"), ids(DataCache.getAccounts()));
    }

    @Test
    public void unreadableFileIsDeletedAndGivesAnEmptyResult() throws Exception {
        // Each file gets bytes that cannot be read back as cache data. The getters below are in
        // the same order as these names.
        String[] names = {"cache_products", "cache_staff", "cache_discounts", "cache_shifts", "cache_registers",
                "cache_clients"};
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(DataCache.getCacheDir(), name))) {
                out.write("not a serialized object".getBytes());
            }
        }
        // For each family, a read of an unreadable file is expected to give an empty collection
        // and to delete the file, as the loop at the end checks.
        assertTrue(DataCache.loadAll().isEmpty());
        assertTrue(DataCache.loadStaff().isEmpty());
        assertTrue(DataCache.getDiscounts().isEmpty());
        assertTrue(DataCache.getModifiers().isEmpty());
        assertTrue(DataCache.getOptions().isEmpty());
        assertTrue(DataCache.getClients().isEmpty());
        for (String name : names) assertFalse(name, DataCache.hasCacheFile(name));
    }

    @Test
    public void syncTimestampSavedIsTheOneRead() {
        // Before any timestamp is saved, formatLastUpdated returns Never and hasLastUpdateTime is
        // false.
        assertEquals("Never", DataCache.formatLastUpdated());
        assertFalse(DataCache.hasLastUpdateTime());
        long now = System.currentTimeMillis();
        DataCache.saveSyncTimestamp(now);
        assertEquals(now, DataCache.getSyncTimestamp());
        assertTrue(DataCache.hasLastUpdateTime());
        // A timestamp saved just now is not stale.
        assertFalse(DataCache.isSyncStale());
        assertFalse("Never".equals(DataCache.formatLastUpdated()));
        // 13 hours is 46,800,000 ms back. At that age isSyncStale must report true, so the stale
        // limit lies above zero and at most 13 hours.
        DataCache.saveSyncTimestamp(now - 13 * 3600_000L);
        assertTrue(DataCache.isSyncStale());
        DataCache.clearSyncTimestamp();
        // After clearing, the timestamp reads as Long.MIN_VALUE rather than zero.
        assertEquals(Long.MIN_VALUE, DataCache.getSyncTimestamp());
    }

    @Test
    public void settingsMapEntriesAreSavedAndRemoved() throws Exception {
        DataCache.savePermissionEntry("a", new JSONObject().put("x", 1));
        DataCache.savePermissionEntry("b", new JSONObject().put("y", 2));
        // Removing a removes only that key: a then reads as null and b keeps its value 2.
        DataCache.removeEntry("a");
        assertNull(DataCache.getSettingsJson("a"));
        assertEquals(2, DataCache.getSettingsJson("b").getInt("y"));
        // The permission entries belong to cache_profiles. Clearing that name returns true and
        // empties getSettingsMap.
        assertTrue(DataCache.clearCache("cache_profiles"));
        assertTrue(DataCache.getSettingsMap().isEmpty());
    }

    @Test
    public void pricedProductsAreSplitByPrice() {
        // saveStaff takes Product objects here. One has price 0 and one has price 150.
        DataCache.saveStaff(list(Product.fromJson(json("{id:a, title:Free, price:0}")),
                Product.fromJson(json("{id:b, title:Paid, price:150}"))));
        reopen();
        assertEquals(Arrays.asList("a", "b"), ids(DataCache.getProductList()));
        // getFreeProducts keeps only the entry with price 0, while getProductList keeps both in
        // saved order.
        assertEquals(Arrays.asList("a"), ids(DataCache.getFreeProducts()));
        assertEquals("Paid", DataCache.getProductTitle("b"));
        // An unknown id gives an empty title rather than null.
        assertEquals("", DataCache.getProductTitle("c"));
        assertEquals(2, DataCache.getProductMap().size());
    }

    @Test
    public void categoriesAndCategorySettingsRoundTrip() {
        // Two lists with different save methods. After the reload, getCategories and getStaffList
        // both return k1, and getStoreList returns s1 from the settings list.
        DataCache.saveCategories(list(ClientModels.Category.fromJson(json("{id:k1, name:Food}"))));
        DataCache.saveCategorySettings(list(ClientModels.Category.fromJson(json("{id:s1, name:c1}"))));
        reopen();
        assertEquals(Arrays.asList("k1"), ids(DataCache.getCategories()));
        assertEquals(Arrays.asList("k1"), ids(DataCache.getStaffList()));
        assertEquals(Arrays.asList("s1"), ids(DataCache.getStoreList()));
    }

    @Test
    public void registersGiveOptionsNamesUsersAndAccounts() {
        DataCache.saveRegisters(list(CategorySettings.fromJson(json(
                "{id:r1, name:Till, title:'Front till', accountId:acc1, users:{u1:Ann}}"))));
        reopen();
        assertEquals(Arrays.asList("r1"), ids(DataCache.getOptions()));
        // getCategoryName returns the register's title and getDiscountName its name. An unknown id
        // gives an empty string.
        assertEquals("Front till", DataCache.getCategoryName("r1"));
        assertEquals("Till", DataCache.getDiscountName("r1"));
        assertEquals("", DataCache.getCategoryName("r2"));
        // The element read back is a CashRegister whose users map still holds u1.
        CashRegister register = (CashRegister) DataCache.getRegisters().get(0);
        assertTrue(register.getUsers().containsKey("u1"));
        // The register's accountId is available by register id, with an empty string for an
        // unknown register.
        assertEquals("acc1", DataCache.getAccountIdByRegister("r1"));
        assertEquals("", DataCache.getAccountIdByRegister("r2"));
    }

    @Test
    public void categoryGroupsAreWrittenInTheBackgroundAndFoundByName() throws Exception {
        // Saved asynchronously, so drainAndReopen is needed before the reads.
        DataCache.saveCategoryGroupsAsync(list(CategoryGroup.fromJson(json("{id:t1, name:Hall}"))));
        drainAndReopen();
        assertEquals(Arrays.asList("t1"), ids(DataCache.getCategoryGroups()));
        // getTableByName finds the group by exact name and returns null when none matches.
        assertEquals("t1", DataCache.getTableByName("Hall").getId());
        assertNull(DataCache.getTableByName("Bar"));
    }

    @Test
    public void orderCategoriesAreSplitByCodeWithoutTouchingTheCatalogue() throws Exception {
        DataCache.saveProducts(catalogue(), false);
        // Codes are parsed as numbers. All three entries stay in getOrderCategories, but only one
        // appears in getOrderCategoryNames. The first getOrderGroups entry is expected to carry
        // code 2001.
        DataCache.saveOrderCategories(new JSONArray("[{code:1001, name:a}, {code:2001, name:b}, {code:3000, name:c}]"));
        reopen();
        // The loop reads twice, so the second pass checks that results from the already loaded
        // state match the first load.
        for (int i = 0; i < 2; i++) {
            assertEquals(3, DataCache.getOrderCategories().size());
            assertEquals(1, DataCache.getOrderCategoryNames().size());
            assertEquals(2001, ((entities.Item) DataCache.getOrderGroups().get(0)).getCode());
        }
        // Saving order categories must leave the product index intact: M1 still maps to two
        // products.
        assertEquals(2, DataCache.getProductsByKey("M1").size());
    }

    @Test
    public void taxesAndVatsAreKeptApart() throws Exception {
        DataCache.saveTaxes(list(Staff.fromJson(json("{id:t1}"))));
        // drainAndReopen, not reopen, so any write these saves queue is finished before reading.
        DataCache.saveVats(list("vat20"));
        drainAndReopen();
        assertEquals(Arrays.asList("t1"), ids(DataCache.getTaxes()));
        // findProduct finds the saved tax t1 by id, and getOrderCategoriesMap has one entry for
        // it.
        assertEquals("t1", DataCache.findProduct("t1").getId());
        assertEquals(1, DataCache.getOrderCategoriesMap().size());
        // Vats are stored as plain strings, in a file separate from the taxes.
        assertEquals(Arrays.asList("vat20"), DataCache.getVats());
    }

    @Test
    public void accountsShiftsStoresAndSuppliersRoundTrip() {
        DataCache.saveAccounts(list(Account.fromJson(json("{id:a1, name:Cash}"))));
        DataCache.saveShifts(list(Shift.fromJson(json("{id:sh1, number:'7', registerId:r1}"))));
        OrderLineItem line = OrderLineItem.fromJson(json("{id:o1, name:Main, value:'+7 (900) 1'}"));
        DataCache.saveStores(list(line));
        DataCache.saveSuppliers(list(Group.fromJson(json("{id:gr1}"))));
        reopen();
        // Accounts are read through getShiftMap, keyed by id, and through getCategory by id.
        assertEquals(Collections.singleton("a1"), DataCache.getShiftMap().keySet());
        // Shifts come back through getModifiers, and getAttribute finds one by id with its number
        // unchanged.
        assertEquals(Arrays.asList("sh1"), ids(DataCache.getModifiers()));
        assertEquals("7", DataCache.getAttribute("sh1").getNumber());
        assertEquals("Cash", DataCache.getCategory("a1").getName());
        // Before getOrder is called, getSettingValue for o1 is empty. After getOrder the value
        // holds the digits of +7 (900) 1, that is 79001. This call order matters to the result.
        assertEquals("", DataCache.getSettingValue("o1"));
        assertEquals("o1", DataCache.getOrder("o1").getId());
        assertEquals("79001", DataCache.getSettingValue("o1"));
        assertEquals(Arrays.asList("o1"), ids(DataCache.getDocumentList()));
        assertEquals(1, DataCache.getOrderMap().size());
        assertEquals(Arrays.asList("gr1"), ids(DataCache.getSupplierList()));
        assertEquals(1, DataCache.getSupplierMap().size());
    }

    @Test
    public void discountsAreReplacedNotAppended() {
        ArrayList<Discount> discounts = list(Discount.fromJson(json("{id:d1, name:Ten}")));
        // Saving the same list twice leaves one d1, both in memory and after reopen.
        DataCache.saveDiscounts(discounts);
        DataCache.saveDiscounts(discounts);
        assertEquals(Arrays.asList("d1"), ids(DataCache.getDiscounts()));
        reopen();
        assertEquals(Arrays.asList("d1"), ids(DataCache.getDiscounts()));
    }

    @Test
    public void companyPrinterPermissionsRestrictionsAndLogsRoundTrip() {
        DataCache.saveCompany(Company.Companion.fromJson(json("{id:co1, name:Shop}")));
        Printer printer = Printer.fromJson(json("{name:P1, address:'10.0.0.5', width:48}"));
        DataCache.savePrinter(printer);
        DataCache.savePermissions("sell,refund");
        DataCache.saveRestrictions("{max:5}");
        DataCache.addLog(new LogEntry(5L, "opened"));
        reopen();
        assertEquals("co1", DataCache.getSettings().getId());
        // Printers are compared through their JSON form, so every field in toJson must survive the
        // round trip.
        assertEquals(printer.toJson().toString(), DataCache.getPrinter().toJson().toString());
        assertEquals("sell,refund", DataCache.getPermissions());
        // Permissions and restrictions are plain strings stored and returned as given.
        assertEquals("{max:5}", DataCache.getRestrictions());
        // Log entries are compared through toRecord, not as objects.
        assertEquals(new LogEntry(5L, "opened").toRecord(), ((LogEntry) DataCache.getLogs().get(0)).toRecord());
        // After saving null and reopening, getPrinter gives an object whose JSON equals
        // Printer.createDefault.
        DataCache.savePrinter(null);
        reopen();
        assertEquals(Printer.createDefault().toJson().toString(), DataCache.getPrinter().toJson().toString());
    }

    @Test
    public void unsentOrderIdsAreKept() {
        assertFalse(DataCache.hasNoSendOrders());
        // addNosendOrder returns true for a new id and false for a duplicate, so the set holds o1
        // once.
        assertTrue(DataCache.addNosendOrder("o1"));
        assertFalse(DataCache.addNosendOrder("o1"));
        reopen();
        assertTrue(DataCache.hasNoSendOrders());
        // The same stored set is exposed by both getAccountIds and getNosendOrders.
        assertEquals(Collections.singleton("o1"), DataCache.getAccountIds());
        assertEquals(Collections.singleton("o1"), DataCache.getNosendOrders());
    }

    @Test
    public void logsAndUnsentOrdersAddedAfterARestartKeepTheStoredOnes() {
        DataCache.addLog(new LogEntry(1000L, "a"));
        DataCache.addLog(new LogEntry(2000L, "b"));
        DataCache.addNosendOrder("ord-1");
        DataCache.addNosendOrder("ord-2");
        reopen();
        // Additions made after a reopen are expected to extend the stored log and order set, not
        // replace them. The result is three of each.
        DataCache.addLog(new LogEntry(3000L, "c"));
        assertTrue(DataCache.addNosendOrder("ord-3"));
        reopen();
        assertEquals(3, DataCache.getLogs().size());
        assertEquals(new HashSet<>(Arrays.asList("ord-1", "ord-2", "ord-3")), DataCache.getNosendOrders());
    }

    @Test
    public void bonusIsWritten() throws Exception {
        DataCache.saveBonus(new JSONObject().put("rate", 5));
        // Only the presence of cache_bonus is checked, not its content.
        assertTrue(DataCache.hasCacheFile("cache_bonus"));
    }

    static Client client(String text) {
        return Client.fromJson(json(text));
    }

    static Document document(String text) {
        return Document.fromJson(json(text));
    }

    @Test
    public void clientsKeepTheirUnsentQueueAcrossAReplaceAndDropItOnceSent() {
        Client a = client("{id:a, phone:'+79161234567', sent:true}");
        DataCache.saveClients(list(a, client("{id:b, phone:'5', sent:true}")));
        // c is added without sent, so it sits in the unsent queue. addIntegration returns true for
        // it.
        assertTrue(DataCache.addIntegration(client("{id:c, phone:'6'}")));
        // Replacing the client list with a alone drops b but keeps the unsent c, giving a then c.
        DataCache.saveClients(list(a));
        assertEquals(Arrays.asList("a", "c"), ids(DataCache.getClients()));
        // The status value is posted to the main looper. Idling it first lets getValue show
        // cache_clients.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cache_clients", DataCache.getStatusLiveData().getValue());
        reopen();
        assertEquals(Arrays.asList("a", "c"), ids(DataCache.getClients()));
        // Clearing the clients file keeps the unsent c.
        DataCache.clearCache("cache_clients");
        assertEquals(Arrays.asList("c"), ids(DataCache.getClients()));
        // Re-adding c with sent set takes it out of the queue, so the next clear leaves no
        // clients.
        DataCache.addIntegration(client("{id:c, phone:'6', sent:true}"));
        DataCache.clearCache("cache_clients");
        assertTrue(DataCache.getClients().isEmpty());
    }

    @Test
    public void aSentClientLeavesTheUnsentQueueWhateverUuidItCameWith() {
        DataCache.addIntegration(client("{id:'cl-4', uuid:'u-4', phone:'6'}"));
        // The sent copy with the same id and uuid replaces the queued one, so after reopen cl-4
        // appears once.
        DataCache.addIntegration(client("{id:'cl-4', uuid:'u-4', phone:'6', sent:true}"));
        reopen();
        assertEquals(Arrays.asList("cl-4"), ids(DataCache.getClients()));
    }

    @Test
    public void clientsAreFoundByPhoneKeyAndId() {
        DataCache.saveClients(list(client("{id:a, phone:'+79161234567', phones:['+79161234567']}"),
                client("{id:d, phone:'+19161234567', phones:['+19161234567'], default:true}")));
        reopen();
        // Both phones end in 9161234567. The bare digits are expected to find a. Formatted input
        // with the +1 prefix finds d, and an unknown number gives null.
        assertEquals("a", DataCache.findClient("9161234567").getId());
        assertEquals("d", DataCache.findClient("+1 916 123-45-67").getId());
        assertNull(DataCache.findClient("+79160000000"));
        // The first ClientRef value is tried first. When it matches nothing, as with x, the second
        // value finds a.
        assertEquals("d", DataCache.findClientForRequest(new ClientRef("+19161234567", null)).getId());
        assertEquals("a", DataCache.findClientForRequest(new ClientRef("x", "+79161234567")).getId());
        // getDefaultClient returns the client saved with default true.
        assertEquals("d", DataCache.getDefaultClient().getId());
        assertEquals("a", DataCache.findSession("a").getId());
        assertEquals(2, DataCache.getClientsById().size());
        // removeClient takes an id and removeItem a phone. Together they remove both clients, and
        // the empty result survives a reopen.
        DataCache.removeClient("a");
        DataCache.removeItem("+19161234567");
        reopen();
        assertTrue(DataCache.getClients().isEmpty());
    }

    @Test
    public void documentsKeepTheirUnsentQueueAcrossAReplaceAndDropItOnceSent() throws Exception {
        Document sent = document("{id:d1, number:'1', sent:true}");
        // saveAccountsAsync stores documents here. The two documents are marked sent.
        DataCache.saveAccountsAsync(list(sent, document("{id:d2, number:'2', sent:true}")));
        // d3 has no sent flag, so it is queued as unsent and hasUnsentDocuments turns true.
        assertTrue(DataCache.addDocument3(document("{id:d3, number:'3'}")));
        assertTrue(DataCache.hasUnsentDocuments());
        // Replacing with d1 alone drops d2 but keeps the queued d3. drainAndReopen makes the file
        // show d1 then d3.
        DataCache.saveAccountsAsync(list(sent));
        drainAndReopen();
        assertEquals(Arrays.asList("d1", "d3"), ids(DataCache.getDocuments()));
        DataCache.clearCache("cache_documents");
        assertEquals(Arrays.asList("d3"), ids(DataCache.getDocuments()));
        // The sent copy of d3 empties the unsent queue. d3 stays in the list until the next clear
        // removes it.
        DataCache.addDocument3(document("{id:d3, number:'3', sent:true}"));
        assertFalse(DataCache.hasUnsentDocuments());
        reopen();
        assertEquals(Arrays.asList("d3"), ids(DataCache.getDocuments()));
        DataCache.clearCache("cache_documents");
        assertTrue(DataCache.getDocuments().isEmpty());
    }

    @Test
    public void documentsAreUpdatedAndRemoved() {
        DataCache.addDocument3(document("{id:d1, number:'1', sent:true}"));
        DataCache.addDocument3(document("{id:d2, number:'2', sent:true}"));
        // addDocument with an existing id updates it in place, so d2 keeps index 1 with number 2b.
        // A new id, d9, is appended.
        DataCache.addDocument(document("{id:d2, number:'2b', sent:true}"));
        DataCache.addDocument(document("{id:d9, number:'9', sent:true}"));
        reopen();
        assertEquals(Arrays.asList("d1", "d2", "d9"), ids(DataCache.getDocuments()));
        assertEquals("2b", ((Document) DataCache.getDocuments().get(1)).getNumber());
        DataCache.removeDocuments(Collections.singleton("d1"));
        // addDocument2 with the existing d2 leaves it after d9, so the order is d9 then d2 once d1
        // is removed.
        DataCache.addDocument2(document("{id:d2, number:'2c', sent:true}"));
        reopen();
        assertEquals(Arrays.asList("d9", "d2"), ids(DataCache.getDocuments()));
    }

    @Test
    public void clearCacheEmptiesMemoryAndFileForEachName() throws Exception {
        // Every family in the content map below gets data, and drainAndReopen finishes the
        // asynchronous category group save first.
        DataCache.saveProducts(catalogue(), false);
        DataCache.saveStaff(list(Product.fromJson(json("{id:a}"))));
        DataCache.saveCategories(list(ClientModels.Category.fromJson(json("{id:k1}"))));
        DataCache.saveCategorySettings(list(CategorySettings.fromJson(json("{id:s1}"))));
        DataCache.saveRegisters(list(CategorySettings.fromJson(json("{id:r1}"))));
        DataCache.saveTaxes(list(Staff.fromJson(json("{id:t1}"))));
        DataCache.saveVats(list("vat"));
        DataCache.saveAccounts(list(Account.fromJson(json("{id:a1}"))));
        DataCache.saveShifts(list(Shift.fromJson(json("{id:sh1}"))));
        DataCache.saveStores(list(new OrderLineItem("o1", "Main")));
        DataCache.saveSuppliers(list(Group.fromJson(json("{id:gr1}"))));
        DataCache.saveDiscounts(list(Discount.fromJson(json("{id:d1}"))));
        DataCache.saveCompany(Company.Companion.fromJson(json("{id:co1}")));
        DataCache.savePrinter(Printer.fromJson(json("{name:P1}")));
        DataCache.savePermissions("sell");
        DataCache.saveRestrictions("r");
        DataCache.addLog(new LogEntry(1L, "m"));
        DataCache.addNosendOrder("o1");
        DataCache.saveHiddenCategories(new HashSet<>(Collections.singleton("c9")));
        DataCache.saveOrderCategories(new JSONArray("[{code:1001}]"));
        DataCache.saveCategoryGroupsAsync(list(CategoryGroup.fromJson(json("{id:t1, name:Hall}"))));
        DataCache.saveClients(list(client("{id:a, sent:true}")));
        DataCache.addDocument3(document("{id:d1, sent:true}"));
        drainAndReopen();
        // The default printer JSON is replaced by an empty string below, so a printer that fell
        // back to the default counts as empty.
        String noPrinter = Printer.createDefault().toJson().toString();
        // LinkedHashMap keeps insertion order. Each name is checked as non-empty after the earlier
        // names were cleared, so clearing one name must not empty another.
        Map<String, Callable<Object>> content = new LinkedHashMap<>();
        content.put("cache_products", DataCache::getAccounts);
        content.put("cache_staff", DataCache::getProductList);
        content.put("cache_categories", DataCache::getCategories);
        content.put("cache_categories_settings", DataCache::getStoreList);
        content.put("cache_registers", DataCache::getOptions);
        content.put("cache_taxes", DataCache::getTaxes);
        content.put("cache_vats", DataCache::getVats);
        content.put("cache_accounts", DataCache::getShiftMap);
        content.put("cache_shifts", DataCache::getModifiers);
        content.put("cache_stores", DataCache::getDocumentList);
        content.put("cache_suppliers", DataCache::getSupplierList);
        content.put("cache_discounts", DataCache::getDiscounts);
        content.put("cache_company", () -> DataCache.getSettings().getId());
        content.put("cache_printer", () -> DataCache.getPrinter().toJson().toString().replace(noPrinter, ""));
        content.put("cache_permissions", DataCache::getPermissions);
        content.put("cache_restrictions", DataCache::getRestrictions);
        content.put("cache_logs", DataCache::getLogs);
        content.put("cache_nosend_orders", DataCache::getAccountIds);
        content.put("cache_hidden_categories", DataCache::getHiddenCategories);
        content.put("cache_user_order_categories", DataCache::getOrderCategories);
        content.put("cache_integrations", DataCache::getCategoryGroups);
        content.put("cache_clients", DataCache::getClients);
        content.put("cache_documents", DataCache::getDocuments);
        // For these names, isCacheLoaded is expected to report false even right after their getter
        // has read them.
        List<String> untracked = Arrays.asList("cache_taxes", "cache_vats", "cache_company", "cache_hidden_categories",
                "cache_integrations");
        for (Map.Entry<String, Callable<Object>> entry : content.entrySet()) {
            String name = entry.getKey();
            // The pattern matches an empty string, [] or {}, so this asserts the getter's string
            // form has content before clearing.
            assertFalse(name, String.valueOf(entry.getValue().call()).matches("|\\[]|\\{}"));
            assertTrue(name, DataCache.hasCacheFile(name));
            assertEquals(name, !untracked.contains(name), DataCache.isCacheLoaded(name));
            // clearCache must return true, delete the file, reset the loaded flag and leave the
            // getter with empty content.
            assertTrue(name, DataCache.clearCache(name));
            assertFalse(name, DataCache.hasCacheFile(name));
            assertFalse(name, DataCache.isCacheLoaded(name));
            assertTrue(name, String.valueOf(entry.getValue().call()).matches("|\\[]|\\{}"));
        }
    }

    @Test
    public void refreshCacheDropsMemoryOnly() {
        DataCache.saveProducts(catalogue(), false);
        DataCache.saveStores(list(new OrderLineItem("o1", "Main")));
        // The file is deleted while the stores are still in memory, so getDocumentList still
        // returns one entry.
        assertTrue(new File(DataCache.getCacheDir(), "cache_stores").delete());
        assertEquals(1, DataCache.getDocumentList().size());
        // refreshCache drops in-memory data without touching files. Products reload three entries
        // from their file, while stores come back empty because their file is gone.
        DataCache.refreshCache();
        assertFalse(DataCache.isCacheLoaded("cache_products"));
        assertEquals(3, DataCache.getAccounts().size());
        assertTrue(DataCache.getDocumentList().isEmpty());
    }

    @Test
    public void backgroundClientDocumentAndAccountSavesReachTheFiles() throws Exception {
        // a is saved as sent and b is queued without sent. Both must be in the files after the
        // drain. Client order is not checked.
        DataCache.saveClientAsync(client("{id:a, sent:true}"));
        DataCache.queueIntegration(client("{id:b}"));
        DataCache.queueDocument(document("{id:d1, number:'1'}"));
        DataCache.saveInBackground(list(Account.fromJson(json("{id:a1}"))));
        drainAndReopen();
        // The second drain makes the asynchronous update of d1 reach the file. The stored number
        // becomes 1b, and because the new copy has no sent flag, hasUnsentDocuments stays true.
        DataCache.saveDocumentAsync(document("{id:d1, number:'1b'}"));
        drainAndReopen();
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(ids(DataCache.getClients())));
        assertEquals("1b", ((Document) DataCache.getDocuments().get(0)).getNumber());
        assertTrue(DataCache.hasUnsentDocuments());
        // saveInBackground stores accounts, read back through getShiftMap by id.
        assertEquals(Collections.singleton("a1"), DataCache.getShiftMap().keySet());
    }
}
