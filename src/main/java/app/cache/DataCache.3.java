package app.cache;

import ClientModels.CategoryGroup;
import ClientModels.Client;
import ClientModels.Company;
import ClientModels.Document;
import ClientModels.Item;
import ClientModels.Printer;
import logging.Logger;

import android.content.Context;
import android.text.TextUtils;
import androidx.lifecycle.x_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONObject;

public class DataCache {

    private static volatile DataCache instance;
    private static final Object initLock       = new Object();
    private static final Object documentsLock  = new Object();
    private static final Object clientsLock    = new Object();
    private volatile Printer printer;
    private File primaryDir;
    private File secondaryDir;
    private final CopyOnWriteArrayList products            = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    productsById        = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList productVariants     = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    productVariantsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByCode      = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByBarcode   = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByName      = new ConcurrentHashMap<>();
    private final ConcurrentHashMap    productsByArticle   = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents           = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    documentsById       = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList stores              = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    storesById          = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoryGroups      = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    categoryGroupsById  = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList clients           = new CopyOnWriteArrayList<Client>();
    private final ConcurrentHashMap    clientsById       = new ConcurrentHashMap<String, Client>();
    private final CopyOnWriteArrayList suppliers           = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList logs                = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList registers           = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    registersById       = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList accounts            = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList staff               = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList shifts              = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap    shiftsById          = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet  noSendOrders        = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList discounts           = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categories          = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categorySettings    = new CopyOnWriteArrayList<>();
    private final x_2                  updates             = new x_2();
    private final CopyOnWriteArraySet  hiddenCategories    = new CopyOnWriteArraySet<>();
    private Company company = null;
    private final CopyOnWriteArrayList userOrderCategories = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList extraItems          = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList extraEntries        = new CopyOnWriteArrayList<>();
    private volatile String restrictions = "";
    private volatile String permissions = "";
    private String storeId;

    // ── Init / singleton ──────────────────────────────────────────────────────

    public static void init2(Context context, String storeId) {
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

    private void createFolders(Context context, String folderName) {
        if (!(primaryDir = new File(getPrimaryRoot(context), folderName)).exists() && !primaryDir.mkdir()) {
            Logger.error("Папка не создалась: " + primaryDir.getAbsolutePath());
        }
        if (!(secondaryDir = new File(getSecondaryRoot(context), folderName)).exists() && !secondaryDir.mkdir()) {
            Logger.error("Папка не создалась: " + secondaryDir.getAbsolutePath());
        }
    }

    // Reports whether the cache stored under the given key holds any data.
    public static boolean isCacheLoaded(String key) {
        DataCache cacheInstance = getInstance();
        switch (key) {
            case "cache_stores":
                return !cacheInstance.stores.isEmpty();
            case "cache_restrictions":
                return !cacheInstance.restrictions.isEmpty();
            case "cache_categories_settings":
                return !cacheInstance.categorySettings.isEmpty();
            case "cache_nosend_orders":
                return !cacheInstance.noSendOrders.isEmpty();
            case "cache_printer":
                return cacheInstance.printer != null;
            case "cache_logs":
                return !cacheInstance.logs.isEmpty();
            case "cache_discounts":
                return !cacheInstance.discounts.isEmpty();
            case "cache_suppliers":
                return !cacheInstance.suppliers.isEmpty();
            case "cache_accounts":
                return !cacheInstance.accounts.isEmpty();
            case "cache_user_order_categories":
                return !cacheInstance.userOrderCategories.isEmpty();
            case "cache_registers":
                return !cacheInstance.registers.isEmpty();
            case "cache_categories":
                return !cacheInstance.categories.isEmpty();
            case "cache_staff":
                return !cacheInstance.staff.isEmpty();
            case "cache_clients":
                return !cacheInstance.clients.isEmpty();
            case "cache_documents":
                return !cacheInstance.documents.isEmpty();
            case "cache_products":
                return !cacheInstance.products.isEmpty();
            case "cache_permissions":
                return !cacheInstance.permissions.isEmpty();
            case "cache_shifts":
                return !cacheInstance.shifts.isEmpty();
            default:
                return false;
        }
    }

    private void clearNoSendOrders() {
        noSendOrders.clear();
    }

    public static boolean hasNoSendOrders() {
        return !getInstance().noSendOrders.isEmpty();
    }

    private void clearPermissions() {
        permissions = "";
    }

    private void clearPrinter() {
        printer = null;
    }

    private void clearProducts() {
        products.clear();
        productsById.clear();
        productVariants.clear();
        productVariantsById.clear();
        productsByCode.clear();
        productsByBarcode.clear();
        productsByName.clear();
        productsByArticle.clear();
    }

    private void clearRegisters() {
        registers.clear();
        registersById.clear();
    }

    private void clearRestrictions() {
        restrictions = "";
    }

    private void clearShifts() {
        shifts.clear();
        shiftsById.clear();
    }

    public static boolean hasLastUpdateTime() {
        return getLastUpdateTime() != Long.MIN_VALUE;
    }

    // Normalized value without its last nine characters, or empty when it is not longer than that.
    private static String extractPrefix(String value) {
        String normalized = normalize(value);
        return normalized.length() > 9 ? normalized.substring(0, normalized.length() - 9) : "";
    }

    private static boolean hasPlusPrefix(String value) {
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
        return true;
    }

    public static boolean removeClient(String id) {
        DataCache cacheInstance = getInstance();
        synchronized (clientsLock) {
            cacheInstance.ensureClients();
            ArrayList<Client> updated = new ArrayList<>(cacheInstance.clients);
            removeClientById(updated, id);
            cacheInstance.setClientList(updated);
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
            return new ArrayList<>(cacheInstance.documents);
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
        if (cacheInstance.categoryGroupsById.isEmpty()) {
            loadIntegrations();
        }
        return (CategoryGroup) cacheInstance.categoryGroupsById.get(id);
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
            if (!cacheInstance.documentsById.containsKey(document.getId())) return;
            cacheInstance.removeDocument(document.getId());
            cacheInstance.documents.add(document);
            cacheInstance.documentsById.put(document.getId(), document);
            if (document.isSent()) {
                cacheInstance.removeDocumentsByIds(Collections.singletonList(document.getId()));
            } else {
                cacheInstance.replaceDocument(document);
            }
            cacheInstance.saveDocuments(new ArrayList<>(cacheInstance.documents));
        }
    }

    public static void saveDocumentAsync(Document document) {
        DataCache cacheInstance = getInstance();
        cacheInstance.executor.submit(() -> {
            persistProductInBackground(document);
        });
    }
}
