/*
 * Keeps business data in memory in concurrent maps and lists, and mirrors separate pieces of it to
 * named files, each holding one Java-serialized object. Static entry points reach the shared
 * instance through getInstance. Several readers call a loader first when their collection is
 * empty, then return a copy, so the first read fills memory and callers cannot change the cache.
 * Writers delete the file and then write a new one. A read that fails to deserialize deletes the
 * file, so the next read finds nothing. clearCache maps each cache name to an in-memory reset plus
 * a file deletion.
 */
package app.cache;

import ClientModels.CategorySettings;
import ClientModels.Category;
import ClientModels.Client;
import ClientModels.Company;
import ClientModels.OrderLineItem;
import ClientModels.Printer;
import android.content.SharedPreferences;
import android.text.TextUtils;
import androidx.lifecycle.x_2;

import com.mellelor.pos.lib.AppPrefs;
import com.mellelor.pos.lib.LibApp;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache {
    private static final Object initLock = new Object();
    private File cacheDir;
    /**
     * Held by clearCache for cache_documents, so clearProducts and the file deletion run as one
     * step with respect to any other holder of this lock.
     */
    private static final Object documentsLock = new Object();

    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountsByName = new ConcurrentHashMap<>();

    /**
     * Held by clearCache for cache_clients and by removeItem, so a removal's read, change and
     * rewrite of the clients list and file cannot interleave with a clear.
     */
    private static final Object clientsLock = new Object();
    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap cachedItems = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoriesList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList logs = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap bundlesById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList accounts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList deviceList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap accountMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList discounts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoriesSettings = new CopyOnWriteArrayList<>();
    private final x_2 accountsNotifier = new x_2();
    private final CopyOnWriteArraySet hiddenCategories = new CopyOnWriteArraySet<>();
    private Company company = null;
    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoryOneList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoryTwoList = new CopyOnWriteArrayList<>();

    /**
     * These are volatile so a value set on one thread by loadRestrictions or saveRestrictions is
     * seen by readers on other threads; the empty string means nothing has been loaded or nothing
     * is stored.
     */
    private volatile String restrictions = "";
    private volatile String permissions = "";

    private final CopyOnWriteArrayList accountsList = new CopyOnWriteArrayList<>();
    private JSONObject jsonCache = new JSONObject();
    private String cacheKey;
    private ExecutorService executor;

    /**
     * clearAccountList runs first; after it, a null list adds nothing, otherwise every element of
     * list is appended to accountsList.
     */
    private void setTaxes(List list) {
        clearAccountList();
        if (list != null) {
            accountsList.addAll(list);
        }
    }

    private volatile Printer printer;

    /**
     * Returns whether the file was deleted. cache_profiles lives under getCacheDataDir and counts
     * an absent file as success (true). Every other name looks in getCacheDir and returns false
     * when the file is absent. A name not in the switch only has its file deleted. Example:
     * clearCache("cache_taxes") calls clearSettings, then deletes getCacheDir()/cache_taxes.
     */
    public static boolean clearCache(String str) {
        // This branch runs before getInstance, so clearing profiles touches no in-memory state.
        if ("cache_profiles".equals(str)) {
            File file = new File(getCacheDataDir(LibApp.getContext()), str);
            return file.exists() ? file.delete() : true;
        }

        DataCache dataCache = getInstance();

        if ("cache_documents".equals(str)) {
            boolean delete;
            synchronized (documentsLock) {
                dataCache.clearProducts();
                File file = new File(getCacheDir(), "cache_documents");
                // The early return releases the lock, but clearProducts has already run, so memory
                // is cleared even when the result is false.
                if (!file.exists()) {
                    return false;
                }

                delete = file.delete();
            }

            return delete;
        } else {
            if ("cache_clients".equals(str)) {
                boolean delete;
                synchronized (clientsLock) {
                    dataCache.clearClients();
                    File file = new File(getCacheDir(), "cache_clients");
                    if (!file.exists()) {
                        return false;
                    }

                    delete = file.delete();
                }

                return delete;
            } else {
                // Drop the in-memory copy first, then the file on disk
                switch (str) {
                    case "cache_printer":
                        dataCache.clearPrinter();
                        break;
                    case "cache_products":
                        dataCache.clearProductCaches();
                        break;
                    case "cache_categories":
                        dataCache.clearCategories();
                        break;
                    case "cache_shifts":
                        dataCache.clearShifts();
                        break;
                    case "cache_suppliers":
                        dataCache.clearSuppliers();
                        break;
                    case "cache_stores":
                        dataCache.clearBonuses();
                        break;
                    case "cache_discounts":
                        dataCache.clearMenuItems();
                        break;
                    case "cache_staff":
                        dataCache.clearStaff();
                        break;
                    case "cache_accounts":
                        dataCache.clearAccounts();
                        break;
                    case "cache_taxes":
                        dataCache.clearSettings();
                        break;
                    case "cache_integrations":
                        dataCache.clearPendingOrders();
                        break;
                    case "cache_vats":
                        dataCache.clearAccountList();
                        break;
                    case "cache_restrictions":
                        dataCache.clearRestrictions();
                        break;
                    case "cache_nosend_orders":
                        dataCache.clearNoSendOrders();
                        break;
                    case "cache_user_order_categories":
                        dataCache.clearUserOrderCategories();
                        break;
                    case "cache_registers":
                        dataCache.clearRegisters();
                        break;
                    case "cache_categories_settings":
                        dataCache.clearCategoriesSettings();
                        break;
                    case "cache_logs":
                        dataCache.clearPendingSync();
                        break;
                    case "cache_permissions":
                        dataCache.clearPermissions();
                        break;
                }

                // The file name is exactly the cache name, so each case's in-memory reset is
                // always followed by an attempt to delete its own file.
                File file = new File(getCacheDir(), str);
                return file.exists() ? file.delete() : false;
            }
        }
    }

    /**
     * Does not call loadStores, unlike getOrderMap, so it returns "" while orderMap is still
     * empty. For a present key it returns NumberFormatter.digitsOnly of the item's getValue().
     */
    public static String getSettingValue(String key) {
        DataCache instance = getInstance();
        if (instance.orderMap.containsKey(key)) {
            OrderLineItem value = (OrderLineItem) instance.orderMap.get(key);
            // ConcurrentHashMap never stores null values, so null here only means another thread
            // removed the key between containsKey and get.
            if (value != null) {
                return NumberFormatter.digitsOnly(value.getValue());
            }
        }

        return "";
    }

    /**
     * Expects cache_profiles to hold one serialized String with a JSON object inside. Each
     * top-level key maps to optJSONObject(key), which is null for values that are not objects. A
     * missing or unreadable file gives an empty map.
     */
    public static HashMap getSettingsMap() {
        HashMap jsonMap = new HashMap<>();
        File file = new File(getCacheDataDir(LibApp.getContext()), "cache_profiles");
        if (file.exists()) {
            if (file.canRead()) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(file));
                    Object obj = ois.readObject();
                    // Any other stored type yields an empty map, and the file is kept.
                    if (obj instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            Iterator<String> keys = json.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, json.optJSONObject(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!file.delete()) {
                        Logger.error("Файл не удалился: " + file.getAbsolutePath());
                    }
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return jsonMap;
    }

    /**
     * Writes the form that getSettingsMap reads: one String holding a JSON object built from the
     * map entries. The old file is deleted first, so a failed write leaves no earlier data behind.
     */
    public static void saveProfiles(HashMap map) {
        File file = new File(getCacheDataDir(LibApp.getContext()), "cache_profiles");
        if (file.exists() && !file.delete()) {
            Logger.error("Файл не удалился: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));

            JSONObject json = new JSONObject();
            // Unchecked cast: a key that is not a String or a value of another type throws
            // ClassCastException. It is caught below after the stream header is already written,
            // so the file holds no object and the next getSettingsMap deletes it.
            for (Map.Entry<String, JSONObject> entry : ((Set<Map.Entry<String, JSONObject>>) map.entrySet())) {
                json.put(entry.getKey(), entry.getValue());
            }

            oos.writeObject(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The prefix is joined with AppPrefs.getClient(), so each client has its own key and
     * clearSyncTimestamp removes only the current client's entry.
     */
    private static final String PREF_SYNC_ITEMS_TIMESTAMP = "pref_sync_timestamp_";

    public static void clearSyncTimestamp() {
        SharedPreferences pref = LibApp.getPreferences();
        if (pref != null) {
            // apply() commits the removal in memory at once and writes it to disk in the
            // background.
            pref.edit().remove(PREF_SYNC_ITEMS_TIMESTAMP + AppPrefs.getClient()).apply();
        } else
            Logger.error("pref == null");
    }

    /**
     * Reads discountsById, calling loadAccounts only while that map is empty. Returns null for an
     * unknown id.
     */
    public static Category getCategory(String id) {
        DataCache instance = getInstance();
        if (instance.discountsById.isEmpty())
            loadAccounts();

        return (Category) instance.discountsById.get(id);
    }

    /**
     * Triggers loadStores only while bonusList is empty. Returns a new ArrayList, so changes by
     * the caller do not reach the cache.
     */
    public static List getDocumentList() {
        DataCache instance = getInstance();
        if (instance.bonusList.isEmpty())
            loadStores();

        return new ArrayList<>(instance.bonusList);
    }

    /**
     * Rereads cache_registers on every call and passes the result to addOptions. A missing or bad
     * file passes an empty list.
     */
    public static List getCategorySettingsMap() {
        DataCache instance = getInstance();
        List registers = new ArrayList<>();
        File file = new File(getCacheDir(), "cache_registers");
        if (file.exists()) {
            if (file.canRead()) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(file));
                    Object obj = ois.readObject();
                    if (obj instanceof ArrayList) {
                        ArrayList sources = (ArrayList) obj;
                        if (sources.size() > 0) {
                            // Entries are stored either as JSON strings or as serialized objects
                            Object first = sources.get(0);
                            if (first instanceof String) {
                                for (String jsonStr : new ArrayList<String>(sources)) {
                                    try {
                                        CategorySettings res = CategorySettings.fromJson(new JSONObject(jsonStr));
                                        if (res != null) {
                                            registers.add(res);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (first instanceof CategorySettings) {
                                // Serialized CategorySettings objects are added unchanged.
                                registers.addAll(sources);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!file.delete()) {
                        Logger.error("Файл не удалился: " + file.getAbsolutePath());
                    }
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // addOptions runs even when nothing was read, so memory always follows what is on disk
        // after this call.
        instance.addOptions(registers);
        return registers;
    }

    /**
     * Memory is updated with addOptions before the file is touched, so the new list is in memory
     * even if the write fails. Every element must be a CategorySettings, or the ClassCastException
     * is only printed.
     */
    public static void saveRegisters(List list) {
        getInstance().addOptions(list);
        File file = new File(getCacheDir(), "cache_registers");
        if (file.exists() && !file.delete()) {
            Logger.error("Файл не удалился: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            List jsonList = new ArrayList(list.size());

            for (Object obj : list) {
                // Stores each element's toJson() result, which getCategorySettingsMap reads back
                // through its String branch.
                jsonList.add(((CategorySettings) obj).toJson());
            }

            oos.writeObject(jsonList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Under clientsLock: ensureClients runs, then id is looked up in cachedItems; an unknown id
     * does nothing. Removal uses order.getId(), not the lookup key, on a copy of clients.
     * addClients and removeSentClients follow, then the file is written from a fresh snapshot of
     * clients.
     */
    public static void removeItem(String id) {
        DataCache instance = getInstance();
        synchronized (clientsLock) {
            instance.ensureClients();
            Client order = (Client) instance.cachedItems.get(id);
            if (order != null) {
                // Works on a copy, so readers iterating clients never see a half-done removal.
                ArrayList<Client> orders = new ArrayList<>(instance.clients);
                removeClientById(orders, order.getId());
                instance.addClients(orders);
                instance.removeSentClients(Collections.singletonList(order.getId()));
                instance.writeClients(new ArrayList<>(instance.clients));
            }
        }
    }

    /**
     * Calls loadAccounts only while accounts is empty, then returns a copy.
     */
    public static List getCategories() {
        DataCache instance = getInstance();
        if (instance.accounts.isEmpty())
            loadAccounts();

        return new ArrayList<>(instance.accounts);
    }

    /**
     * Calls loadStores only while orderMap is empty. Returns a HashMap snapshot that later cache
     * changes do not affect.
     */
    public static Map getOrderMap() {
        DataCache instance = getInstance();
        if (instance.orderMap.isEmpty())
            loadStores();

        return new HashMap<>(instance.orderMap);
    }

    /**
     * Always rereads the file instead of using the in-memory value. String.valueOf turns the
     * stored object into text, so a stored null comes back as "null". A failed read deletes the
     * file and, like a missing file, sets restrictions to "".
     */
    public static String loadRestrictions() {
        DataCache instance = getInstance();

        File file = new File(getCacheDir(), "cache_restrictions");
        String str = "";

        if (file.exists() && file.canRead()) {
            ObjectInputStream objectInputStream = null;

            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object obj = objectInputStream.readObject();
                str = String.valueOf(obj);
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.warn("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                if (objectInputStream != null)
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        if (TextUtils.isEmpty(str)) {
            instance.restrictions = "";
        } else {
            instance.restrictions = str;
        }

        return instance.restrictions;
    }

    /**
     * The field is set before the file is rewritten, so readers see the new value even if the
     * write fails. A null json is written as a null object.
     */
    public static void saveRestrictions(String json) {
        DataCache instance = getInstance();
        instance.restrictions = json;

        File file = new File(getCacheDir(), "cache_restrictions");
        if (file.exists() && !file.delete()) {
            Logger.error("Файл не удалился: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (oos != null)
                try {
                    oos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
    }


}
