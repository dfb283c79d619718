/*
 * Keeps a process-wide, thread-safe in-memory cache of point-of-sale data and mirrors parts of it
 * to Java-serialized files in a cache directory. The static getters fill their backing collection
 * from disk the first time they find it empty, then return a copy. Each load method reads one
 * serialized ArrayList from its file, deletes the file if it cannot be read back, and hands the
 * result to an instance method. Each save method does the same hand-off first, then replaces the
 * file. Private clear methods empty the collections, so the next getter call reloads from disk.
 */
package app.cache;

import ClientModels.Client;
import ClientModels.Printer;
import ClientModels.Profile;
import ClientModels.Shift;
import ClientModels.Staff;

import android.content.Context;
import androidx.lifecycle.x_2;

import logging.Logger;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class DataCache {
    /**
     * Volatile so that a reference written by one thread is fully visible to others reading the
     * static field.
     */
    private static volatile DataCache instance;
    private static final Object initLock = new Object();
    private static final Object lock = new Object();
    /**
     * Guards client lookups in findSession so that filling the client maps and reading from them
     * happen as one step.
     */
    private static final Object clientsLock = new Object();
    private static final Object documentsLock = new Object();
    private volatile Printer printer;
    private File cacheDir;
    private File backupDir;
    private volatile Client config;
    /**
     * Concurrent collections let static readers iterate or look up without locking, and
     * copy-on-write lists give each iterator a stable snapshot while another thread replaces
     * contents.
     */
    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList accounts2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap groupsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountMap2 = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap documentsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList optionList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categorySettingsMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoryGroups = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap accountMap22 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap clientsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap cachedItems = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoriesList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList logs = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList options = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap bundlesById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList accounts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById2 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonuses = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList discounts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList bundles = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap sessionsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList sessions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoriesSettings = new CopyOnWriteArrayList<>();
    private final x_2 accountsNotifier = new x_2();
    private final CopyOnWriteArraySet hiddenCategories = new CopyOnWriteArraySet<>();
    private Profile profile = null;
    private final CopyOnWriteArrayList shifts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList staff = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList products = new CopyOnWriteArrayList<>();
    private volatile String restrictions = "";
    private volatile String permissions = "";
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList<>();
    private JSONObject settings = new JSONObject();
    private String storeId;
    /**
     * A cached pool creates threads on demand and reuses idle ones, so one instance owns one pool
     * for its whole life.
     */
    private ExecutorService executor;

    /**
     * Private, so instances come only from inside the class; the store id is kept before the
     * directories for it are prepared.
     */
    private DataCache(Context context, String storeId) {
        this.storeId = storeId;
        this.executor = Executors.newCachedThreadPool();
        createDirectories(context, storeId);
    }

    /**
     * Loads the whole settings map, drops one key and writes the full map back. A missing key
     * still rewrites the map unchanged, and any failure is printed and swallowed, so callers never
     * see an exception.
     */
    public static void removeEntry(String key) {
        try {
            HashMap<String, Object> map = getSettingsMap();
            map.remove(key);
            saveProfiles(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads via loadAccounts only when discountsById is empty. If the stored data is itself empty,
     * every call reads disk again. The HashMap copy keeps callers from changing the cache.
     */
    public static Map getShiftMap() {
        DataCache cache = getInstance();
        if (cache.discountsById.isEmpty()) {
            loadAccounts();
        }
        return new HashMap(cache.discountsById);
    }

    /**
     * Shares loadSuppliers with getSupplierMap, and each checks only its own collection before
     * loading.
     */
    public static List getSupplierList() {
        DataCache cache = getInstance();
        if (cache.categoriesList.isEmpty()) {
            loadSuppliers();
        }
        return new ArrayList(cache.categoriesList);
    }

    /**
     * Rebuilds Shift objects from JSON text rather than deserializing them directly. A missing or
     * unreadable file yields an empty list, which is still passed on to the cache.
     */
    public static List loadShifts() {
        DataCache cache = getInstance();
        List list = new ArrayList();
        File file = new File(getCacheDir(), "cache_shifts");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                // Shifts are stored as JSON strings
                if (obj instanceof ArrayList<?>) for (Object item : (ArrayList<?>) obj) {
                    // A non-String element throws ClassCastException and bad JSON throws
                    // JSONException; both reach the catch below, so one bad entry discards the
                    // whole file.
                    list.add(Shift.fromJson(new JSONObject((String) item)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Deleting the unreadable file stops the same failure on every later load; the
                // next save writes a fresh one.
                if (!file.delete()) {
                    Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
                }
            } finally {
                // Closed in finally so the file handle is released whether reading succeeded or
                // not.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        }

        // Runs even when nothing was read, so the in-memory state always follows what was found on
        // disk.
        cache.addDevices(list);
        return list;
    }

    /**
     * Updates memory before touching disk, so a failed write still leaves the new shifts in the
     * cache until the next reload.
     */
    public static void saveShifts(List list) {
        getInstance().addDevices(list);
        File file = new File(getCacheDir(), "cache_shifts");
        // If deletion fails the error is only logged; opening the FileOutputStream below truncates
        // the file anyway.
        if (file.exists() && !file.delete()) {
            Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            // Sized to the input, although skipped nulls can leave it shorter.
            List<String> indexList = new ArrayList(list.size());

            for (Shift item : (List<Shift>) list) {
                // Null entries are dropped; for example, three shifts with one null are saved as
                // two JSON strings.
                if (item != null) {
                    indexList.add(item.toJsonString());
                }
            }


            // The object is written as an ArrayList of strings, which is the shape loadShifts
            // checks for with instanceof.
            oos.writeObject(indexList);
        } catch (Exception e) {
            // A failure here can leave a partial or missing file; loadShifts then finds it
            // unreadable, deletes it and returns an empty list.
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
     * Keeps only ASCII 0 to 9 in their original order, so "+7 (912) 34" becomes "791234". Letters,
     * spaces and non-ASCII digits are dropped, and a null argument throws NullPointerException.
     */
    private static String digitsOnly(String s) {
        StringBuilder sb = new StringBuilder(s.length());

        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Loads through loadCategories only while categories is empty, and clearStaff empties it,
     * which triggers the next reload.
     */
    public static List getStaffList() {
        DataCache cache = getInstance();
        if (cache.categories.isEmpty()) {
            loadCategories();
        }

        return new ArrayList(cache.categories);
    }

    /**
     * The map copy is shallow: the values are the cached objects themselves.
     */
    public static Map getSupplierMap() {
        DataCache cache = getInstance();
        if (cache.categoriesMap.isEmpty()) {
            loadSuppliers();
        }

        return new HashMap(cache.categoriesMap);
    }

    /**
     * Elements are returned exactly as deserialized, with no conversion. Their classes must still
     * be readable, or the file is deleted and the list comes back empty.
     */
    public static List loadStaff() {
        DataCache cache = getInstance();
        List list = new ArrayList();
        File file = new File(getCacheDir(), "cache_staff");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList<?>) {
                    list.addAll((ArrayList<?>) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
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

        // Called with the possibly empty list so the cache matches the file.
        cache.addProducts2(list);
        return list;
    }

    /**
     * Writes the list object itself, so every element must be Serializable; otherwise the write
     * throws NotSerializableException, which is printed and leaves the file partial.
     */
    public static void saveStaff(ArrayList list) {
        getInstance().addProducts2(list);
        File file = new File(getCacheDir(), "cache_staff");
        if (file.exists() && !file.delete()) {
            Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(list);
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

    // Clears every in-memory cache
    private void refreshAll() {
        // Empties only the in-memory state; the cache files stay, so the lazy getters repopulate
        // from them afterwards.
        this.clearProductCaches();
        this.clearProducts();
        this.clearBonuses();
        this.clearClients();
        this.clearCategories();
        this.clearPendingSync();
        this.clearAccountList();
        this.clearShifts();
        this.clearRestrictions();
        this.clearNoSendOrders();
        this.clearAccounts();
        this.clearPrinter();
        this.clearGroupList();
        this.clearStaff();
        this.clearPendingOrders();
        this.clearSettings();
        this.clearSessionData();
        this.clearDocuments();
        this.clearLogs();
        this.clearOptions();
    }

    /**
     * Lazy like the other getters: loadCategorySettings runs only while categoriesSettings is
     * empty.
     */
    public static List getStoreList() {
        DataCache cache = getInstance();
        if (cache.categoriesSettings.isEmpty()) {
            loadCategorySettings();
        }

        return new ArrayList(cache.categoriesSettings);
    }


    /**
     * Formats the sync time in the device locale's short date and time style, or returns a
     * localized "never" text.
     */
    public static String formatLastUpdated() {
        long lastUpdated = getSyncTimestamp();
        StringBuilder sb = new StringBuilder();
        // Long.MIN_VALUE marks that no sync was recorded; any other value, zero included, is
        // formatted as epoch milliseconds.
        if (lastUpdated > Long.MIN_VALUE) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            sb.append(dateFormat.format(lastUpdated));
        } else {
            sb.append(LibApp.getContext().getString(R.string.last_updated_never));
        }

        return sb.toString();
    }

    /**
     * Same read-and-delete pattern as the other loaders, except a failed delete is logged as a
     * warning.
     */
    public static List loadStores() {
        DataCache cache = getInstance();
        List list = new ArrayList();
        File file = new File(getCacheDir(), "cache_stores");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList<?>) {
                    list.addAll((ArrayList<?>) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.warn("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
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

        cache.addOrders(list);
        return list;
    }

    /**
     * Memory is updated first, then the file is replaced with the serialized list.
     */
    public static void saveStores(ArrayList list) {
        getInstance().addOrders(list);
        File file = new File(getCacheDir(), "cache_stores");
        if (file.exists() && !file.delete()) {
            Logger.warn("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(list);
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
     * Empties both shift collections together so that getShiftMap sees an empty map and reloads.
     */
    private void clearShifts() {
        this.accounts.clear();
        this.discountsById.clear();
    }

    /**
     * Holding clientsLock makes ensureClients and the lookup atomic with respect to other holders
     * of the lock. It returns null when the id is unknown, and a null id throws from
     * ConcurrentHashMap.get.
     */
    public static Client findSession(String sessionId) {
        DataCache cache = getInstance();
        synchronized(clientsLock) {
            cache.ensureClients();
            return (Client)cache.clientsById.get(sessionId);
        }
    }

    /**
     * Runs loadTaxes only while categorySettingsMap is empty, then looks the id up directly. An
     * unknown id gives null, and a null id throws NullPointerException.
     */
    public static Staff findProduct(String productId) {
        DataCache cache = getInstance();
        if (cache.categorySettingsMap.isEmpty()) {
            loadTaxes();
        }

        return (Staff)cache.categorySettingsMap.get(productId);
    }

    /**
     * Both supplier getters call this when their collection is empty; the result goes to
     * addTickets and is also returned.
     */
    public static List loadSuppliers() {
        DataCache cache = getInstance();
        List list = new ArrayList();
        File file = new File(getCacheDir(), "cache_suppliers");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList<?>) {
                    list.addAll((ArrayList<?>) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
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

        cache.addTickets(list);
        return list;
    }

    /**
     * A list of non-Serializable elements fails during the write; the error is printed and the
     * in-memory update made just before is kept.
     */
    public static void saveSuppliers(ArrayList list) {
        getInstance().addTickets(list);
        File file = new File(getCacheDir(), "cache_suppliers");
        if (file.exists() && !file.delete()) {
            Logger.error("\u0424\u0430\u0439\u043b \u043d\u0435 \u0443\u0434\u0430\u043b\u0438\u043b\u0441\u044f: " + file.getAbsolutePath());
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(list);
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
     * Only the list is cleared, which makes the next getStaffList call load it again.
     */
    private void clearStaff() {
        this.categories.clear();
    }
}
