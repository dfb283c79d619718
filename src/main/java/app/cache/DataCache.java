/*
 * Keeps a process-wide, thread-safe in-memory cache of point-of-sale data and mirrors parts of it
 * to Java-serialized files in a cache directory. The static getters fill their backing collection
 * from disk the first time they find it empty, then return a copy. Each load method reads one
 * serialized ArrayList from its file, deletes the file if it cannot be read back, and hands the
 * result to an instance method. Each save method does the same hand-off first, then replaces the
 * file. Private clear methods empty the collections, so the next getter call reloads from disk.
 *
 * Holds one shared in-memory cache of clients, taxes, VATs, order categories, settings and keyed
 * lists, reached through getInstance(), with several of these parts backed by serialized files
 * under the cache directory. Public static getters check whether their in-memory collection is
 * empty (or the field null), fill it from the matching file on demand, and then return a copy so
 * callers cannot change the cache. Save methods update memory first and then replace the file,
 * deleting the old file before writing the new one. Client reads always call ensureClients() under
 * clientsLock first, and a separate unsent-clients file is reconciled with the live list in both
 * directions.
 *
 * Keeps one shared, lazily loaded in-memory cache of categories, documents, clients, bonuses,
 * settings, accounts and the printer in concurrent collections, and writes parts of it to
 * Java-serialized files in a cache directory and a backup directory. Public static getters treat
 * an empty collection as not yet loaded, trigger a load, and hand back copies so callers never
 * hold the shared lists. Changes to documents and clients run under the static documentsLock and
 * clientsLock so that the change in memory and the write to disk happen together. Unsent documents
 * and clients get their own files, so they survive when the main lists are replaced wholesale.
 *
 * <p><b>DataCache</b> — основной менеджер кэша и хранения данных приложения.</p>
 *
 * <ul>
 *   <li>Кэширует клиентов, категории, настройки, документы.</li>
 *   <li>Использует <i>in-memory</i> хранилище и сериализацию в файл.</li>
 * </ul>
 *
 * Holds product, order, category, setting, client, printer and permission data in one shared
 * instance, as concurrent in-memory lists and id-keyed maps backed by Java-serialized files in the
 * cache directory. Each loader reads a single object from its file with ObjectInputStream, deletes
 * the file if reading or parsing fails, and then hands the result to the in-memory side. Each
 * saver deletes the old file before writing a new one. The private add methods start with a clear
 * call and then fill a list and an id map together. Static getters call a loader when their
 * collection is empty and return copies, and the static lock pairs the unsent-order set with its
 * file.
 *
 * Keeps business data in memory in concurrent maps and lists, and mirrors separate pieces of it to
 * named files, each holding one Java-serialized object. Static entry points reach the shared
 * instance through getInstance. Several readers call a loader first when their collection is
 * empty, then return a copy, so the first read fills memory and callers cannot change the cache.
 * Writers delete the file and then write a new one. A read that fails to deserialize deletes the
 * file, so the next read finds nothing. clearCache maps each cache name to an in-memory reset plus
 * a file deletion.
 */

package app.cache;

import ClientModels.Account;
import ClientModels.Attribute;
import ClientModels.Category;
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
import ClientModels.Profile;
import ClientModels.Shift;
import ClientModels.Staff;

import catalog.ItemType;

import model.ClientRef;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import logging.Logger;

import com.mellelor.pos.lib.AppPrefs;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


// Keeps the app's data in memory and in serialized files in the cache directory.
public class DataCache {
    /**
     * Volatile so that a reference written by one thread is fully visible to others reading the
     * static field.
     */
    private static volatile DataCache instance;
    /**
     * Static lock object; the instance is always obtained through getInstance(), so static locks
     * still guard that one instance's state.
     */
    private static final Object initLock = new Object();
    /**
     * Held while adding to accountIds and writing the unsent-order file, and while reading that
     * file back, so these two static methods never run against the file at the same time.
     */
    private static final Object lock = new Object();
    /**
     * Guards clients, clientsById, cachedItems and config as one unit; every client getter holds
     * it while calling ensureClients().
     *
     * Held by clearCache for cache_clients and by removeItem, so a removal's read, change and
     * rewrite of the clients list and file cannot interleave with a clear.
     *
     * Guards client lookups in findSession so that filling the client maps and reading from them
     * happen as one step.
     */
    private static final Object clientsLock = new Object();
    /**
     * Guards documents2 and documentsById together so clearProducts empties both as one step.
     *
     * Guards each read-modify-save sequence on documents2 and documentsById, so one thread's
     * removal and the disk snapshot that follows cannot interleave with another thread's.
     *
     * Held by clearCache for cache_documents, so clearProducts and the file deletion run as one
     * step with respect to any other holder of this lock.
     */
    private static final Object documentsLock = new Object();
    private volatile Printer printer;
    private File cacheDir;
    private File backupDir;
    /**
     * Volatile so a value written under clientsLock is visible to other threads; when non-null,
     * resolveClient returns it in place of the caller's client.
     */
    private volatile Client config;
    /**
     * Concurrent collections let static readers iterate or look up without locking, and
     * copy-on-write lists give each iterator a stable snapshot while another thread replaces
     * contents.
     */
    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList itemsWithoutGroups = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> groupsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> categoriesById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> modificationsByKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> categoriesByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> accountsById = new ConcurrentHashMap<>();
    /**
     * documents2 and documentsById must stay in step; removeDocument and restoreUnsentDocuments
     * always update both together.
     *
     * Iterated by recoverPendingDocs as Document objects; entries not yet sent are the ones
     * checked against the stored documents.
     */
    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap documentsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList optionList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categorySettingsMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoryGroups = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categoryGroupsByName = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList<>();
    /**
     * Keyed by client uuid; restoreUnsentClients uses it to see whether a client from the backup
     * file is already live.
     */
    private final ConcurrentHashMap clientsById = new ConcurrentHashMap<>();
    /**
     * Maps a phone string to a client; restoreUnsentClients only adds an entry when the phone is
     * non-empty, and findClientForRequest reads from it.
     */
    private final ConcurrentHashMap cachedItems = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoriesList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList logs = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList options = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap bundlesById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList accounts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById = new ConcurrentHashMap<>();
    /**
     * Filled with Product objects by addProducts, and its emptiness is what the product getters
     * test before calling loadStaff.
     */
    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap productMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonuses = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList discounts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList bundles = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap sessionsById = new ConcurrentHashMap<>();
    /**
     * Unsent order ids; being a set, a repeated id is rejected by add, and addNosendOrder uses
     * that result to skip a file write.
     */
    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList sessions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoriesSettings = new CopyOnWriteArrayList<>();
    private final MutableLiveData accountsNotifier = new MutableLiveData();
    private final CopyOnWriteArraySet hiddenCategories = new CopyOnWriteArraySet<>();
    private Profile profile = null;
    private final CopyOnWriteArrayList shifts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList staff = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList products = new CopyOnWriteArrayList<>();
    /**
     * An empty string means not loaded yet: getRestrictions reloads whenever this is still empty.
     *
     * These are volatile so a value set on one thread by loadRestrictions or saveRestrictions is
     * seen by readers on other threads; the empty string means nothing has been loaded or nothing
     * is stored.
     */
    private volatile String restrictions = "";
    /**
     * Set by loadPermissions; that method never leaves it null.
     */
    private volatile String permissions = "";
    /**
     * discountList receives products with a non-zero price, while branches receives products whose
     * price is exactly zero, which is what getFreeProducts returns.
     */
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList<>();
    private JSONObject settings = new JSONObject();
    private String storeId;
    /**
     * Runs checkPermissionAsync, saveProductsInBackground and syncProducts work; it must be
     * assigned before any of them is called, or submit throws NullPointerException.
     *
     * A cached pool creates threads on demand and reuses idle ones, so one instance owns one pool
     * for its whole life.
     */
    private ExecutorService executor;
    private final CopyOnWriteArrayList branches = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList deviceList = new CopyOnWriteArrayList();
    /**
     * Null means not loaded yet: getSettings then calls loadCompany(), while resetSettings
     * replaces it with an empty Company instead of null.
     */
    private ClientModels.Company company = null;
    /**
     * orderCategories holds every Item given to addStatuses, and the two lists below hold only the
     * items whose code falls in the 1000s and 2000s ranges.
     */
    private final CopyOnWriteArrayList orderCategories = new CopyOnWriteArrayList();

    private final CopyOnWriteArrayList categoryOneList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList categoryTwoList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList accountsList = new CopyOnWriteArrayList();
    private final ConcurrentHashMap    productsById        = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList productVariants     = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    productVariantsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByCode      = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByBarcode   = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByName      = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByArticle   = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList stores              = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    storesById          = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    categoryGroupsById  = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList suppliers           = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList registers           = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    registersById       = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    shiftsById          = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet  noSendOrders        = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList categorySettings    = new CopyOnWriteArrayList<>();
    private final MutableLiveData      liveData            = new MutableLiveData();
    private final CopyOnWriteArrayList userOrderCategories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList extraItems          = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList extraEntries        = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoryZeroList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap optionMap = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<CategorySettings> restrictionsList = new CopyOnWriteArrayList<>();

    /**
     * Names of files under getCacheDir(); each holds one serialized object: the product ArrayList,
     * the printer as a JSON string, a list of log JSON strings, the permissions text, and the
     * unsent order ids read back as a Collection.
     */
    private static final String FILE_CASH_MENU = "cache_products";
    private static final String FILE_CASH_PRINTER = "cache_printer";
    private static final String FILE_CASH_JOURNAL = "cache_logs";
    private static final String FILE_CASH_PERMISSIONS = "cache_permissions";
    private static final String FILE_CASH_NOSEND_ORDERS = "cache_nosend_orders";
    private final ConcurrentHashMap accountMap = new ConcurrentHashMap();
    private volatile String restrictionsText = "";
    private final ConcurrentHashMap accountsByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap discountsByName = new ConcurrentHashMap<>();
    private JSONObject jsonCache = new JSONObject();
    private String cacheKey;

    /**
     * The prefix is joined with AppPrefs.getClient(), so each client has its own key and
     * clearSyncTimestamp removes only the current client's entry.
     */
    private static final String PREF_SYNC_ITEMS_TIMESTAMP = "pref_sync_timestamp_";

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
        cache.addProducts(list);
        return list;
    }

    /**
     * Writes the list object itself, so every element must be Serializable; otherwise the write
     * throws NotSerializableException, which is printed and leaves the file partial.
     */
    public static void saveStaff(ArrayList list) {
        getInstance().addProducts(list);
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
        this.clearShifts();
        this.clearRestrictions();
        this.clearNoSendOrders();
        this.clearAccounts();
        this.clearPrinter();
        this.clearCategoryLists();
        this.clearStaff();
        this.clearPendingOrders();
        this.clearSettings();
        this.clearSessionData();
        this.clearRegisters();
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

    /**
     * Matches by the nine-digit tail first, then, only when the query is international, also
     * requires stripCacheSuffix to agree for stored numbers that are international as well. Stored
     * numbers that are not international match on the tail alone. Returns null for a null phone,
     * for an empty tail, or when no number matches.
     */
    public static ClientModels.Client findClient(String phone) {
        if (phone == null) return null;
        String client = tailKey(phone);
        if (client.isEmpty()) return null;

        boolean strict = isInternationalNumber(phone);
        String client2 = stripCacheSuffix(phone);

        DataCache cc = getInstance();
        // Only the loading step is locked; the loop below walks the CopyOnWriteArrayList without
        // the lock, over a snapshot taken when iteration starts.
        synchronized (clientsLock) {
            cc.ensureClients();
        }
        for (ClientModels.Client c : (CopyOnWriteArrayList<ClientModels.Client>) cc.clients) {
            ArrayList numbers = c.getPhones();
            if (numbers == null) continue;
            for (String number : (ArrayList<String>) numbers) {
                if (number == null) continue;
                if (!tailKey(number).equals(client)) continue;
                if (strict && isInternationalNumber(number)) {
                    if (!stripCacheSuffix(number).equals(client2)) continue;
                }
                // The first matching client in list order wins, even if a later client also
                // matches.
                return c;
            }
        }
        return null;
    }

    public static List getTaxes() {
        DataCache cache = getInstance();
        // An empty list triggers a reload from disk on this call, and on every later call for as
        // long as the list stays empty.
        if (cache.optionList.isEmpty()) {
            loadTaxes();
        }
        return new ArrayList(cache.optionList);
    }

    public static List loadTaxes() {
        DataCache cache = getInstance();
        List tmpList = new ArrayList();
        File file = new File(getCacheDir(), "cache_taxes");

        // A missing or unreadable file is not an error: the in-memory taxes are then set to an
        // empty list.
        if (file.exists() && file.canRead()) {
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file));
                Object obj = input.readObject();
                // Only an ArrayList is accepted; any other stored object leaves the result empty
                // without deleting the file.
                if (obj instanceof ArrayList) {
                    tmpList.addAll((ArrayList) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any read or deserialisation failure deletes the file, so a broken cache is
                // dropped and the next load starts from empty.
                if (!file.delete()) {
                    Logger.info("Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs on every path, including empty results, so the in-memory taxes always match what
        // this load found.
        cache.addTaxes(tmpList);
        return tmpList;
    }

    public static void saveTaxes(ArrayList options) {
        DataCache cache = getInstance();
        cache.addTaxes(options);
        // Memory is updated on the calling thread and the file is written later on the executor,
        // so getTaxes sees the new list at once; executor must be non-null here or submit throws
        // NullPointerException.
        cache.executor.submit(() -> saveGroupItems(cache, options));
    }

    private void clearCategorySettings() {
        this.categoriesSettings.clear();
    }

    /**
     * Looks up by the client phone first and falls back to ref.getPhone(); on that fallback the
     * phone must be non-null, because ConcurrentHashMap rejects null keys.
     */
    public static ClientModels.Client findClientForRequest(ClientRef ref) {
        DataCache cc = getInstance();
        synchronized (clientsLock) {
            cc.ensureClients();
        }
        ClientModels.Client client = null;
        if (ref.getClientPhone() != null) {
            client = (ClientModels.Client) cc.cachedItems.get(ref.getClientPhone());
        }
        if (client == null) {
            client = (ClientModels.Client) cc.cachedItems.get(ref.getPhone());
        }
        return client;
    }


    public static Map getOrderCategoriesMap() {
        DataCache cache = getInstance();
        if (cache.categorySettingsMap.isEmpty()) {
            loadTaxes();
        }
        return new HashMap(cache.categorySettingsMap);
    }

    public static List loadOrderCategories() {
        DataCache cache = getInstance();
        List tmpList = new ArrayList();
        // This file holds the categories as the string form of a JSON array, which is parsed back
        // with CategoryJson.parseList.
        File file = new File(getCacheDir(), "cache_user_order_categories");

        if (file.exists() && file.canRead()) {
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file));
                Object obj = input.readObject();

                if (obj != null) {
                    // String.valueOf turns the stored object back into the JSON text; a malformed
                    // string throws and the file is deleted in the catch below.
                    tmpList.addAll(CategoryJson.parseList(new JSONArray(String.valueOf(obj))));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.error( "Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        cache.addStatuses(tmpList);
        return tmpList;
    }

    /**
     * Deletes the old file before writing; a failed delete is only logged and writing still goes
     * ahead, and write errors are printed, not thrown.
     */
    private void writeTaxesFile(ArrayList cToSave) {
        File file = new File(getCacheDir(), "cache_taxes");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.error( "Файл не удалился: " + file.getAbsolutePath());
            }
        }
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(cToSave);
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
     * Clears all client structures under the lock so a reader inside ensureClients() never sees
     * them half-cleared; resetting config makes resolveClient fall back to its argument.
     */
    private void clearClients() {
        synchronized (clientsLock) {
            this.clients.clear();
            this.clientsById.clear();
            this.cachedItems.clear();
            this.config = null;
        }
    }

    public static List getClients() {
        DataCache cc = getInstance();
        synchronized (clientsLock) {
            cc.ensureClients();
            return new ArrayList(cc.clients);
        }
    }

    public static List getOrderCategories() {
        DataCache cc = getInstance();
        if (cc.orderCategories.isEmpty()) {
            loadOrderCategories();
        }
        return new ArrayList(cc.orderCategories);
    }

    public static List loadVats() {
        DataCache cache = getInstance();
        List tmpList = new ArrayList();
        File file = new File(getCacheDir(), "cache_vats");

        if (file.exists() && file.canRead()) {
            ObjectInputStream input = null;
            try {
                input = new ObjectInputStream(new FileInputStream(file));
                Object obj = input.readObject();
                // Unlike loadTaxes, any Collection is accepted here.
                if (obj instanceof Collection) {
                    tmpList.addAll((Collection) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!file.delete()) {
                    Logger.error( "Файл не удалился: " + file.getAbsolutePath());
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        cache.setVatsList(tmpList);
        return tmpList;
    }

    public static void saveOrderCategories(JSONArray array) {
        DataCache cache = getInstance();
        // The in-memory categories are replaced before any file work, so they hold the new data
        // even if writing the file fails.
        cache.addStatuses(CategoryJson.parseList(array));

        File file = new File(getCacheDir(), "cache_user_order_categories");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.error( "Файл не удалился: " + file.getAbsolutePath());
            }
        }

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            if (array == null) {
                return;
            }

            // Stored as the JSON string, not as the JSONArray object, matching how
            // loadOrderCategories reads it back.
            oos.writeObject(array.toString());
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

    private void resetSettings() {
        this.company = new ClientModels.Company();
    }

    public static Map getClientsById() {
        DataCache cc = getInstance();
        synchronized (clientsLock) {
            cc.ensureClients();
            return new HashMap(cc.clientsById);
        }
    }

    /**
     * The emptiness check is on orderCategories, but the list returned is categoryTwoList;
     * getOrderCategoryNames does the same with categoryOneList.
     */
    public static List getOrderGroups() {
        DataCache cache = getInstance();
        if (cache.orderCategories.isEmpty()) {
            loadOrderCategories();
        }
        return new ArrayList(cache.categoryTwoList);
    }

    // Merges the unsent-clients backup file with the live client list in both directions.
    private void restoreUnsentClients() {
        ArrayList unsent = loadClients();
        HashSet fileUuids = new HashSet();
        ArrayList toRemove = new ArrayList();

        // First pass: for each client in the file, note its uuid and either queue it for removal
        // (a live copy exists and is already sent) or restore it (no live copy and not yet sent).
        for (ClientModels.Client clFromFile : (ArrayList<ClientModels.Client>) unsent) {
            if (clFromFile == null) continue;
            fileUuids.add(clFromFile.getUuid());
            ClientModels.Client liveCopy = (ClientModels.Client) this.clientsById.get(clFromFile.getUuid());

            if (liveCopy != null) {
                if (liveCopy.isSent()) {
                    toRemove.add(clFromFile.getUuid());
                }
                // A live copy always wins over the file entry, whether or not it has been sent.
                continue;
            }

            if (!clFromFile.isSent()) {
                Logger.info("Неотправленный клиент " + clFromFile.getName() + " восстановлен из cache_clients_unsent");
                this.clients.add(clFromFile);
                this.clientsById.put(clFromFile.getUuid(), clFromFile);

                String ph = clFromFile.getPhone();
                if (!TextUtils.isEmpty(ph)) {
                    this.cachedItems.put(ph, clFromFile);
                }
            }
        }

        boolean fileChanged = false;
        // Second pass: an unsent live client whose uuid is not in the file is appended. For
        // example, if the file holds uuids {a} and live unsent clients are a and b, b is added and
        // the file is rewritten with a and b.
        for (ClientModels.Client cl : (CopyOnWriteArrayList<ClientModels.Client>) this.clients) {
            if (cl == null || cl.isSent()) continue;
            if (!fileUuids.contains(cl.getUuid())) {
                Logger.info("Страховочный файл потерял клиента " + cl.getName() + " — возвращаем");
                unsent.add(cl);
                fileChanged = true;
            }
        }
        if (fileChanged) {
            saveUnsentClients(unsent);
        }

        // Runs last and takes its own fresh loadClients() result, so it works on the list as saved
        // just above rather than on the in-memory copy.
        removeSentClients(toRemove);
    }

    public static void saveVats(ArrayList options) {
        DataCache cache = getInstance();
        // Unlike saveTaxes, the file is written on the calling thread, so this blocks until the
        // write finishes.
        cache.setVatsList(options);

        File file = new File(getCacheDir(), "cache_vats");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.error( "Файл не удалился: " + file.getAbsolutePath());
            }
        }

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(options);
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

    private void clearMenuItems() {
        this.categories.clear();
    }

    public static ClientModels.Company getSettings() {
        DataCache cache = getInstance();
        if (cache.company == null) {
            loadCompany();
        }
        return cache.company;
    }

    public static List getOrderCategoryNames() {
        DataCache cache = getInstance();
        if (cache.orderCategories.isEmpty()) {
            loadOrderCategories();
        }
        return new ArrayList(cache.categoryOneList);
    }

    // Stale when the last sync is more than 12 hours away from now.
    public static boolean isSyncStale() {
        long now = Clock.now();
        long saved = getSyncTimestamp();
        // Math.abs makes a saved time in the future count too: a timestamp 13 hours ahead of now
        // is also stale.
        return Math.abs(now - saved) > 43200000L;
    }

    public static void saveSyncTimestamp(long value)
    {
        SharedPreferences pref = LibApp.getPreferences();
        if(pref != null){
            // The key includes the client, as getSyncTimestamp reads it; when
            // preferences are unavailable nothing is stored and only an error is logged.
            pref.edit().putLong("pref_sync_timestamp_" + AppPrefs.getClient(), value).apply();
        } else {
            Logger.error( "pref == null");
        }
    }

    private void clearProducts() {
        synchronized (documentsLock) {
            this.documents2.clear();
            this.documentsById.clear();
        }
    }

    public static ClientModels.Client getDefaultClient() {
        return resolveClient(new ClientModels.Client());
    }

    /**
     * A null or empty key returns a new empty list without touching the cache; otherwise an empty
     * categoryList triggers loadAll() first.
     */
    public static List getProductsByKey(String key) {
        if (key != null && !key.isEmpty()) {
            DataCache cc = getInstance();
            if (cc.categoryList.isEmpty()) {
                loadAll();
            }
            List list = (List) cc.modificationsByKey.get(key);
            // Callers always get a new list, empty when the key has no entry, never null.
            return list != null ? new ArrayList(list) : new ArrayList();
        } else {
            return new ArrayList();
        }
    }

    private void notifyProductsUpdated() {
        Context context = LibApp.getContext();

        context.sendBroadcast(new Intent("products_updated"));
    }

    /**
     * Removes every stored entry with the same uuid, walking backwards so removals do not shift
     * the indexes still to be checked, then appends the client. The result holds exactly one entry
     * for it, at the end.
     */
    private void updateClient(ClientModels.Client client) {
        ArrayList unsent = loadClients();

        for (int i = unsent.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(((ClientModels.Client) unsent.get(i)).getUuid(), client.getUuid())) {
                unsent.remove(i);
            }
        }

        unsent.add(client);
        saveUnsentClients(unsent);
    }

    private void clearUserIds() {
        this.accountIds.clear();
    }

    /**
     * Holds clientsLock while reading config so the value comes after ensureClients() has run;
     * returns originalClient unchanged when config is null.
     */
    public static ClientModels.Client resolveClient(ClientModels.Client originalClient) {
        DataCache cc = getInstance();
        synchronized (clientsLock) {
            cc.ensureClients();
            if (cc.config != null) {
                return cc.config;
            }
        }
        return originalClient;
    }

    public static List getVats() {
        DataCache cc = getInstance();
        if (cc.accountsList.isEmpty()) {
            loadVats();
        }
        return new ArrayList(cc.accountsList);
    }

    public static void refreshCache() {
        DataCache cc = getInstance();
        cc.refreshAll();
    }

    /**
     * Returns early for an empty uuid set or an empty file, and saves only when at least one entry
     * was removed, so the file is not rewritten needlessly.
     */
    private void removeSentClients(Collection sentUuids) {
        if (sentUuids.isEmpty()) {
            return;
        }
        ArrayList unsent = loadClients();
        if (unsent.isEmpty()) {
            return;
        }
        boolean changed = false;

        for (int i = unsent.size() - 1; i >= 0; i--) {
            if (sentUuids.contains(((ClientModels.Client) unsent.get(i)).getUuid())) {
                unsent.remove(i);
                changed = true;
            }
        }

        if (changed) {
            saveUnsentClients(unsent);
        }
    }

    private void clearPendingOrders() {
        this.categoryGroups.clear();
        this.categoryGroupsByName.clear();
    }

    public static List getCategories() {
        DataCache cc = getInstance();
        if (cc.categories.isEmpty()) {
            loadCategories();
        }
        return new ArrayList(cc.categories);
    }

    public static boolean hasCacheFile(String key) {
        File file;
        // A null key throws NullPointerException, since switch on a String calls hashCode.
        switch (key) {
            case "cache_profiles":
                // Only "cache_profiles" lives under getCacheDataDir(context); every other key is
                // looked up in getCacheDir(), then in getExternalCacheDir().
                file = new File(getCacheDataDir(LibApp.getContext()), key);
                break;
            default: {
                file = new File(getCacheDir(), key);
                if (!file.exists()) file = new File(getExternalCacheDir(), key);
                break;
            }
        }
        return file.exists();
    }

    // Numbers are compared by their last nine digits.
    private static String tailKey(String phone) {
        String ke = digitsOnly(phone);
        // Keeps the last nine characters of digitsOnly's result. For example "79161234567" gives
        // "161234567", while an eight-character result is returned whole.
        if (ke.length() > 9) {
            return ke.substring(ke.length() - 9);
        } else {
            return ke;
        }
    }

    private static File getUnsentClientsFile() {
        return new File(getCacheDir(), "cache_clients_unsent");
    }

    private void clearPendingSync() {
        this.logs.clear();
    }

    // ── Init / singleton ──────────────────────────────────────────────────────

    public static void init(Context context, String storeId) {
        if (instance == null || !TextUtils.equals(instance.storeId, storeId)) {
            synchronized (initLock) {
                if (instance == null || !TextUtils.equals(instance.storeId, storeId)) {
                    instance = new DataCache(context, storeId);
                }
            }
        }
    }

    public static DataCache getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void createDirectories(Context context, String folderName) {
        if (!(cacheDir = new File(getCacheDataDir(context), folderName)).exists() && !cacheDir.mkdir()) {
            Logger.error("Папка не создалась: " + cacheDir.getAbsolutePath());
        }
        if (!(backupDir = new File(getExternalDataDir(context), folderName)).exists() && !backupDir.mkdir()) {
            Logger.error("Папка не создалась: " + backupDir.getAbsolutePath());
        }
    }

    // Reports whether the cache stored under the given key holds any data.
    public static boolean isCacheLoaded(String key) {
        DataCache cacheInstance = getInstance();
        switch (key) {
            case "cache_stores":
                return !cacheInstance.bonusList.isEmpty();
            case "cache_restrictions":
                return !cacheInstance.restrictions.isEmpty();
            case "cache_categories_settings":
                return !cacheInstance.categoriesSettings.isEmpty();
            case "cache_nosend_orders":
                return !cacheInstance.accountIds.isEmpty();
            case "cache_printer":
                return cacheInstance.printer != null;
            case "cache_logs":
                return !cacheInstance.logs.isEmpty();
            case "cache_discounts":
                return !cacheInstance.discounts.isEmpty();
            case "cache_suppliers":
                return !cacheInstance.categoriesList.isEmpty();
            case "cache_accounts":
                return !cacheInstance.accounts.isEmpty();
            case "cache_user_order_categories":
                return !cacheInstance.orderCategories.isEmpty();
            case "cache_registers":
                return !cacheInstance.options.isEmpty();
            case "cache_categories":
                return !cacheInstance.categories.isEmpty();
            case "cache_staff":
                return !cacheInstance.documents.isEmpty();
            case "cache_clients":
                return !cacheInstance.clients.isEmpty();
            case "cache_documents":
                return !cacheInstance.documents2.isEmpty();
            case "cache_products":
                return !cacheInstance.categoryList.isEmpty();
            case "cache_permissions":
                return !cacheInstance.permissions.isEmpty();
            case "cache_shifts":
                return !cacheInstance.deviceList.isEmpty();
            default:
                return false;
        }
    }

    private void clearNoSendOrders() {
        accountIds.clear();
    }

    public static boolean hasNoSendOrders() {
        return !getAccountIds().isEmpty();
    }

    private void clearPermissions() {
        permissions = "";
    }

    private void clearPrinter() {
        printer = null;
    }

    private void clearProductCaches() {
        categoryList.clear();
        cacheByName.clear();
        itemsWithoutGroups.clear();
        groupsById.clear();
        categoriesById.clear();
        modificationsByKey.clear();
        categoriesByName.clear();
        accountsById.clear();
    }

    private void clearRegisters() {
        options.clear();
        optionMap.clear();
    }

    private void clearRestrictions() {
        restrictions = "";
    }

    private void clearDevices() {
        deviceList.clear();
        accountMap.clear();
    }

    public static boolean hasLastUpdateTime() {
        return getSyncTimestamp() != Long.MIN_VALUE;
    }

    // Normalized value without its last nine characters, or empty when it is not longer than that.
    private static String stripCacheSuffix(String value) {
        String normalized = digitsOnly(value);
        return normalized.length() > 9 ? normalized.substring(0, normalized.length() - 9) : "";
    }

    private static boolean isInternationalNumber(String value) {
        return value.trim().startsWith("+");
    }

    private Item findItem(String id, Set items) {
        for (Item item : (Set<Item>) items) {
            if (Objects.equals(item.getId(), id)) {
                return item;
            }
        }
        return null;
    }

    // Collects the items for the given ids together with all of their ancestors; the ids set is extended on the way.
    private ArrayList collectReachable(Set ids, Set items) {
        ArrayList<Item> result = new ArrayList<>();
        LinkedList<Item> pending = new LinkedList<>();
        for (String id : (Set<String>) ids) {
            Item item = findItem(id, items);
            if (item != null) {
                pending.add(item);
            }
        }
        result.addAll(pending);
        while (!pending.isEmpty()) {
            Item item = pending.removeLast();
            if (!ids.contains(item.getParentId())) {
                ids.add(item.getParentId());
                Item parent = findItem(item.getParentId(), items);
                if (parent != null) {
                    pending.add(parent);
                    result.add(parent);
                }
            }
        }
        return result;
    }

    private static void removeClientById(ArrayList<Client> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(list.get(i).getId(), id)) {
                list.remove(i);
                return;
            }
        }
    }

    public static boolean replaceClient(Client client) {
        DataCache cacheInstance = getInstance();
        synchronized (clientsLock) {
            cacheInstance.ensureClients();
            if (cacheInstance.clientsById.containsKey(client.getId())) {
                ArrayList<Client> updated = new ArrayList<>(cacheInstance.clients);
                removeClientById(updated, client.getId());
                updated.add(client);
                cacheInstance.updateClients(updated);
                if (!client.isLocal()) {
                    cacheInstance.updateClient(client);
                } else {
                    cacheInstance.removeSentClients(Collections.singletonList(client.getId()));
                }
                cacheInstance.writeClients(new ArrayList<>(cacheInstance.clients));
                return true;
            }
        }
        return false;
    }

    public static boolean removeClient(String id) {
        DataCache cacheInstance = getInstance();
        synchronized (clientsLock) {
            cacheInstance.ensureClients();
            ArrayList<Client> updated = new ArrayList<>(cacheInstance.clients);
            removeClientById(updated, id);
            cacheInstance.addClients(updated);
            cacheInstance.removeSentClients(Collections.singletonList(id));
            cacheInstance.writeClients(new ArrayList<>(cacheInstance.clients));
            return true;
        }
    }

    public static void saveClientAsync(Client client) {
        DataCache cacheInstance = getInstance();
        cacheInstance.executor.submit(() -> boxIsDefault(client));
    }

    private static ArrayList loadClients() {
        return readClientsFile(getUnsentClientsFile());
    }

    private static ArrayList readClientsFile(File file) {
        ArrayList<Client> clients = new ArrayList<>();
        if (!file.exists() || !file.canRead()) return clients;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            if (obj instanceof ArrayList) {
                for (Object rawClient : (ArrayList<?>) obj) {
                    if (rawClient instanceof Client) {
                        clients.add((Client) rawClient);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            File badFile = new File(file.getParentFile(), file.getName() + ".bad");
            if (badFile.exists() && !badFile.delete()) {
                Logger.error("Старый .bad не удалился: " + badFile.getAbsolutePath());
            }
            if (file.renameTo(badFile)) { Logger.error("Кэш клиентов не прочитался, отложен в " + badFile.getAbsolutePath()); }
            else { Logger.error("Кэш клиентов не прочитался и не переименовался: " + file.getAbsolutePath()); }
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return clients;
    }

    public static List getDocuments() {
        DataCache cacheInstance = getInstance();
        synchronized (documentsLock) {
            cacheInstance.ensureDocuments();
            return new ArrayList<>(cacheInstance.documents2);
        }
    }

    public static boolean hasUnsentDocuments() {
        for (Document document : (List<Document>) getDocuments()) {
            if (!document.isSent()) {
                return true;
            }
        }
        return false;
    }

    private static File getUnsentDocumentsFile() {
        return new File(getCacheDir(), "cache_documents_unsent");
    }

    private void removeDocumentsByIds(Collection<String> ids) {
        if (ids.isEmpty()) return;
        ArrayList<Document> pendingDocs = loadDocuments();
        if (pendingDocs.isEmpty()) return;
        boolean changed = false;
        for (int i = pendingDocs.size() - 1; i >= 0; i--) {
            if (ids.contains(pendingDocs.get(i).getId())) {
                pendingDocs.remove(i);
                changed = true;
            }
        }
        if (changed) saveUnsentDocuments(pendingDocs);
    }

    private void replaceDocument(Document document) {
        ArrayList<Document> pendingDocs = loadDocuments();
        for (int i = pendingDocs.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(pendingDocs.get(i).getId(), document.getId())) {
                pendingDocs.remove(i);
            }
        }
        pendingDocs.add(document);
        saveUnsentDocuments(pendingDocs);
    }

    private void removeSentDocuments() {
        ArrayList<Document> pendingDocs = loadDocuments();
        Iterator<Document> it = pendingDocs.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Document doc = it.next();
            if (doc == null) continue;
            if (doc.isSent()) {
                it.remove();
            } else {
                Document stored = (Document) documentsById.get(doc.getId());
                if (stored != null && stored.isSent() && !TextUtils.isEmpty(doc.getId())) {
                    Logger.info("Неотправленный документ " + doc.getNumber() + " пришёл с сервера — проведён");
                    it.remove();
                } else {
                    continue;
                }
            }
            changed = true;
        }
        if (changed) saveUnsentDocuments(pendingDocs);
    }

    private static ArrayList loadDocuments() {
        return readDocumentsFile(getUnsentDocumentsFile());
    }

    private static ArrayList readDocumentsFile(File file) {
        ArrayList<Document> docs = new ArrayList<>();
        if (!file.exists() || !file.canRead()) return docs;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            Object obj = ois.readObject();
            if (obj instanceof ArrayList) {
                ArrayList<?> loaded = (ArrayList<?>) obj;
                if (!loaded.isEmpty()) {
                    Object first = loaded.get(0);
                    if (first instanceof String) {
                        for (String jsonString : new ArrayList<String>((ArrayList<String>) obj)) {
                            if (jsonString == null) continue;
                            try {
                                Document doc = Document.fromJson(new JSONObject(jsonString));
                                if (doc != null) {
                                    docs.add(doc);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (first instanceof Document) {
                        docs.addAll((ArrayList<? extends Document>) obj);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            File badFile = new File(file.getParentFile(), file.getName() + ".bad");
            if (badFile.exists() && !badFile.delete()) {
                Logger.error("Старый .bad не удалился: " + badFile.getAbsolutePath());
            }
            if (file.renameTo(badFile)) { Logger.error("Кэш документов не прочитался, отложен в " + badFile.getAbsolutePath()); }
            else { Logger.error("Кэш документов не прочитался и не переименовался: " + file.getAbsolutePath()); }
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return docs;
    }

    public static HashSet getHiddenCategories() {
        DataCache cacheInstance = getInstance();
        CopyOnWriteArraySet set = cacheInstance.hiddenCategories;
        if (set == null || set.isEmpty()) {
            loadHiddenCategories();
        }
        return new HashSet<>(cacheInstance.hiddenCategories);
    }

    public static CategoryGroup getTableByName(String id) {
        DataCache cacheInstance = getInstance();
        if (cacheInstance.categoryGroupsByName.isEmpty()) {
            loadIntegrations();
        }
        return (CategoryGroup) cacheInstance.categoryGroupsByName.get(id);
    }

    public static List getCategoryGroups() {
        DataCache cacheInstance = getInstance();
        if (cacheInstance.categoryGroups.isEmpty()) {
            loadIntegrations();
        }
        return new ArrayList<>(cacheInstance.categoryGroups);
    }

    public static List getLogs() {
        DataCache cacheInstance = getInstance();
        if (cacheInstance.logs.isEmpty()) {
            loadLogs();
        }
        return new ArrayList<>(cacheInstance.logs);
    }

    public static void addDocument(Document document) {
        DataCache cacheInstance = getInstance();
        synchronized (documentsLock) {
            cacheInstance.ensureDocuments();
            cacheInstance.removeDocument(document.getId());
            cacheInstance.documents2.add(document);
            cacheInstance.documentsById.put(document.getId(), document);
            if (document.isSent()) {
                cacheInstance.removeDocumentsByIds(Collections.singletonList(document.getId()));
            } else {
                cacheInstance.replaceDocument(document);
            }
            cacheInstance.saveDocuments(new ArrayList<>(cacheInstance.documents2));
        }
    }

    public static void saveDocumentAsync(Document document) {
        DataCache cacheInstance = getInstance();
        cacheInstance.executor.submit(() -> {
            persistProductInBackground(document);
        });
    }

    /**
     * Writes to a sibling .tmp file and only then renames it onto destFile, so an interrupted
     * write leaves the previous destFile in place instead of a truncated one. Exceptions are
     * printed and swallowed, and the caller gets no result.
     */
    private static void writeAtomically(File destFile, Serializable data, boolean useFsync) {
        File tmpFile = new File(destFile.getParentFile(), destFile.getName() + ".tmp");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        boolean written = false;
        try {
            fos = new FileOutputStream(tmpFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.flush();
            // Forces the file contents to the storage device before the rename, so the rename
            // cannot become durable ahead of the data.
            if (useFsync) {
                fos.getFD().sync();
            }
            written = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the ObjectOutputStream also closes fos beneath it, so fos is closed directly
            // only when the object stream was never built.
            if (oos != null) {
                try { oos.close(); } catch (IOException e) { e.printStackTrace(); }
            } else if (fos != null) {
                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        // On any failure the partial .tmp is removed and destFile is left untouched.
        if (!written) {
            // Удаляем временный файл если остался
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    Logger.e("Временный файл не удалился: " + tmpFile.getAbsolutePath());
                }
            }
            return;
        }
        // Атомарное замещение или fallback
        if (!tmpFile.renameTo(destFile)) {
            if (destFile.exists()) {
                if (!destFile.delete()) {
                    Logger.e("Файл не удалился: " + destFile.getAbsolutePath());
                }
            }
            if (!tmpFile.renameTo(destFile)) {
                Logger.e("Файл кэша не переименовался: " + tmpFile.getAbsolutePath());
            }
        }
    }

    /**
     * Empties in-memory collections only; no file is touched.
     */
    private void clearSessionData() {
        documents.clear();
        productMap.clear();
        discountList.clear();
        branches.clear();
    }

    /**
     * Fills accountIds through getNosendOrders when it is empty and returns a HashSet copy, so
     * later changes to the cache don't show through. While it stays empty, every call tries the
     * load again.
     */
    public static Set getAccountIds() {
        DataCache instance = DataCache.getInstance();
        if (instance.accountIds.isEmpty()) {
            DataCache.getNosendOrders();
        }
        return new HashSet<>(instance.accountIds);
    }

    /**
     * Wraps addClient so its result comes back as a boxed Boolean.
     */
    private static Boolean addClientTask(Client client) {
        return addIntegration(client);
    }

    /**
     * Under documentsLock this loads documents if none are cached, drops any entry with the same
     * id from the list and the map, adds the document to both, passes that id to
     * removeDocumentsByIds, then saves a snapshot of documents2. It always returns true.
     */
    public static boolean addDocument2(Document document) {
        DataCache instance = DataCache.getInstance();
        synchronized (documentsLock) {
            instance.ensureDocuments();
            instance.removeDocument(document.getId());
            instance.documents2.add(document);
            instance.documentsById.put(document.getId(), document);
            instance.removeDocumentsByIds(Collections.singletonList(document.getId()));
            // The copy gives saveDocuments a fixed list to iterate while other threads may change
            // documents2.
            instance.saveDocuments(new ArrayList<>(instance.documents2));
            return true;
        }
    }

    /**
     * Converts each Document to its JSON string and serializes the ArrayList of strings, so the
     * file holds text rather than Document objects. Null entries are skipped silently. A document
     * whose toJson throws or returns null is logged by number and id and left out, so one bad
     * document doesn't block the rest: three documents where the second fails give a two-element
     * file.
     */
    private void writeDocuments(File file, List list, boolean useFsync) {
        ArrayList serialized = new ArrayList<>(list.size());
        for (Document document : (List<Document>) list) {
            if (document == null) {
                continue;
            }
            String json;
            try {
                json = document.toJson();
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
            if (json == null) {
                Logger.e("Документ " + document.getNumber() + " (" + document.getId()
                        + ") не сериализовался — пропущен");
                continue;
            }
            serialized.add(json);
        }
        writeAtomically(file, serialized, useFsync);
    }

    private void clearBonuses() {
        bonusList.clear();
        orderMap.clear();
    }

    /**
     * Builds a cache_data folder inside the app's private data directory; mkdir creates only that
     * last level, and a failure is only logged, so the returned File may not exist.
     */
    public static File getCacheDataDir(Context context) {
        String path = context.getApplicationInfo().dataDir + File.separator + "cache_data";
        File dir = new File(path);
        if (!(dir.exists()) && !dir.mkdir()) {
            Logger.e("Папка не создалась: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private static Boolean addDocumentTask(Document document) {
        return addDocument3(document);
    }

    /**
     * Every given id leaves the list and the map, but only ids whose cached document is already
     * sent also go to removeDocumentsByIds. Example: ids {A, B} with A sent and B unsent give
     * idsToPurge [A], while both leave documents2. An id with no cached document only goes through
     * removeDocument.
     */
    public static boolean removeDocuments(Set documentIds) {
        DataCache instance = DataCache.getInstance();
        synchronized (documentsLock) {
            instance.ensureDocuments();
            ArrayList idsToPurge = new ArrayList<>();
            for (String docId : (Set<String>) documentIds) {
                // The lookup must come before removeDocument, which deletes the map entry it
                // reads.
                Document doc = (Document) instance.documentsById.get(docId);
                if (doc != null && doc.isSent()) {
                    idsToPurge.add(docId);
                }
                instance.removeDocument(docId);
            }
            instance.removeDocumentsByIds(idsToPurge);
            instance.saveDocuments(new ArrayList<>(instance.documents2));
        }
        return true;
    }

    /**
     * An empty list deletes the file instead of writing an empty one, so a missing file means no
     * unsent clients; a non-empty list is written atomically with fsync.
     */
    private void saveUnsentClients(ArrayList list) {
        File file = getUnsentClientsFile();
        if (list.isEmpty()) {
            if (file.exists() && !file.delete()) {
                Logger.e("Файл неотправленных клиентов не удалился: " + file.getAbsolutePath());
            }
            return;
        }
        writeAtomically(file, list, true);
    }

    private void clearCategories() {
        categoriesList.clear();
        categoriesMap.clear();
    }

    /**
     * Throws unless the instance exists. If cacheDir was never set or has vanished from disk,
     * createDirectories runs with the app context and the current client, and the field is read
     * again.
     */
    public static File getCacheDir() {
        if (!DataCache.isInitialized()) {
            throw new IllegalStateException("LibCache is not inited. Call init() before.");
        }
        DataCache instance = DataCache.getInstance();
        File dir = instance.cacheDir;
        if (dir == null || !dir.exists()) {
            instance.createDirectories(LibApp.getAppContext(), AppPrefs.getClient());
            dir = instance.cacheDir;
        }
        return dir;
    }

    private static Boolean removeClientTask(String id) {
        return removeClient(id);
    }

    /**
     * The incoming list wins: its non-null clients are kept in order, then cached clients that are
     * unsent and whose uuid is absent from it are appended, so local clients not yet uploaded are
     * not lost. Example: incoming [u1, u2] and cache [u2 unsent, u3 unsent, u4 sent] give [u1, u2,
     * u3].
     */
    private void updateClients(List list) {
        ensureClients();
        ArrayList merged = new ArrayList<>(list.size());
        HashSet uuids = new HashSet<>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Client client = (Client) iterator.next();
            if (client == null) {
                continue;
            }
            merged.add(client);
            uuids.add(client.getUuid());
        }
        // Неотправленные клиенты, которых нет в новом списке, остаются в кэше
        for (Client client : (CopyOnWriteArrayList<Client>) clients) {
            if (client != null && !client.isSent() && !uuids.contains(client.getUuid())) {
                Logger.warn("Неотправленный клиент " + client.getName()
                        + " отсутствует в новом списке — оставляем в кэше");
                merged.add(client);
                uuids.add(client.getUuid());
            }
        }
        addClients(merged);
        onClientsUpdated();
    }

    private void onClientsUpdated() {
        liveData.postValue("cache_clients");
    }

    /**
     * Same rule as saveUnsentClients: an empty list deletes the file, and a non-empty list goes
     * through writeDocuments with fsync.
     */
    private void saveUnsentDocuments(List list) {
        File file = getUnsentDocumentsFile();
        if (list.isEmpty()) {
            if (file.exists() && !file.delete()) {
                Logger.e("Файл неотправленных не удалился: " + file.getAbsolutePath());
            }
            return;
        }
        writeDocuments(file, list, true);
    }

    private void clearSettings() {
        optionList.clear();
        categorySettingsMap.clear();
    }

    /**
     * Mirrors getCacheDir for backupDir, with the same init check and the same recreation through
     * createDirectories.
     */
    public static File getExternalCacheDir() {
        if (!DataCache.isInitialized()) {
            throw new IllegalStateException("LibCache is not inited. Call init() before.");
        }
        DataCache instance = DataCache.getInstance();
        File dir = instance.backupDir;
        if (dir == null || !dir.exists()) {
            instance.createDirectories(LibApp.getAppContext(), AppPrefs.getClient());
            dir = instance.backupDir;
        }
        return dir;
    }

    private static CopyOnWriteArrayList createList(String key) {
        return new CopyOnWriteArrayList<>();
    }

    /**
     * Order matters: the current cache is loaded, then reset and replaced with the new list, and
     * restoreUnsentDocuments runs last, so unsent documents from the unsent file that the new list
     * lacks are appended after the swap rather than wiped by it. onDocumentsUpdated fires before
     * that restore.
     */
    private void storeDocuments(List list) {
        ensureDocuments();
        clearProducts();
        addDocuments(list);
        onDocumentsUpdated();
        restoreUnsentDocuments();
    }

    private void onDocumentsUpdated() {
        liveData.postValue("cache_documents");
    }

    private void clearCategoryLists() {
        orderCategories.clear();
        categoryOneList.clear();
        categoryTwoList.clear();
    }

    /**
     * Uses the app-specific external files directory; a failed mkdir is only logged.
     */
    public static File getExternalDataDir(Context context) {
        String path = "" + context.getExternalFilesDir(null);
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdir()) {
            Logger.e("Папка не создалась: " + dir.getAbsolutePath());
        }
        return dir;
    }

    private static void saveClientsTask(ArrayList list) {
        saveClients(list);
    }

    /**
     * Appends to both documents2 and documentsById each document from the unsent file that is
     * non-null, not sent, and not already cached by id, so nothing in the new list is duplicated.
     * Returns whether anything was added.
     */
    private boolean restoreUnsentDocuments() {
        boolean restored = false;
        for (Document document : (ArrayList<Document>) loadDocuments()) {
            if (document != null && !document.isSent() && !documentsById.containsKey(document.getId())) {
                Logger.warn("Неотправленный документ " + document.getNumber()
                        + " восстановлен из cache_documents_unsent");
                documents2.add(document);
                documentsById.put(document.getId(), document);
                restored = true;
            }
        }
        return restored;
    }

    private void clearAccounts() {
        accountsList.clear();
    }

    public static String getPermissions() {
        DataCache instance = DataCache.getInstance();
        if (instance.permissions.isEmpty()) {
            loadPermissions();
        }
        return instance.permissions;
    }

    /**
     * Takes the snapshot under clientsLock, so a concurrent client change cannot land halfway
     * through the copy being written.
     */
    private static void persistClients(DataCache cache) {
        synchronized (clientsLock) {
            cache.writeClients(new ArrayList<>(cache.clients));
        }
    }

    /**
     * Updates memory first, then rewrites cache_accounts in the backup directory by deleting the
     * old file and writing a fresh one directly, without the .tmp and rename steps of
     * writeAtomically. Write errors are printed and swallowed.
     */
    public static void saveAccounts(ArrayList accounts) {
        DataCache.getInstance().storeAccounts(accounts);
        File file = new File(getExternalCacheDir(), "cache_accounts");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.e("Файл не удалился: " + file.getAbsolutePath());
            }
        }
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(new FileOutputStream(file));
            stream.writeObject(accounts);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every list entry with this id, not just the first. Iterating a CopyOnWriteArrayList
     * walks a snapshot, so removing inside the loop does not throw. TextUtils.equals also matches
     * two null ids.
     */
    private void removeDocument(String id) {
        for (Document document : (CopyOnWriteArrayList<Document>) documents2) {
            if (TextUtils.equals(document.getId(), id)) {
                documents2.remove(document);
            }
        }
        documentsById.remove(id);
    }

    /**
     * Loads the printer on first request and returns a new Printer built from the cached one, or
     * an empty Printer if none is cached, so the result is never null and the cached object itself
     * is never handed out.
     */
    public static Printer getPrinter() {
        DataCache instance = DataCache.getInstance();
        Log.v("CACHE", "getPrinter");
        if (instance.printer == null) {
            Log.v("CACHE", "printer == null, load");
            loadPrinter();
        }
        return instance.printer != null ? new Printer(instance.printer) : new Printer();
    }

    private static void persistDocuments(DataCache cache) {
        synchronized (documentsLock) {
            cache.saveDocuments(new ArrayList<>(cache.documents2));
        }
    }

    /**
     * Updates memory, then replaces cache_bonus in the cache directory by delete-then-write,
     * storing the bonus as its string form.
     */
    public static void saveBonus(JSONObject bonus) {
        DataCache.getInstance().setSettings(bonus);
        File file = new File(getCacheDir(), "cache_bonus");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.e("Файл не удалился: " + file.getAbsolutePath());
            }
        }
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(new FileOutputStream(file));
            stream.writeObject(bonus.toString());
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void ensureClients() {
        if (clients.isEmpty()) {
            reloadClients();
        }
    }

    private static void storeDocumentsTask(DataCache cache, ArrayList list) {
        cache.storeDocuments(list);
    }

    /**
     * Same delete-then-write pattern as saveBonus, storing the whole categories list in
     * cache_categories in the cache directory.
     */
    public static void saveCategories(ArrayList categories) {
        DataCache.getInstance().addCategories(categories);
        File file = new File(getCacheDir(), "cache_categories");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.e("Файл не удалился: " + file.getAbsolutePath());
            }
        }
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(new FileOutputStream(file));
            stream.writeObject(categories);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty documents2 counts as not loaded, so if every document has been removed, the next
     * call reloads from disk.
     */
    private void ensureDocuments() {
        if (documents2.isEmpty()) {
            reloadDocuments();
        }
    }

    private static void saveDocumentsAsync(ArrayList list, boolean useFsync) {
        saveProducts(list, useFsync);
    }

    /**
     * Writes cache_categories_settings to the backup directory rather than the cache directory,
     * using the same delete-then-write pattern as saveAccounts.
     */
    public static void saveCategorySettings(ArrayList categorySettings) {
        DataCache.getInstance().addCategoryNames(categorySettings);
        File file = new File(getExternalCacheDir(), "cache_categories_settings");
        if (file.exists()) {
            if (!file.delete()) {
                Logger.e("Файл не удалился: " + file.getAbsolutePath());
            }
        }
        ObjectOutputStream stream = null;
        try {
            stream = new ObjectOutputStream(new FileOutputStream(file));
            stream.writeObject(categorySettings);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void storeAccounts(List<Account> list) {
        clearShifts();
        if(list != null) {
            accounts.addAll(list);
            for (Discount account: list) {
                discountsById.put(account.getId(), account);
            }
        }
    }

    public static List getCategoriesByName(String id) {

        DataCache instance = getInstance();
        if(instance.categoriesByName.isEmpty()) loadAll();
        List list = (List) instance.categoriesByName.get(id);
        return list != null ? new ArrayList(list) : null;
    }

    private static void saveCategories(DataCache instance,
                                       ArrayList accounts) {
        instance.saveProductsFile(accounts);
    }

    public static void saveClients(ArrayList clients) {
        DataCache instance = getInstance();
        synchronized (clientsLock) {
            instance.updateClients(clients);
            instance.writeClients(new ArrayList<>(instance.clients));
        }
    }


    private void setSettings(JSONObject json) {
        if(json != null){
            try {
                this.settings = new JSONObject(json.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static List getGroupsByName(String id) {

        DataCache instance = getInstance();
        if(instance.groupsById.isEmpty()) loadAll();
        List list = (List) instance.groupsById.get(id);
        return list != null ? new ArrayList(list) : null;
    }


    private static void saveGroupItems(DataCache instance,
                                       ArrayList productItems) {
        instance.writeTaxesFile(productItems);
    }


    public static void saveInBackground(ArrayList finalList) {
        getInstance().executor.submit(() -> {
            saveAccounts(finalList);
        });
    }

    private void addCategories(List items) {
        clearStaff();
        if(items != null) {
            categories.addAll(items);
        }
    }

    public static List getVendorsByName(String id) {

        DataCache instance = getInstance();
        if(instance.categoriesById.isEmpty()) loadAll();
        List list = (List) instance.categoriesById.get(id);
        return list != null ? new ArrayList(list) : null;
    }


    private static Boolean boxIsDefault(Client client) {
        Boolean isDefault = addIntegration(client);
        return isDefault;
    }

    public static void saveCategoriesAsync(ArrayList list) {
        DataCache instance = getInstance();
        synchronized (clientsLock) {
            instance.updateClients(list);
        }

        instance.executor.submit(() -> {
            persistClients(instance);
        });
    }

    private void addCategoryNames(List items) {
        clearCategorySettings();
        if(items != null) {
            categoriesSettings.addAll(items);
        }
        accountsNotifier.postValue(new ArrayList<>(categoriesSettings));
    }

    public static List getSubcategoriesByName(String id) {

        DataCache instance = getInstance();
        if(instance.accountsById.isEmpty()) loadAll();
        List list = (List) instance.accountsById.get(id);
        return list != null ? new ArrayList(list) : null;
    }

    private static void persistProductInBackground(Document doc) {
        addDocument(doc);
    }

    private void writeClients(ArrayList list) {
        File file = new File(getCacheDir(), "cache_clients");
        writeAtomically(file, list, false);
    }

    private void addClients(List items) {
        clearClients();
        if (items != null) {
            clients.addAll(items);
            for (Client item : (List<Client>) items) {
                // the first client is the default unless one is marked as default
                if(config == null){
                    config = item;
                }
                String name = item.getKey();
                clientsById.put(item.getId(), item);
                if(item.isDefault()) this.config = item;
                if (!TextUtils.isEmpty(name))
                    cachedItems.put(name, item);
            }
        }
    }

    public static Map getEntriesByKey() {

        DataCache instance = getInstance();
        if(instance.cacheByName.isEmpty()) loadAll();
        return new HashMap(instance.cacheByName);
    }

    public static long getSyncTimestamp() {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs == null) return Long.MIN_VALUE;
        return prefs.getLong("pref_sync_timestamp_" + AppPrefs.getClient(),
                Long.MIN_VALUE);
    }


    public static void saveCompany(Company currentCompany) {
        getInstance().setCompany(currentCompany);
        File file = new File(getExternalCacheDir(), "cache_company");
        if (file.exists() && !file.delete()) {
            Logger.e("Файл не удалился: " + file.getAbsolutePath());
        }
        ObjectOutputStream oos = null;
        try {
            oos = new
                    ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(currentCompany.toJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setCompany(Company currentCompany) {
        clearAccounts();
        company = currentCompany;
    }

    public static List getAccounts() {
        DataCache instance = getInstance();
        if(instance.itemsWithoutGroups.isEmpty()) loadAll();
        return new ArrayList<>(instance.itemsWithoutGroups); // защищаем внутренний список
    }

    public static List loadAccounts() {
        DataCache instance = getInstance();
        ArrayList loadedList = new ArrayList();

        File file = new File(getExternalCacheDir(), "cache_accounts");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new
                        ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList<?>) {
                    ArrayList raw = (ArrayList<?>) obj;
                    for (Object item : raw) {
                        loadedList.add(item); // грузим все как есть
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(!file.delete()) Logger.e("Файл не удалился: " + file.getAbsolutePath());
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
        instance.storeAccounts(loadedList);
        return loadedList;
    }


    public static void saveDiscounts(ArrayList list) {
        getInstance().addDiscounts(list);
        File file = new File(getCacheDir(), "cache_discounts");        if (file.exists() && !file.delete()) {
            Logger.e("Файл не удалился: " + file.getAbsolutePath());
        }
        ObjectOutputStream oos = null;
        try {
            oos = new
                    ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(list);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addDiscounts(List items) {
        discounts.clear();
        if(items != null) {
            discounts.addAll(items);
        }
    }

    public static JSONObject getSettingsJson(String key) {
        return (JSONObject) getSettingsMap().get(key);
    }

    public static List loadCategories() {
        DataCache instance = getInstance();
        ArrayList loadedList = new ArrayList();

        File file = new File(getCacheDir(), "cache_categories");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new
                        ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList<?>) {
                    ArrayList raw = (ArrayList<?>) obj;
                    for (Object item : raw) {
                        loadedList.add(item); // грузим все как есть
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if(!file.delete()) Logger.e("Файл не удалился: " + file.getAbsolutePath());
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
        instance.addCategories(loadedList);

        return loadedList;
    }

    public static void saveAccountsAsync(ArrayList accounts) {
        DataCache instance = getInstance();
        synchronized (documentsLock) {
            instance.storeDocuments(accounts);
        }

        instance.executor.submit(() -> {
            persistDocuments(instance);
        });
    }

    private void addDocuments(List items) {
        clearProducts();
        if(items != null) {
            for (Document item : (List<Document>) items) {
                if(item == null) continue;
                documents2.add(item);
                documentsById.put(item.getId(), item);
            }
        }
    }

    public static CategorySettings getCategorySettings(String key) {
        DataCache instance = getInstance();
        if(instance.optionMap.isEmpty())getCategorySettingsMap();
        return (CategorySettings) instance.optionMap.get(key);
    }

    public static List loadCategorySettings() {
        DataCache instance = getInstance();
        ArrayList loadedList = new ArrayList();

        File file = new File(getExternalCacheDir(), "cache_categories_settings");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new
                        ObjectInputStream(new FileInputStream(file));
                Object obj = ois.readObject();
                if (obj instanceof Collection<?>) {
                    Collection raw = (Collection<?>) obj;
                    for (Object item : raw) {
                        loadedList.add(item); // грузим все как есть
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(!file.delete()) Logger.e("Файл не удалился: " + file.getAbsolutePath());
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
        instance.addCategoryNames(loadedList);
        return loadedList;
    }


    private void saveDocuments(ArrayList list) {
        File file = new File(getCacheDir(), "cache_documents");        writeDocuments(file, list, false);
    }

    private void addHiddenCategories(HashSet hiddenCategoriesSet) {
        hiddenCategories.clear();
        hiddenCategories.addAll(hiddenCategoriesSet);
    }



    public static String getCategoryName(String id) {
        CategorySettings categorySettings = getCategorySettings(id);
        return categorySettings != null ? categorySettings.getTitle() : "";
    }

    // Registers are the entries of cache_registers.
    public static List getRegisters() {
        return getOptions();
    }

    public static String getAccountIdByRegister(String registerId) {
        CategorySettings register = getCategorySettings(registerId);
        return register != null ? register.getAccountId() : "";
    }


    public static List reloadClients() {
        DataCache instance = getInstance();
        synchronized (clientsLock) {
            instance.addClients(readClientsFile(new File(getCacheDir(),
                    "cache_clients")));
            instance.restoreUnsentClients();
            return new ArrayList<>(instance.clients);
        }
    }

    public static void saveHiddenCategories(HashSet hiddenCategories) {
        getInstance().addHiddenCategories(hiddenCategories);
        File file = new File(getExternalCacheDir(), "cache_hidden_categories");
        if (file.exists() && !file.delete()) {
            Logger.e("Файл не удалился: " + file.getAbsolutePath());
        }
        ObjectOutputStream oos = null;
        try {
            oos = new
                    ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(hiddenCategories);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void addCategoryGroups(List categoryGroups) {
        clearPendingOrders();
        if (categoryGroups != null) {
            this.categoryGroups.addAll(categoryGroups);
            for (CategoryGroup cat : (List<CategoryGroup>) categoryGroups) {
                String name = cat.getName();
                if(!TextUtils.isEmpty(name)) categoryGroupsByName.put(cat.getName(), cat);
            }

        }
    }


    public static String getDiscountName(String id) {
        Discount discount = getCategorySettings(id);
        return discount != null ? discount.getName() : "";
    }

    private static void loadCompany() {
        DataCache instance = getInstance();
        Company company = new Company();
        File file = new File(getExternalCacheDir(), "cache_company");
        if (file.exists() && file.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new
                        ObjectInputStream(new FileInputStream(file));

                Object obj = ois.readObject();
                company = Company.Companion.fromJson(new JSONObject(String.valueOf(obj)));
            } catch (Exception e) {
                e.printStackTrace();
                if(!file.delete()) Logger.e("Файл не удалился: " + file.getAbsolutePath());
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
        instance.setCompany(company);
    }

    public static void saveCategoryGroupsAsync(ArrayList categoryGroups) {
        DataCache instance = getInstance();
        instance.addCategoryGroups(categoryGroups);
        instance.executor.submit(() -> {
            instance.saveIntegrations(categoryGroups);
        });
    }

    public static boolean addIntegration(final Client client) {
        DataCache cache = getInstance();
        synchronized (clientsLock) {
            cache.ensureClients();

            ArrayList<Client> updated = new ArrayList<>(cache.clients);
            removeClientById(updated, client.getId());
            updated.add(client);

            cache.updateClients(updated);

            if(client.isSent()) {
                ((DataCache)cache).removeSentClients(Collections.singletonList(client.getId()));
            } else {
                cache.updateClient(client);
            }
            ArrayList<Client> snapshot = new ArrayList<>(cache.clients);
            cache.writeClients(snapshot);
        }
        return true;
    }

    private void addLogs(List<LogEntry> list) {
        clearPendingSync();
        if(list!=null) logs.addAll(list);
    }

    public static List getOptions() {
        DataCache cache = getInstance();
        if(cache.options.isEmpty()) getCategorySettingsMap();
        return new ArrayList(cache.options);
    }

    public static List loadDiscounts() {
        DataCache cache = getInstance();
        List result = new ArrayList();
        File cachePath = new File(getCacheDir(), "cache_discounts");
        if (cachePath.exists() && cachePath.canRead()) {
            ObjectInputStream streamReader = null;
            try {
                streamReader = new ObjectInputStream(new FileInputStream(cachePath));

                Object object = streamReader.readObject();
                if (object instanceof Collection) {
                    result.addAll((Collection) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!cachePath.delete()) {
                    Logger.e("Файл не удалился: " + cachePath.getAbsolutePath());
                }
            } finally {
                if (streamReader != null) {
                    try {
                        streamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ((DataCache)cache).addDiscounts(result);
        return result;
    }

    public static List getDiscounts() {
        DataCache cache = getInstance();
        if (cache.discounts.isEmpty()) loadDiscounts();
        return new ArrayList(cache.discounts);
    }

    private void saveIntegrations(ArrayList list) {
        File cacheFile = new File(getExternalCacheDir(), "cache_integrations");
        if(cacheFile.exists()) {
            if (!cacheFile.delete()) Logger.e("Файл не удалился: "+cacheFile.getAbsolutePath());
        }

        ObjectOutputStream streamWriter = null;
        try {
            streamWriter = new ObjectOutputStream(new FileOutputStream(cacheFile));
            streamWriter.writeObject(list);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void queueIntegration(final Client client) {
        DataCache cache = getInstance();
        cache.executor.submit(() -> addClientTask(client));
    }


    private void addHiddenCategoryIds(Set<String> set) {
        clearNoSendOrders();
        if(set!=null) accountIds.addAll(set);
    }

    public static String getRestrictions() {
        DataCache cache = getInstance();
        if(cache.restrictions.isEmpty()) loadRestrictions();
        return cache.restrictions;
    }

    public static List<Document> reloadDocuments() {
        DataCache cache = getInstance();
        synchronized (documentsLock) {
            cache.addDocuments(readDocumentsFile(new File(getCacheDir(), "cache_documents")));
            cache.removeSentDocuments();
            if (cache.restoreUnsentDocuments()) cache.saveDocuments(new ArrayList<>(cache.documents2));
            cache.recoverPendingDocs();
            return new ArrayList<>(cache.documents2);
        }
    }

    public static void saveLogs(List<LogEntry> items) {
        DataCache.getInstance().addLogs(items);

        File cacheFile = new File(getCacheDir(), "cache_logs");
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                Logger.e("Файл не удалился: " + cacheFile.getAbsolutePath());
            }
        }
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            List<Object> logs = new ArrayList<>();
            for(LogEntry doc:items) {
                logs.add(doc.toRecord());
            }
            oos.writeObject(logs);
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

    public static boolean addDocument3(final Document document) {
        DataCache cache = getInstance();
        synchronized (documentsLock) {
            cache.ensureDocuments();
            cache.removeDocument(document.getId());
            cache.documents2.add(document);
            cache.documentsById.put(document.getId(), document);

            if(!document.isSent()) cache.replaceDocument(document);

            ArrayList<Document> snapshot = new ArrayList<>(cache.documents2);
            cache.saveDocuments(snapshot);
        }
        return true;
    }

    private void indexItems(List<Item> items) {
        clearProductCaches();
        if(items != null) {
            SharedPreferences prefs = LibApp.getPreferences();
            boolean excludeHidden = true;
            if(prefs.getBoolean("show_items_from_hidden_categories", excludeHidden)||getHiddenCategories().isEmpty()) excludeHidden = false;
            ArrayList<Item> list = new ArrayList<>();
            HashSet<String> categoryIds = new HashSet<>();
            HashSet<Item> groupsList = new HashSet<>();

            if(excludeHidden) {
                for(Item item: items) {
                    if(!item.belongsTo(hiddenCategories)&&item.getTypeInfo().getType()!=ItemType.GROUP) {
                        list.add(item);
                        categoryIds.add(item.getParentId());
                    } else {
                        if(item.getTypeInfo().getType()==ItemType.GROUP) groupsList.add(item);
                    }
                }
            } else {
                list.addAll(items);
            }

            list.addAll(0, collectReachable(categoryIds, groupsList));

            categoryList.addAll(list);
            for(Item item:list) {
                cacheByName.put(item.getId(), item);

                if(item.getTypeInfo().getType()!= ItemType.GROUP) itemsWithoutGroups.add(item);

                if(item.getCategories()!=null && !item.getCategories().isEmpty()) {
                    for(String key: item.getCategories()) {
                        if(!groupsById.containsKey(key)) groupsById.put(key, new CopyOnWriteArrayList<>());
                        if(item.getTypeInfo().getType()!=ItemType.GROUP) groupsById.get(key).add(item);
                    }
                } else {
                    if(!groupsById.containsKey("category_uncategorised")) groupsById.put("category_uncategorised", new CopyOnWriteArrayList<>());
                    if(item.getTypeInfo().getType()!=ItemType.GROUP) groupsById.get("category_uncategorised").add(item);
                }

                if (!categoriesById.containsKey(item.getParentId())) {
                    if(excludeHidden && categoryIds.contains(item.getParentId())) {
                        categoriesById.put(item.getParentId(), new CopyOnWriteArrayList<>());
                    } else {
                        categoriesById.put(item.getParentId(), new CopyOnWriteArrayList<>());
                    }
                }
                categoriesById.get(item.getParentId()).add(item);

                String modificationKey = item.getModificationKey();
                if (!(TextUtils.isEmpty(modificationKey))) {
                    if(!modificationsByKey.containsKey(modificationKey)) modificationsByKey.put(modificationKey, createList(modificationKey));
                    modificationsByKey.get(modificationKey).add(item);
                }

                String sku = item.getSku();
                if (!TextUtils.isEmpty(sku)) {
                    HashSet<String> ids = new HashSet<>();
                    // index each part of the code separately, once per item
                    for(String code: sku.split("[-+,.:;*_\\s]")) {
                        if(!ids.contains(code)) {
                            ids.add(code);
                            if(!categoriesByName.containsKey(code)) categoriesByName.put(code, new CopyOnWriteArrayList<>());
                            categoriesByName.get(code).add(item);
                        }
                    }
                }
                String id = item.getCode();
                if(!TextUtils.isEmpty(id)) {
                    if(!accountsById.containsKey(id)) {
                        accountsById.put(id, new CopyOnWriteArrayList<>());
                    }
                    accountsById.get(id).add(item);
                }
            }
            if(categoriesByName.isEmpty()) categoriesByName.put("", new CopyOnWriteArrayList<>());
        }
        notifyProductsUpdated();
    }

    public static Attribute getAttribute(String server) {
        DataCache cache = getInstance();
        if(cache.accountMap.isEmpty()) loadShifts();
        return (Attribute) cache.accountMap.get(server);
    }


    public static HashSet<String> loadHiddenCategories() {
        DataCache cache = getInstance();
        HashSet<String> list = new HashSet<>();
        File cacheFile = new File(getExternalCacheDir(), "cache_hidden_categories");
        if (cacheFile.exists() && cacheFile.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                Object obj = ois.readObject();
                if (obj instanceof Collection) {
                    list.addAll((Collection)obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!cacheFile.delete()) Logger.e("Файл не удалился: "+cacheFile.getAbsolutePath());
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

        cache.addHiddenCategories(list);
        return list;
    }


    private void saveUnsentOrders(HashSet set) {
        File cacheFile = new File(getCacheDir(), "cache_nosend_orders");
        if(cacheFile.exists()) {
            if (!cacheFile.delete()) Logger.e("Файл не удалился: "+cacheFile.getAbsolutePath());
        }

        ObjectOutputStream streamWriter = null;
        try {
            streamWriter = new ObjectOutputStream(new FileOutputStream(cacheFile));
            streamWriter.writeObject(set);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void queueDocument(final Document doc) {
        DataCache cache = getInstance();
        cache.executor.submit(() -> addDocumentTask(doc));
    }

    private void addOptions(List<CategorySettings> list) {
        clearRegisters();
        if(list!=null) {
            options.addAll(list);
            for (CategorySettings option: list) {
                optionMap.put(option.getId(), option);
            }
        }
    }

    public static List getModifiers() {
        DataCache cache = getInstance();
        if(cache.deviceList.isEmpty()) loadShifts();
        return new ArrayList(cache.deviceList);
    }

    public static List loadIntegrations() {
        DataCache cache = getInstance();
        List result = new ArrayList();
        File cacheFile = new File(getExternalCacheDir(), "cache_integrations");
        if (cacheFile.exists() && cacheFile.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                Object obj = ois.readObject();
                if (obj instanceof ArrayList) {
                    result.addAll((ArrayList) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!cacheFile.delete()) Logger.log("Файл не удалился: "+cacheFile.getAbsolutePath());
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
        cache.addCategoryGroups(result);
        return result;
    }


    public static void savePermissions(String permissions) {
        getInstance().permissions = permissions;
        File cacheFile = new File(getCacheDir(), "cache_permissions");
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                Logger.e("Файл не удалился: " + cacheFile.getAbsolutePath());
            }
        }
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            oos.writeObject(permissions);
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

    public static void addLog(LogEntry log) {
        DataCache cache = getInstance();
        if (cache.logs.isEmpty()) loadLogs();
        cache.logs.add(0, log);
        // only the 1000 newest entries are kept
        if(cache.logs.size()>1000) saveLogs(new ArrayList<>(cache.logs.subList(0, 1000)));
        else saveLogs(new ArrayList<>(cache.logs));
    }

    /**
     * After clearDevices, appends all entries to deviceList and maps each one by getId into
     * accountMap; a null list leaves only the effect of the clear call. A later entry with the
     * same id replaces the earlier one in the map, but both remain in the list.
     */
    private void addDevices(List products) {
        clearDevices();
        if (products != null) {
            deviceList.addAll(products);

            for (Category product : (List<Category>) products) {
                accountMap.put(product.getId(), product);
            }
        }
    }

    /**
     * Returns null for an unknown id; the map is filled through loadStaff only when it is entirely
     * empty, so a missing single id does not trigger a reload.
     */
    public static Product getProduct(String productId) {
        DataCache cache = getInstance();
        if(cache.productMap.isEmpty()) {
            loadStaff();
        }
        return (Product) cache.productMap.get(productId);
    }

    /**
     * Reads the journal file as a list of JSON strings and turns each into a LogEntry; entries
     * parsed before a failure are kept. For example, if the third string is malformed, the first
     * two are returned, the file is deleted, and addLogs still receives those two.
     */
    public static List loadLogs() {

        DataCache cache = DataCache.getInstance();
        List logs = new ArrayList<>();
        File cacheFile = new File(getCacheDir(), FILE_CASH_JOURNAL);

        if (cacheFile.exists() && cacheFile.canRead()) {
            ObjectInputStream stream = null;

            try {
                stream = new ObjectInputStream(new FileInputStream(cacheFile));
                Object object = stream.readObject();
                // An object that is not a List is ignored, and the file is left in place.
                if (object instanceof List) {
                    List logList = (List<String>) object;
                    for (String s : (List<String>)logList) {
                        logs.add(LogEntry.fromJson(new JSONObject(s)));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!cacheFile.delete()) {
                    Logger.error("Файл не удалился: " + cacheFile.getAbsolutePath());
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Called even when the file is missing or empty, so addLogs may get an empty list.
        cache.addLogs(logs);
        return logs;
    }

    /**
     * Replaces both the cached printer and the file: the old file is always deleted first, so
     * passing null clears the memory value and leaves no file, after which loadPrinter falls back
     * to Printer.createDefault().
     */
    public static void savePrinter(Printer printer) {
        Log.v("CACHE", "savePrinter start");
        DataCache cache = DataCache.getInstance();
        // The cache keeps a Printer constructed from the argument rather than the argument object
        // itself.
        cache.printer = printer!=null?new Printer(printer):null;
        File cacheFile = new File(getCacheDir(), FILE_CASH_PRINTER);

        if (cacheFile.exists() && !cacheFile.delete()) {
            Logger.warn("Файл не удалился: " + cacheFile.getAbsolutePath());
        }
        if(printer != null) {
            Log.v("CACHE", "savePrinter printer >> " + printer.toJson());
            ObjectOutputStream stream = null;

            try {
                stream = new ObjectOutputStream(new FileOutputStream(cacheFile));
                // Stored as JSON text so loadPrinter can rebuild it with Printer.fromJson; a write
                // error is only printed, which can leave the file absent or incomplete.
                stream.writeObject(printer.toJson().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Returns false for an id already present and writes nothing; for a new id the whole set is
     * written as a HashSet snapshot while the lock is still held.
     */
    public static boolean addNosendOrder(String orderId) {
        boolean added = false;
        DataCache cache = DataCache.getInstance();
        synchronized (lock) {
            if (cache.accountIds.isEmpty()) cache.readNosendOrders();
            added = cache.accountIds.add(orderId);

            if (added) {
                cache.saveUnsentOrders(new HashSet(cache.accountIds));
            }
        }
        return added;
    }

    /**
     * After clearSessionData, every product goes into documents and into productMap by id,
     * then is split on price: prices 0 and 150 send the first to branches and the second to
     * discountList, and a negative price also lands in discountList.
     */
    private void addProducts(List products) {
        clearSessionData();
        if (products != null) {
            documents.addAll(products);

            for (Product product : (List<Product>) products) {
                productMap.put(product.getId(), product);

                if (product.getPrice() == 0L) {
                    branches.add(product);
                } else {
                    discountList.add(product);
                }
            }
        }
    }

    /**
     * Goes through getProduct, so it can trigger loadStaff, and gives an empty string rather than
     * null for an unknown id.
     */
    public static String getProductTitle(String productId) {
        Discount product = getProduct(productId);
        return product != null ? product.getTitle() : "";
    }

    /**
     * Reads the file on every call instead of returning the in-memory accountIds, holding the same
     * lock that addNosendOrder uses for writing.
     */
    public static Set getNosendOrders() {
        DataCache cache = DataCache.getInstance();
        synchronized(lock) {
            return cache.readNosendOrders();
        }
    }

    /**
     * Runs on the calling thread: sorting (when requested) and indexing happen before the write,
     * so the file stores the sorted order.
     */
    public static void saveProducts(ArrayList products, boolean sort) {
        DataCache cache = getInstance();
        cache.sortProducts(products, sort);
        cache.saveProductsFile(products);
    }

    /**
     * The returned Future is not kept, so neither the result of the check nor any exception it
     * throws reaches the caller.
     */
    public static void checkPermissionAsync(String permission) {
        DataCache dataCache = DataCache.getInstance();
        dataCache.executor.submit(() -> {
            return getPermissions().contains(permission);
        });
    }

    /**
     * After clearBonuses, fills bonusList and maps each OrderLineItem by id into orderMap, which
     * getOrder reads.
     */
    private void addOrders(List products) {
        clearBonuses();
        if (products != null) {
            bonusList.addAll(products);

            for (OrderLineItem product : (List<OrderLineItem>) products) {
                orderMap.put(product.getId(), product);
            }
        }
    }

    /**
     * Returns a new ArrayList, so callers can change it without touching the cached list.
     */
    public static List getProductList() {
        DataCache cache = getInstance();
        if(cache.documents.isEmpty()) {
            loadStaff();
        }
        return new ArrayList<>(cache.documents);
    }

    /**
     * Callers must hold lock; getNosendOrders does. A corrupt file is deleted and an empty set is
     * used, and whatever set results is passed to addHiddenCategoryIds before being returned.
     */
    private Set readNosendOrders() {
        HashSet orders = new HashSet();
        File cacheFile = new File(getCacheDir(), FILE_CASH_NOSEND_ORDERS);

        if (cacheFile.exists() && cacheFile.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                Object object = ois.readObject();
                if (object instanceof Collection) {
                    Collection products = (Collection) object;
                    orders.addAll(products);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!cacheFile.delete()) {
                    Logger.error("Файл не удалился: " + cacheFile.getAbsolutePath());
                }
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        this.addHiddenCategoryIds(orders);
        return orders;
    }

    /**
     * The same list object is handed to the background task, so the caller should not change it
     * after this call.
     */
    public static void saveProductsInBackground(ArrayList products, boolean sort) {
        DataCache cache = getInstance();
        cache.executor.submit(() -> {
            saveDocumentsAsync(products, sort);
        });
    }

    /**
     * Fetches the whole settings map, replaces or adds one key, and writes the map back; any
     * exception is printed and swallowed, so the caller cannot tell whether it was saved.
     */
    public static void savePermissionEntry(String key, JSONObject json) {
        try {
            HashMap settingsMap = getSettingsMap();
            settingsMap.put(key, json);
            saveProfiles(settingsMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After clearCategories, fills categoriesList and maps each Group by id into categoriesMap.
     */
    private void addTickets(List groups) {
        clearCategories();
        if (groups != null) {
            categoriesList.addAll(groups);

            for (Group group : (List<Group>) groups) {
                categoriesMap.put(group.getId(), group);
            }
        }
    }

    /**
     * A HashMap copy of the id map, possibly after loadStaff when the map was empty.
     */
    public static Map getProductMap() {
        DataCache cache = getInstance();
        if(cache.productMap.isEmpty()) {
            loadStaff();
        }
        return new HashMap(cache.productMap);
    }

    /**
     * Starts from an empty string, which is kept when the file is missing, unreadable or corrupt;
     * in the corrupt case the file is also deleted.
     */
    public static String loadPermissions() {
        DataCache cache = getInstance();
        String permissions = "";
        File cacheFile = new File(getCacheDir(), FILE_CASH_PERMISSIONS);

        if (cacheFile.exists() && cacheFile.canRead()) {
            ObjectInputStream ois = null;

            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                permissions = String.valueOf(ois.readObject());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!cacheFile.delete()) {
                    Logger.warn("Файл не удалился: " + cacheFile.getAbsolutePath());
                }
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(permissions)) {
            permissions = "";
        }

        // Overwrites the cached value on every call, including with an empty string when nothing
        // was read.
        cache.permissions = permissions;
        return cache.permissions;
    }

    /**
     * Sorting and indexing happen on the calling thread before the executor task starts, so
     * saveCategories receives the already ordered list.
     */
    public static void syncProducts(ArrayList products, boolean sort) {
        DataCache cache = getInstance();
        cache.sortProducts(products, sort);
        cache.executor.submit(() -> {
            saveCategories(cache, products);
        });
    }

    // Puts back into the stored documents any pending in-memory document that is missing there.
    private void recoverPendingDocs() {
        ArrayList storedDocs = loadDocuments();
        boolean needSave = false;

        // Ids of the documents already stored; null entries are skipped.
        java.util.HashSet storedIds = new java.util.HashSet();
        for (Document d : (ArrayList<Document>) storedDocs) {
            if (d != null) storedIds.add(d.getId());
        }

        for (Document doc : (CopyOnWriteArrayList<Document>) documents2) {
            // Only unsent, non-null documents are candidates; with stored ids A and B and pending
            // unsent documents A and C, only C is appended.
            if (doc == null || doc.isSent()) continue;
            if (storedIds.contains(doc.getId())) continue;

            Logger.warn("Страховочный файл потерял документ "
                    + doc.getNumber() + " — возвращаем");
            storedDocs.add(doc);
            needSave = true;
        }

        // Writes only when at least one document was appended, so an unchanged store is not
        // rewritten.
        if (needSave) {
            saveUnsentDocuments(storedDocs);
        }
    }

    /**
     * After clearSettings, fills optionList and maps each Staff entry by id into
     * categorySettingsMap.
     */
    private void addTaxes(List settings) {
        clearSettings();
        if (settings != null) {
            optionList.addAll(settings);

            for (Staff setting : (List<Staff>) settings) {
                categorySettingsMap.put(setting.getId(), setting);
            }
        }
    }

    /**
     * Tests documents, not branches, for emptiness, so when products are loaded but none is free,
     * it returns an empty copy without calling loadStaff.
     */
    public static List getFreeProducts() {
        DataCache cache = getInstance();
        if(cache.documents.isEmpty()) {
            loadStaff();
        }
        return new ArrayList<>(cache.branches);
    }

    /**
     * Has three outcomes: a missing or unreadable file gives Printer.createDefault(), a good file
     * gives Printer.fromJson, and a read or parse failure deletes the file and returns a plain new
     * Printer(). Whichever is chosen becomes the cached printer.
     */
    public static Printer loadPrinter() {

        DataCache cache = DataCache.getInstance();
        Log.v("CACHE", "loadPrinter START");
        Printer printer = new Printer();
        File cacheFile = new File(getCacheDir(), FILE_CASH_PRINTER);

        if (cacheFile.exists() && cacheFile.canRead()) {
            Log.v("CACHE", "loadPrinter cash file exist");
            ObjectInputStream stream = null;
            try {
                stream = new ObjectInputStream(new FileInputStream(cacheFile));
                printer = Printer.fromJson(new JSONObject(String.valueOf(stream.readObject())));
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!cacheFile.delete()) {
                    Logger.error("Файл не удалился: " + cacheFile.getAbsolutePath());
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }else{
            Log.v("CACHE", "loadPrinter cash file have NOT");
            printer = Printer.createDefault();
        }
        Log.v("CACHE", "loadPrinter FIN");

        cache.printer = printer;
        return printer;
    }

    /**
     * Sorts the caller's list in place with ProductComparator.INSTANCE only when sort is true;
     * indexItems runs in both cases.
     */
    private void sortProducts(List products, boolean sort) {
        if (sort) {
            Collections.sort(products, ProductComparator.INSTANCE);
        }

        indexItems(products);
    }

    public static LiveData getStatusLiveData() {
        return DataCache.getInstance().liveData;
    }

    /**
     * After clearCategoryLists, every Item goes into orderCategories; code 1999 also goes to
     * categoryOneList, 2000 to categoryTwoList, and 3000 or 999 to neither.
     */
    private void addStatuses(List tickets) {
        clearCategoryLists();
        if (tickets != null) {
            orderCategories.addAll(tickets);

            for (entities.Item ticket : (List<entities.Item>) tickets) {
                int id = ticket.getCode();

                if (id >= 1000 && id < 2000) {
                    categoryOneList.add(ticket);
                }

                if (id >= 2000 && id < 3000) {
                    categoryTwoList.add(ticket);
                }
            }
        }
    }

    /**
     * Calls loadStores only when orderMap is completely empty, and returns null for an id that is
     * not present.
     */
    public static OrderLineItem getOrder(String ticketId) {
        DataCache cache = DataCache.getInstance();
        if(cache.orderMap.isEmpty()) {
            loadStores();
        }
        return (OrderLineItem) cache.orderMap.get(ticketId);
    }

    /**
     * Loads the serialized product list; a file that exists but cannot be read gives an empty list
     * with no deletion, and an object that is not an ArrayList is ignored.
     */
    public static List loadAll() {
        DataCache cache = getInstance();
        List products = new ArrayList();
        File cacheFile = new File(getCacheDir(), FILE_CASH_MENU);

        if (!cacheFile.exists()) {
            // Only a missing file clears the sync timestamp; a corrupt file is deleted below, so
            // the next call takes this branch.
            clearSyncTimestamp();
        } else if (cacheFile.canRead()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(cacheFile));
                Object object = ois.readObject();
                if (object instanceof ArrayList) {
                    ArrayList list = (ArrayList) object;
                    products.addAll(list);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!cacheFile.delete()) {
                    Logger.error("Файл не удалился: " + cacheFile.getAbsolutePath());
                }
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Runs even for an empty result, so indexItems always sees what this call returned.
        cache.indexItems(products);
        return products;
    }

    /**
     * A failed delete is logged but the write is still attempted; a write error leaves the file
     * missing or incomplete, and a later loadAll that cannot read it deletes it.
     */
    private void saveProductsFile(ArrayList products) {
        File cacheFile = new File(getCacheDir(), FILE_CASH_MENU);

        if (cacheFile.exists() && !cacheFile.delete()) {
            Logger.error("Файл не удалился: " + cacheFile.getAbsolutePath());
        }

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
            oos.writeObject(products);
        } catch (Exception ex) {
            ex.printStackTrace();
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
     * clearAccounts runs first; after it, a null list adds nothing, otherwise every element of
     * list is appended to accountsList.
     */
    private void setVatsList(List list) {
        clearAccounts();
        if (list != null) {
            accountsList.addAll(list);
        }
    }

    /**
     * Returns whether the file was deleted. cache_profiles lives under getCacheDataDir and counts
     * an absent file as success (true). Every other name looks in getCacheDir, then in
     * getExternalCacheDir, and returns false when the file is absent. A name not in the switch only has its file deleted. Example:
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
                        dataCache.clearStaff();
                        break;
                    case "cache_shifts":
                        dataCache.clearDevices();
                        break;
                    case "cache_suppliers":
                        dataCache.clearCategories();
                        break;
                    case "cache_stores":
                        dataCache.clearBonuses();
                        break;
                    case "cache_discounts":
                        dataCache.discounts.clear();
                        break;
                    case "cache_staff":
                        dataCache.clearSessionData();
                        break;
                    case "cache_accounts":
                        dataCache.clearShifts();
                        break;
                    case "cache_taxes":
                        dataCache.clearSettings();
                        break;
                    case "cache_integrations":
                        dataCache.clearPendingOrders();
                        break;
                    case "cache_vats":
                        dataCache.clearAccounts();
                        break;
                    case "cache_restrictions":
                        dataCache.clearRestrictions();
                        break;
                    case "cache_nosend_orders":
                        dataCache.clearNoSendOrders();
                        break;
                    case "cache_user_order_categories":
                        dataCache.clearCategoryLists();
                        break;
                    case "cache_registers":
                        dataCache.clearRegisters();
                        break;
                    case "cache_categories_settings":
                        dataCache.clearCategorySettings();
                        break;
                    case "cache_logs":
                        dataCache.clearPendingSync();
                        break;
                    case "cache_permissions":
                        dataCache.clearPermissions();
                        break;
                    case "cache_company":
                        dataCache.company = null;
                        break;
                    case "cache_hidden_categories":
                        dataCache.hiddenCategories.clear();
                        break;
                }

                // The file name is exactly the cache name, so each case's in-memory reset is
                // always followed by an attempt to delete its own file.
                File file = new File(getCacheDir(), str);
                if (!file.exists()) file = new File(getExternalCacheDir(), str);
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
