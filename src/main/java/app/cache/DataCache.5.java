package app.cache;

import ClientModels.Account;
import ClientModels.CategoryGroup;
import ClientModels.CategorySettings;
import ClientModels.Client;
import ClientModels.Company;
import ClientModels.Discount;
import ClientModels.Document;
import android.content.SharedPreferences;
import android.text.TextUtils;
import androidx.lifecycle.x_2;

import logging.Logger;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><b>DataCache</b> — основной менеджер кэша и хранения данных приложения.</p>
 *
 * <ul>
 *   <li>Кэширует клиентов, категории, настройки, документы.</li>
 *   <li>Использует <i>in-memory</i> хранилище и сериализацию в файл.</li>
 * </ul>
 */
public class DataCache {

    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap<>();
    private static final Object documentsLock = new Object();
    private static final Object clientsLock = new Object();

    private static final Object lock = new Object();
    private final CopyOnWriteArrayList accounts2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap groupsById= new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap documentsById = new ConcurrentHashMap<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<CategoryGroup> categoryGroups = new CopyOnWriteArrayList<>();

    private final ConcurrentHashMap accountMap22 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();

    private final ConcurrentHashMap clientsById =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap cachedItems =
            new ConcurrentHashMap<>();


    private volatile Client config;

    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap bundlesById = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList accounts = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById
            = new ConcurrentHashMap<>();


    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById2
            = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList branches = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList deviceList = new CopyOnWriteArrayList<>();



    private final ConcurrentHashMap accountMap  = new ConcurrentHashMap<>();

    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet<>();

    private String storeId;
    private final CopyOnWriteArrayList discounts = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList categories = new CopyOnWriteArrayList<>();

    private final CopyOnWriteArrayList categoriesSettings = new CopyOnWriteArrayList<>();
    private final x_2 accountsNotifier = new x_2();
    private Company company = null;
    private final CopyOnWriteArraySet hiddenCategories = new CopyOnWriteArraySet<>();
    private JSONObject settings = new JSONObject();
    private ExecutorService executor;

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


    private void setSettings(JSONObject company1) {
        if(company1 != null){
            try {
                this.settings = new JSONObject(company1.toString());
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
        instance.reloadDocuments(productItems);
    }


    public static void saveInBackground(ArrayList finalList) {
        getInstance().executor.submit(() -> {
            persistAccounts(finalList);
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
        Boolean isDefault = isDefaultClient(client);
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
        clearStaff2();
        if(items != null) {
            categoriesSettings.addAll(items);
        }
        accountsNotifier.m(new ArrayList<>(categoriesSettings));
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

    private void writeClients(ArrayList clients1) {
        File file = new File(getCacheDir(), "cache_clients");
        writeAtomically(file, clients1, false);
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
        if(instance.accounts2.isEmpty()) loadAll();
        return new ArrayList<>(instance.accounts2); // защищаем внутренний список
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
        getInstance().addPromotions(list);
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

    private void addPromotions(List items) {
        clearProducts();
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
            instance.writeTaxesFile(accounts);
        }

        instance.executor.submit(() -> {
            persistDocuments(instance);
        });
    }

    private void addProducts(List items) {
        clearUserIds();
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
        if(instance.bundlesById.isEmpty())getCategorySettingsMap();
        return (CategorySettings) instance.bundlesById.get(key);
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


    private void saveDocuments(ArrayList documents1) {
        File file = new File(getCacheDir(), "cache_documents");        writeDocumentsFile(file, documents1, false);
    }

    private void addHiddenCategories(HashSet hiddenCategoriesSet) {
        clearPendingOrders();
        hiddenCategories.addAll(hiddenCategoriesSet);
    }



    public static String getCategoryName(String id) {
        CategorySettings categorySettings = getCategorySettings(id);
        return categorySettings != null ? categorySettings.getTitle() : "";
    }


    public static List getClients3() {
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
        clearPendingSync();
        if (categoryGroups != null) {
            this.categoryGroups.addAll(categoryGroups);
            for (CategoryGroup cat : (List<CategoryGroup>) categoryGroups) {
                String name = cat.getName();
                if(!TextUtils.isEmpty(name)) accountMap22.put(cat.getName(), cat);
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
            persistCategories(instance, categoryGroups);
        });
    }

}
