/*
 * Keeps one shared, lazily loaded in-memory cache of categories, documents, clients, bonuses,
 * settings, accounts and the printer in concurrent collections, and writes parts of it to
 * Java-serialized files in a cache directory and a backup directory. Public static getters treat
 * an empty collection as not yet loaded, trigger a load, and hand back copies so callers never
 * hold the shared lists. Changes to documents and clients run under the static documentsLock and
 * clientsLock so that the change in memory and the write to disk happen together. Unsent documents
 * and clients get their own files, so they survive when the main lists are replaced wholesale.
 */
package app.cache;

import ClientModels.Category;
import ClientModels.Client;
import ClientModels.Document;
import ClientModels.Printer;
import log.Logger;
import com.mellelor.pos.lib.AppPrefs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mellelor.pos.lib.LibApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import org.json.JSONObject;

public class DataCache {
    private static volatile DataCache instance;
    private static final Object initLock = new Object();
    /**
     * Guards each read-modify-save sequence on documents2 and documentsById, so one thread's
     * removal and the disk snapshot that follows cannot interleave with another thread's.
     */
    private static final Object documentsLock = new Object();
    private static final Object clientsLock = new Object();
    private volatile Printer printer;
    private File cacheDir;
    private File backupDir;
    private final CopyOnWriteArrayList categoryList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap cacheByName = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountMap2 = new ConcurrentHashMap<>();
    private final ConcurrentHashMap categoriesByName = new ConcurrentHashMap<>();
    /**
     * documents2 and documentsById must stay in step; removeDocument and restoreUnsentDocuments
     * always update both together.
     */
    private final CopyOnWriteArrayList documents2 = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap documentsById = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList bonusList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap orderMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList optionList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categorySettingsMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap accountMap22 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList clients = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap cachedItems = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList categoriesList = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap categoriesMap = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap discountsById2 = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList discountList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList branches = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArraySet accountIds = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArrayList categoryZeroList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoryOneList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList categoryTwoList = new CopyOnWriteArrayList<>();
    /**
     * An empty string means not loaded yet: getPermissions reloads whenever this is still empty.
     */
    private volatile String restrictions = "";
    private volatile String permissions = "";
    private final CopyOnWriteArrayList accountsList = new CopyOnWriteArrayList<>();
    private JSONObject settings = new JSONObject();
    private ExecutorService executor;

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
        discountsById2.clear();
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
        return addClient(client);
    }

    /**
     * Under documentsLock this loads documents if none are cached, drops any entry with the same
     * id from the list and the map, passes that id to removeDocumentsByIds, then saves a snapshot
     * of documents2. It always returns true.
     */
    public static boolean addDocument2(Document document) {
        DataCache instance = DataCache.getInstance();
        synchronized (documentsLock) {
            instance.ensureDocuments();
            instance.removeDocument(document.getId());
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
        return addDocument(document);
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
    private void writeUnsentClients(ArrayList list) {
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
        if (!DataCache.hasInstance()) {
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
    private void mergeClients(List list) {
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
                Logger.w("Неотправленный клиент " + client.getName()
                        + " отсутствует в новом списке — оставляем в кэше");
                merged.add(client);
                uuids.add(client.getUuid());
            }
        }
        setClients(merged);
        onClientsUpdated();
    }

    /**
     * Same rule as writeUnsentClients: an empty list deletes the file, and a non-empty list goes
     * through writeDocuments with fsync.
     */
    private void writeUnsentDocuments(List list) {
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
        if (!DataCache.hasInstance()) {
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
    private void replaceDocuments(List list) {
        ensureDocuments();
        resetDocuments();
        setDocuments(list);
        onDocumentsUpdated();
        restoreUnsentDocuments();
    }

    private void clearCategoryLists() {
        categoryZeroList.clear();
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
        for (Document document : (ArrayList<Document>) loadUnsentDocuments()) {
            if (document != null && !document.isSent() && !documentsById.containsKey(document.getId())) {
                Logger.w("Неотправленный документ " + document.getNumber()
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
        DataCache.getInstance().storeBonus(bonus);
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
            loadClients();
        }
    }

    /**
     * Loads categories only when cacheByName is empty; an unknown key returns null, and a null key
     * throws because ConcurrentHashMap rejects null keys.
     */
    public static Category getCategory(String key) {
        DataCache instance = DataCache.getInstance();
        if (instance.cacheByName.isEmpty()) {
            loadCategories();
        }
        return (Category) instance.cacheByName.get(key);
    }

    private static void storeDocumentsTask(DataCache cache, ArrayList list) {
        cache.storeDocuments(list);
    }

    /**
     * Same delete-then-write pattern as saveBonus, storing the whole categories list in
     * cache_categories in the cache directory.
     */
    public static void saveCategories(ArrayList categories) {
        DataCache.getInstance().storeCategories(categories);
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
            loadDocuments();
        }
    }

    /**
     * Loads on an empty list and returns a copy, so callers can change the result without touching
     * the cache.
     */
    public static List getCategories() {
        DataCache instance = DataCache.getInstance();
        if (instance.categoryList.isEmpty()) {
            loadCategories();
        }
        return new ArrayList<>(instance.categoryList);
    }

    private static void saveDocumentsAsync(ArrayList list, boolean useFsync) {
        saveDocumentsList(list, useFsync);
    }

    /**
     * Writes cache_categories_settings to the backup directory rather than the cache directory,
     * using the same delete-then-write pattern as saveAccounts.
     */
    public static void saveCategorySettings(ArrayList categorySettings) {
        DataCache.getInstance().storeCategorySettings(categorySettings);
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
}
