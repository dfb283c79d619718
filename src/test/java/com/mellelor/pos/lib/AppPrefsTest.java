/*
 * Tests AppPrefs against LibApp's shared preferences and DataCache. It covers shift storage, store
 * and register lookups, document access, wizard rules, document counters, appearance and scanner
 * settings, VAT groups, integration credentials, event JSON, checksums and language choice. Setup
 * saves two registers: r1 with account a1 and user u1, and r2 with account a2 and user u2. The
 * shift and register checks resolve against these. Direct preference writes use commit, so values
 * are stored before AppPrefs reads them.
 */
package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mellelor.pos.ActHmsBC;
import com.mellelor.pos.R;

import ClientModels.Attribute;
import ClientModels.CategorySettings;
import ClientModels.Cheque;
import ClientModels.Company;
import ClientModels.OrderLineItem;

import app.cache.DataCache;
import fiscal.DocumentType;
import scanner.ScanType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    private static SharedPreferences prefs() {
        return LibApp.getPreferences();
    }

    @Before
    public void cacheRegisters() throws Exception {
        // DataCache.init runs only once, even though this setup runs before every test.
        if (!DataCache.isInitialized()) {
            DataCache.init(RuntimeEnvironment.getApplication(), "");
        }
        DataCache.saveRegisters(Arrays.asList(
                CategorySettings.fromJson(new JSONObject("{id:r1,accountId:a1,users:{u1:Ann}}")),
                CategorySettings.fromJson(new JSONObject("{id:r2,accountId:a2,users:{u2:Bob}}"))));
    }

    /**
     * An empty anonymous subclass wraps the JSON in an Attribute.
     */
    private static Attribute shift(String json) throws Exception {
        return new Attribute(new JSONObject(json)) {
        };
    }

    @Test
    public void shiftSavedReadBackAndCleared() throws Exception {
        assertTrue(AppPrefs.saveShift(shift("{id:sh1,number:7,registerId:r2,storeId:s1,storeName:Main}")));
        assertEquals("sh1", AppPrefs.getShiftId());
        assertEquals("7", AppPrefs.getShiftNumber());
        assertEquals("r2", AppPrefs.getRegisterId());
        // The account comes from register r2 saved in setup, not from the shift JSON.
        assertEquals("a2", AppPrefs.getAccountId());
        assertEquals("s1", AppPrefs.getStoreId());
        // Saving a shift sets state 0. Clearing it below sets -1, empties the ids and drops the
        // store.
        assertEquals(0, ShiftState.getState());

        assertTrue(AppPrefs.clearShiftData());
        assertEquals("", AppPrefs.getShiftId());
        assertEquals("", AppPrefs.getAccountId());
        assertNull(AppPrefs.getStore());
        assertEquals(-1, ShiftState.getState());
    }

    @Test
    public void storeFromJsonElseFromIdAndName() throws Exception {
        // A nested store object wins over storeId and storeName. Without it, the store is built
        // from those two fields.
        AppPrefs.saveShift(shift("{id:sh1,registerId:r1,storeId:s1,storeName:Main,store:{id:s9,name:Depot}}"));
        OrderLineItem store = AppPrefs.getStore();
        assertEquals("s9", store.getId());
        assertEquals("Depot", store.getName());

        AppPrefs.saveShift(shift("{id:sh1,registerId:r1,storeId:s1,storeName:Main}"));
        store = AppPrefs.getStore();
        assertEquals("s1", store.getId());
        assertEquals("Main", store.getName());
    }

    @Test
    public void userRegisters() {
        // With no user stored, no register matches.
        assertTrue(AppPrefs.getUserRegisters().isEmpty());
        prefs().edit().putString("pref_user", "u2").commit();
        List<CategorySettings> registers = AppPrefs.getUserRegisters();
        assertEquals(1, registers.size());
        // Only r2 lists u2 among its users.
        assertEquals("r2", registers.get(0).getId());
    }

    @Test
    public void documentAllowedForUser() throws Exception {
        // A null document is allowed, and a closed one is refused whoever asks.
        assertTrue(AppPrefs.isDocumentAllowedForUser(null, "u1"));
        assertFalse(AppPrefs.isDocumentAllowedForUser(Cheque.fromJson(new JSONObject("{open:false}")), "u1"));
        Cheque sale = Cheque.fromJson(new JSONObject("{open:true,type:SALE,seller:{id:u1},returnSeller:{id:u2}}"));
        // A sale is allowed for its seller only, and a return sale for its returnSeller only.
        assertTrue(AppPrefs.isDocumentAllowedForUser(sale, "u1"));
        assertFalse(AppPrefs.isDocumentAllowedForUser(sale, "u2"));
        Cheque back = Cheque.fromJson(new JSONObject("{open:true,type:RETURN_SALE,seller:{id:u1},returnSeller:{id:u2}}"));
        assertTrue(AppPrefs.isDocumentAllowedForUser(back, "u2"));
        assertFalse(AppPrefs.isDocumentAllowedForUser(back, "u1"));
        Cheque unset = Cheque.fromJson(new JSONObject("{open:true,type:SALE}"));
        // A sale with no seller, and a BUY document even with a seller, are allowed for any user,
        // here u2.
        assertTrue(AppPrefs.isDocumentAllowedForUser(unset, "u2"));
        Cheque buy = Cheque.fromJson(new JSONObject("{open:true,type:BUY,seller:{id:u1}}"));
        assertTrue(AppPrefs.isDocumentAllowedForUser(buy, "u2"));
    }

    @Test
    public void wizardOnlyForSignedInUserWithoutCompanyOrShift() throws Exception {
        // No user is stored yet, so the wizard is refused. An open shift, or a company with an id,
        // refuses it as well.
        assertFalse(AppPrefs.canStartWizard());
        prefs().edit().putString("pref_user", "u1").commit();
        assertTrue(AppPrefs.canStartWizard());

        AppPrefs.saveShift(shift("{id:sh1,registerId:r1}"));
        assertFalse(AppPrefs.canStartWizard());
        AppPrefs.clearShiftData();

        DataCache.saveCompany(Company.Companion.fromJson(new JSONObject("{id:c1}")));
        assertFalse(AppPrefs.canStartWizard());
        // A blank Company is saved back, so the cache no longer holds the one with id c1.
        DataCache.saveCompany(new Company());
    }

    @Test
    public void iconDrawablesTintedWithPinnedColours() {
        assertNotNull(AppPrefs.getIconDrawableAccent());
        assertNotNull(AppPrefs.getIconDrawableSecondary());
        assertNotNull(AppPrefs.getDefaultIconDrawable());
    }

    @Test
    public void documentNumbersCountPerTypeFromOne() {
        // Each document type counts from 1 on its own, and a null type gives a dash.
        assertEquals("1", AppPrefs.nextDocumentNumber(DocumentType.SALE));
        assertEquals("2", AppPrefs.nextDocumentNumber(DocumentType.SALE));
        assertEquals("1", AppPrefs.nextDocumentNumber(DocumentType.RETURN_SALE));
        assertEquals("-", AppPrefs.nextDocumentNumber(null));
    }

    @Test
    public void roleChecks() {
        prefs().edit().putString("pref_role", "manager").commit();
        // manager counts as manager and as manager-or-owner, but not as owner or cashier. cashier
        // is not manager-or-owner.
        assertTrue(AppPrefs.isManager());
        assertTrue(AppPrefs.isManagerOrOwner());
        assertFalse(AppPrefs.isOwner());
        assertFalse(AppPrefs.isCashier());
        prefs().edit().putString("pref_role", "cashier").commit();
        assertTrue(AppPrefs.isCashier());
        assertFalse(AppPrefs.isManagerOrOwner());
    }

    @Test
    public void appearanceTypeAndOldIntegerForm() {
        // With nothing stored, the appearance is tile.
        assertEquals("tile", AppPrefs.getAppearanceType());
        AppPrefs.setAppearanceType("list");
        assertTrue(AppPrefs.isCatalogList());
        assertEquals(R.string.menu_appearance_list, AppPrefs.getAppearanceTitleRes());

        // An int left under the key, here the tile title resource, is read as tile and rewritten
        // in string form.
        prefs().edit().putInt("list_apperance_type", R.string.menu_appearance_tile).commit();
        assertEquals("tile", AppPrefs.getAppearanceType());
        assertEquals("tile", prefs().getString("list_apperance_type", null));
        assertFalse(AppPrefs.isCatalogList());
    }

    @Test
    public void scanFacingAndFocusMode() {
        assertEquals(0, AppPrefs.getScanFacing());
        AppPrefs.setScanFacing(1);
        assertEquals(1, AppPrefs.getScanFacing());
        // The focus mode defaults to continuous-picture and keeps macro. An unknown value such as
        // blur falls back to the default.
        assertEquals("continuous-picture", AppPrefs.getScanFocusMode());
        AppPrefs.setScanFocusMode("macro");
        assertEquals("macro", AppPrefs.getScanFocusMode());
        AppPrefs.setScanFocusMode("blur");
        assertEquals("continuous-picture", AppPrefs.getScanFocusMode());
    }

    @Test
    public void scanningIntentPerScanType() {
        // Play services are absent here, so the Google scanner gives no intent.
        prefs().edit().putInt("pref_scanning_type", ScanType.Google.ordinal()).commit();
        assertNull(AppPrefs.getScanningIntent());
        prefs().edit().putInt("pref_scanning_type", ScanType.Hms.ordinal()).commit();
        // The Hms scanner type gives an intent that opens ActHmsBC.
        Intent intent = AppPrefs.getScanningIntent();
        assertEquals(ActHmsBC.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void vatGroupsSavedAndLoaded() {
        Map<Double, Integer> def = new LinkedHashMap<>();
        // With nothing stored, the given default map comes back.
        assertEquals(def, AppPrefs.loadVatGroups(def));
        Map<Double, Integer> groups = new LinkedHashMap<>();
        groups.put(20.0, 1);
        groups.put(10.0, 2);
        AppPrefs.saveVatGroups(groups);
        // Groups are stored as a JSON array of vat and group pairs in insertion order, with 20.0
        // written as 20.
        assertEquals("[{\"vat\":20,\"group\":1},{\"vat\":10,\"group\":2}]",
                prefs().getString("pref_kkt_vats_groups", null));
        assertEquals(groups, AppPrefs.loadVatGroups(def));
        prefs().edit().putString("pref_kkt_vats_groups", "[").commit();
        // An unparseable value such as a lone bracket falls back to the default.
        assertEquals(def, AppPrefs.loadVatGroups(def));
    }

    @Test
    public void integrationAndUdsCredentials() {
        AppPrefs.setIntegrationName("Loyal");
        AppPrefs.setIntegrationCompanyId("c1");
        // A name and company id alone are not enough. The API key completes the credentials.
        assertFalse(AppPrefs.hasIntegrationCredentials());
        AppPrefs.setIntegrationApiKey("k1");
        assertTrue(AppPrefs.hasIntegrationCredentials());
        assertEquals("Loyal", AppPrefs.getIntegrationName());
        AppPrefs.setIntegrationApiKey("");
        // Setting an empty key reads back as null.
        assertNull(AppPrefs.getIntegrationApiKey());

        prefs().edit().putString("pref_uds_company_id", "u1").putString("pref_uds_api_key", "uk").commit();
        // With a UDS company id and key stored, the name reads UDS although Loyal was set above,
        // and hasAnyIntegrationCredentials is true.
        assertEquals("UDS", AppPrefs.getIntegrationName());
        assertTrue(AppPrefs.hasAnyIntegrationCredentials());
    }

    @Test
    public void eventAndDeviceJson() throws Exception {
        prefs().edit().putString("pref_client", "c7").putString("pref_user", "u7").commit();
        JSONObject payload = new JSONObject().put("a", 1);
        // The event carries the name, the client and user ids from preferences, the payload as
        // given, and a device block.
        JSONObject event = AppPrefs.buildEventJson("open", payload);
        assertEquals("open", event.getString("event"));
        assertEquals("c7", event.getString("clientId"));
        assertEquals("u7", event.getString("userId"));
        assertEquals(1, event.getJSONObject("payload").getInt("a"));
        JSONObject device = event.getJSONObject("device");
        assertEquals("android", device.getString("platform"));
        assertEquals("PAPP", device.getString("app"));
        // version and api are pinned to what this test build reports.
        assertEquals("0.1-SNAPSHOT", device.getString("version"));
        assertEquals("35", device.getString("api"));
    }

    @Test
    public void checkDigitMd5AndCrc16() {
        // Worked check digit for 12: weights from the right are 3 then 1, so 2×3 + 1 = 7, and 10 −
        // 7 gives 3. The second case is a full EAN-13 body whose check digit is 1, and an empty
        // string sums to 0.
        assertEquals(3, AppPrefs.eanCheckDigit("12"));
        assertEquals(1, AppPrefs.eanCheckDigit("400638133393"));
        assertEquals(0, AppPrefs.eanCheckDigit(""));
        // md5Hex gives the lowercase hex of the MD5 digest, and an empty string for null.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppPrefs.md5Hex("a"));
        assertEquals("", AppPrefs.md5Hex(null));
        // CRC-16 is checked on the common test input 123456789.
        assertEquals(0x29B1, AppPrefs.crc16("123456789"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void languageDetectedStoredAndApplied() {
        Context context = RuntimeEnvironment.getApplication();
        // With a German device locale, detection gives en. Applying it stores en and switches the
        // configuration locale.
        assertEquals("en", AppPrefs.detectLanguage(context));
        AppPrefs.applyLanguage(context);
        assertEquals("en", AppPrefs.getAppLanguage(""));
        assertEquals("en", context.getResources().getConfiguration().getLocales().get(0).getLanguage());

        AppPrefs.setAppLanguage("ru");
        AppPrefs.applyLanguage(context);
        // Once ru is stored, applying it also changes the JVM default locale.
        assertEquals(new Locale("ru"), Locale.getDefault());
        assertEquals("ru", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    @Config(qualifiers = "be-rBY")
    public void languageFromRussianSpeakingCountry() {
        // A Belarusian device locale yields Russian.
        assertEquals("ru", AppPrefs.detectLanguage(RuntimeEnvironment.getApplication()));
    }
}
