package app.cache;

import ClientModels.Attribute;
import ClientModels.CategorySettings;
import ClientModels.Client;
import ClientModels.Company;
import ClientModels.Document;
import ClientModels.Item;
import ClientModels.LogEntry;
import catalog.ItemType;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import logging.Logger;

import com.mellelor.pos.lib.LibApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class DataCache {

    private final CopyOnWriteArrayList<Item> categoryList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Item> cacheByName = new ConcurrentHashMap<>();


    private final CopyOnWriteArrayList<Item> accounts2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> groupsById = new ConcurrentHashMap<>();


    private static volatile DataCache instance = null;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> categoriesById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> accountMap2 = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> categoriesByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Item>> accountsById = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Document> documents2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Document> documentsById = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();


    private final CopyOnWriteArrayList<CategorySettings> optionList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap optionMap = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList categoryGroups = new CopyOnWriteArrayList<>();

    private static final Object initLock = new Object();


    private final ConcurrentHashMap accountMap22 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, Item> cachedItems = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<LogEntry> logs = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<CategorySettings> options = new CopyOnWriteArrayList<>();

    private final ConcurrentHashMap<String, CategorySettings> categorySettingsMap = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Attribute> deviceList = new CopyOnWriteArrayList<>();


    private final ConcurrentHashMap<String, Attribute> accountMap = new ConcurrentHashMap<>();

    private final CopyOnWriteArraySet<String> accountIds = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList<CategorySettings> categoriesSettings = new CopyOnWriteArrayList<>();


    private final CopyOnWriteArraySet<Item> hiddenCategories = new CopyOnWriteArraySet<>();


    private Company company = null;

    private final CopyOnWriteArrayList<CategorySettings> restrictionsList = new CopyOnWriteArrayList<>();

    private volatile String restrictions = "";

    private String storeId;

    private static final Object documentsLock = new Object();
    private static final Object clientsLock = new Object();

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
        cache.executor.submit(() -> checkClient(client));
    }


    private void addHiddenCategoryIds(Set<String> set) {
        clearNoSendOrders();
        if(set!=null) accountIds.addAll(set);
    }

    public static String getPermissions() {
        DataCache cache = getInstance();
        if(cache.restrictions.isEmpty()) loadRestrictions();
        return cache.restrictions;
    }

    public static List<Document> getDocuments2() {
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
            if(prefs.getBoolean("show_items_from_hidden_categories", excludeHidden)||getLoadedIds().isEmpty()) excludeHidden = false;
            ArrayList<Item> list = new ArrayList<>();
            HashSet<String> categoryIds = new HashSet<>();
            HashSet<Item> groupsList = new HashSet<>();

            if(excludeHidden) {
                for(Item item: items) {
                    if(!item.belongsTo(hiddenCategories)&&item.getInfo().getType()!=ItemType.GROUP) {
                        list.add(item);
                        categoryIds.add(item.getParentId());
                    } else {
                        if(item.getInfo().getType()==ItemType.GROUP) groupsList.add(item);
                    }
                }
            } else {
                list.addAll(items);
            }

            list.addAll(0, collectReachable(categoryIds, groupsList));

            categoryList.addAll(list);
            for(Item item:list) {
                cacheByName.put(item.getId(), item);

                if(item.getInfo().getType()!= ItemType.GROUP) accounts2.add(item);

                if(item.getCategories()!=null && !item.getCategories().isEmpty()) {
                    for(String key: item.getCategories()) {
                        if(!groupsById.containsKey(key)) groupsById.put(key, new CopyOnWriteArrayList<>());
                        if(item.getInfo().getType()!=ItemType.GROUP) groupsById.get(key).add(item);
                    }
                } else {
                    if(!groupsById.containsKey("category_uncategorised")) groupsById.put("category_uncategorised", new CopyOnWriteArrayList<>());
                    if(item.getInfo().getType()!=ItemType.GROUP) groupsById.get("category_uncategorised").add(item);
                }

                if (!categoriesById.containsKey(item.getParentId())) {
                    if(excludeHidden && categoryIds.contains(item.getParentId())) {
                        categoriesById.put(item.getParentId(), new CopyOnWriteArrayList<>());
                    } else {
                        categoriesById.put(item.getParentId(), new CopyOnWriteArrayList<>());
                    }
                }
                categoriesById.get(item.getParentId()).add(item);

                String barcode = item.getBarcode();
                if (!(TextUtils.isEmpty(barcode)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    accountMap2.computeIfAbsent(barcode, k -> createList(k)).add(item);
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
        return cache.accountMap.get(server);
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
        cache.executor.submit(() -> checkDocument(doc));
    }

    private void addOptions(List<CategorySettings> list) {
        clearOptions();
        if(list!=null) {
            options.addAll(list);
            for (CategorySettings option: list) {
                categorySettingsMap.put(option.getId(), option);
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
        cache.logs.add(0, log);
        // only the 1000 newest entries are kept
        if(cache.logs.size()>1000) saveLogs(new ArrayList<>(cache.logs.subList(0, 1000)));
        else saveLogs(new ArrayList<>(cache.logs));
    }

}
