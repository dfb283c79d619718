/*
 * Holds one shared in-memory cache of clients, taxes, VATs, order categories, settings and keyed
 * lists, reached through getInstance(), with several of these parts backed by serialized files
 * under the cache directory. Public static getters check whether their in-memory collection is
 * empty (or the field null), fill it from the matching file on demand, and then return a copy so
 * callers cannot change the cache. Save methods update memory first and then replace the file,
 * deleting the old file before writing the new one. Client reads always call ensureClients() under
 * clientsLock first, and a separate unsent-clients file is reconciled with the live list in both
 * directions.
 */
package app.cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellelor.pos.lib.AppPrefs;
import com.mellelor.pos.lib.LibApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

import logging.Logger;
import model.ClientRef;

public class DataCache {

    /**
     * Static lock object; the instance is always obtained through getInstance(), so static locks
     * still guard that one instance's state.
     */
    private static final Object initLock = new Object();


    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList();
    /**
     * Maps a phone string to a client; restoreUnsentClients only adds an entry when the phone is
     * non-empty, and findClientForRequest reads from it.
     */
    private final ConcurrentHashMap cacheByName =
            new ConcurrentHashMap();
    private final ConcurrentHashMap categoriesById =
            new ConcurrentHashMap();

    private final ConcurrentHashMap accountMap2 =
            new ConcurrentHashMap();

    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList();
    /**
     * Guards documents2 and documentsById together so clearProducts empties both as one step.
     */
    private static final Object documentsLock = new Object();
    private final ConcurrentHashMap documentsById =
            new ConcurrentHashMap();


    private final ConcurrentHashMap orderMap =
            new ConcurrentHashMap();

    private final CopyOnWriteArrayList optionList = new CopyOnWriteArrayList();

    private final ConcurrentHashMap categorySettingsMap =
            new ConcurrentHashMap();
    private final CopyOnWriteArrayList categoryGroups = new CopyOnWriteArrayList();

    private final ConcurrentHashMap accountMap22 =
            new ConcurrentHashMap();

    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList();
    /**
     * Keyed by client uuid; restoreUnsentClients uses it to see whether a client from the backup
     * file is already live.
     */
    private final ConcurrentHashMap clientsById = new ConcurrentHashMap();

    private final ConcurrentHashMap cachedItems =
            new ConcurrentHashMap();
    private final CopyOnWriteArrayList logs = new CopyOnWriteArrayList();

    /**
     * Guards clients, clientsById, cachedItems and config as one unit; every client getter holds
     * it while calling ensureClients().
     */
    private static final Object clientsLock = new Object();

    private final ConcurrentHashMap bundlesById =
            new ConcurrentHashMap();

    private final ConcurrentHashMap discountsById2 =
            new ConcurrentHashMap();
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList branches = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList deviceList = new CopyOnWriteArrayList();

    private final ConcurrentHashMap accountMap =
            new ConcurrentHashMap();
    private final CopyOnWriteArraySet hiddenCategories = new CopyOnWriteArraySet();
    /**
     * Volatile so a value written under clientsLock is visible to other threads; when non-null,
     * resolveClient returns it in place of the caller's client.
     */
    private volatile ClientModels.Client config;
    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList discounts = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList categoriesSettings = new CopyOnWriteArrayList();
    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet();
    /**
     * Null means not loaded yet: getSettings then calls loadCompany(), while resetSettings
     * replaces it with an empty Company instead of null.
     */
    private ClientModels.Company company = null;
    private final CopyOnWriteArrayList orderCategories = new CopyOnWriteArrayList();

    private final CopyOnWriteArrayList categoryOneList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList categoryTwoList = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList accountsList = new CopyOnWriteArrayList();
    private ExecutorService executor;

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
        cache.setTaxes(tmpList);
        return tmpList;
    }

    public static void saveTaxes(ArrayList options) {
        DataCache cache = getInstance();
        cache.setTaxes(options);
        // Memory is updated on the calling thread and the file is written later on the executor,
        // so getTaxes sees the new list at once; executor must be non-null here or submit throws
        // NullPointerException.
        cache.executor.submit(() -> saveGroupItems(cache, options));
    }

    private void clearStaff2() {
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
            // The key includes the user id, so each user keeps a separate timestamp; when
            // preferences are unavailable nothing is stored and only an error is logged.
            pref.edit().putLong("pref_sync_timestamp_" + AppPrefs.getUserId(), value).apply();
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
            List list = (List) cc.accountMap2.get(key);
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
        this.accountMap22.clear();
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
                // looked up in getCacheDir().
                file = new File(getCacheDataDir(LibApp.getContext()), key);
                break;
            default: {
                file = new File(getCacheDir(), key);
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

}
