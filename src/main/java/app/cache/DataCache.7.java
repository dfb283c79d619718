/*
 * Holds product, order, category, setting, client, printer and permission data in one shared
 * instance, as concurrent in-memory lists and id-keyed maps backed by Java-serialized files in the
 * cache directory. Each loader reads a single object from its file with ObjectInputStream, deletes
 * the file if reading or parsing fails, and then hands the result to the in-memory side. Each
 * saver deletes the old file before writing a new one. The private add methods start with a clear
 * call and then fill a list and an id map together. Static getters call a loader when their
 * collection is empty and return copies, and the static lock pairs the unsent-order set with its
 * file.
 */
package app.cache;

import ClientModels.Category;
import ClientModels.Client;
import ClientModels.Discount;
import ClientModels.Document;
import ClientModels.Group;
import ClientModels.LogEntry;
import ClientModels.OrderLineItem;
import ClientModels.Printer;
import ClientModels.Product;
import ClientModels.Staff;
import entities.Item;
import logging.Logger;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

// Keeps the app's data in memory and in serialized files in the cache directory.
public class DataCache {

    /**
     * Held while adding to accountIds and writing the unsent-order file, and while reading that
     * file back, so these two static methods never run against the file at the same time.
     */
    private static final Object lock = new Object();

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

    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap();
    private final ConcurrentHashMap groupsById = new ConcurrentHashMap();
    private final ConcurrentHashMap categoriesById = new ConcurrentHashMap();
    /**
     * Iterated by recoverPendingDocs as Document objects; entries not yet sent are the ones
     * checked against the stored documents.
     */
    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap();
    private final CopyOnWriteArrayList optionList = new CopyOnWriteArrayList();
    private final ConcurrentHashMap categorySettingsMap = new ConcurrentHashMap();
    private final ConcurrentHashMap accountMap22 = new ConcurrentHashMap();
    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList();
    private final ConcurrentHashMap clientsById = new ConcurrentHashMap();
    private final ConcurrentHashMap cachedItems = new ConcurrentHashMap();
    private final CopyOnWriteArrayList categoriesList = new CopyOnWriteArrayList();
    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap();
    /**
     * Filled with Product objects by addProducts2, and its emptiness is what the product getters
     * test before calling loadStaff.
     */
    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList();
    private final ConcurrentHashMap discountsById2 = new ConcurrentHashMap();
    /**
     * discountList receives products with a non-zero price, while branches receives products whose
     * price is exactly zero, which is what getFreeProducts returns.
     */
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList branches = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList deviceList = new CopyOnWriteArrayList();
    private final ConcurrentHashMap accountMap = new ConcurrentHashMap();
    /**
     * Unsent order ids; being a set, a repeated id is rejected by add, and addNosendOrder uses
     * that result to skip a file write.
     */
    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet();
    /**
     * categoryList holds every Item given to addStatuses, and the two lists below hold only the
     * items whose code falls in the 1000s and 2000s ranges.
     */
    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList categoryOneList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList categoryTwoList = new CopyOnWriteArrayList();
    private volatile String restrictionsText = "";
    /**
     * Set by loadPermissions; that method never leaves it null.
     */
    private volatile String permissions = "";
    private final CopyOnWriteArrayList accountsList = new CopyOnWriteArrayList();
    private volatile Client config;
    private volatile Printer printer;
    private JSONObject settings = new JSONObject();
    private File cacheDir;
    private String storeId;
    /**
     * Runs checkPermissionAsync, saveProductsInBackground and syncProducts work; it must be
     * assigned before any of them is called, or submit throws NullPointerException.
     */
    private ExecutorService executor;

    /**
     * After clearShifts2, appends all entries to deviceList and maps each one by getId into
     * accountMap; a null list leaves only the effect of the clear call. A later entry with the
     * same id replaces the earlier one in the map, but both remain in the list.
     */
    private void addDevices(List products) {
        clearShifts2();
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
        if(cache.discountsById2.isEmpty()) {
            loadStaff();
        }
        return (Product) cache.discountsById2.get(productId);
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
            added = cache.accountIds.add(orderId);

            if (added) {
                cache.saveUnsentOrders(new HashSet(cache.accountIds));
            }
        }
        return added;
    }

    /**
     * After clearSessionData, every product goes into documents and into discountsById2 by id,
     * then is split on price: prices 0 and 150 send the first to branches and the second to
     * discountList, and a negative price also lands in discountList.
     */
    private void addProducts2(List products) {
        clearSessionData();
        if (products != null) {
            documents.addAll(products);

            for (Product product : (List<Product>) products) {
                discountsById2.put(product.getId(), product);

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
     * The returned Future is not kept, so neither the result of checkString nor any exception it
     * throws reaches the caller.
     */
    public static void checkPermissionAsync(String permission) {
        DataCache dataCache = DataCache.getInstance();
        dataCache.executor.submit(() -> {
            return checkString(permission);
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
        if(cache.discountsById2.isEmpty()) {
            loadStaff();
        }
        return new HashMap(cache.discountsById2);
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
    private void addOptions2(List settings) {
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
     * After clearAccounts, every Item goes into categoryList; code 1999 also goes to
     * categoryOneList, 2000 to categoryTwoList, and 3000 or 999 to neither.
     */
    private void addStatuses(List tickets) {
        clearAccounts();
        if (tickets != null) {
            categoryList.addAll(tickets);

            for (Item ticket : (List<Item>) tickets) {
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
}
