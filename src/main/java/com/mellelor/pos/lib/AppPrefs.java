/*
 * Static helpers for a point-of-sale app. Most of them read or write one key in the shared
 * preferences returned by LibApp.getPreferences(), and fall back to a fixed default when that call
 * yields null. The shift methods store and clear a group of keys together: the shift, register,
 * account and store keys. Getters such as getRegisterId and getStore therefore return data only
 * after saveShift has run and until clearShiftData runs. applyLanguage saves a detected language
 * on first use and pushes the resulting configuration to LibApp and the client display. The
 * remaining helpers cover device and network queries, bitmap sampling, drawable tinting, checksums
 * and hashes, store links and JSON event envelopes.
 */
package com.mellelor.pos.lib;

import app.cache.AddressValidator;
import app.cache.DataCache;

import ClientModels.Attribute;
import ClientModels.CashRegister;
import ClientModels.Cheque;
import ClientModels.Company;
import ClientModels.Employee;
import ClientModels.OrderLineItem;

import fiscal.DocumentType;
import fiscal.TaxesType;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import scanner.ScanTypeDefaults;
import scanner.ScanType;

import com.mellelor.pos.ActHmsBC;
import com.mellelor.pos.ActScandit;
import com.mellelor.pos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import account.AccountManager;
import device.DeviceState;
import logging.Logger;
import reporting.ErrorReporter;

/**
 * All members are static, so callers reach everything through the class name. The preference
 * getters tolerate a null preferences object and return a default instead of failing.
 */
public abstract class AppPrefs {

    /**
     * Boolean flag read by isKktTestAccount and written by setKktTestAccount; it defaults to false
     * when unset.
     */
    protected static final String PREF_IS_KKT_TEST_ACCOUNT = "pref_kkt_test_account";

    /**
     * Each key in this block names a single preference entry, read by a getter below with its own
     * default value.
     */
    protected static final String PREF_CLIENT = "pref_client";
    protected static final String PREF_ROLE = "pref_role";
    protected static final String PREF_LOGIN = "pref_login";
    protected static final String PREF_PASS = "pref_pass";
    protected static final String PREF_EMAIL = "pref_email";
    protected static final String PREF_INN = "pref_inn";
    protected static final String PREF_NAME = "pref_name";
    protected static final String PREF_COMPANY_PLU_PREFIX = "pref_company_plucode_prefix";
    protected static final String PREF_COUNTRY = "pref_country";
    protected static final String PREF_CURRENCY = "pref_currency";
    protected static final String PREF_BONUS_ENABLED = "pref_bonus_enabled";
    protected static final String PREF_BONUS_REDEMPTION_RATE = "pref_bonus_redemption_rate";
    protected static final String PREF_CATALOG_LIST = "pref_catalog_list";
    /**
     * Holds "list" or "tile". setAppearanceType writes it in the same edit as PREF_CATALOG_LIST so
     * the two entries stay in step.
     */
    protected static final String PREF_LIST_APPEARANCE_TYPE = "list_apperance_type";
    protected static final String PREF_HIDE_SHIFTS_LIST = "pref_hide_shifts_list";
    protected static final String PREF_BONUS_MAX_RATE = "pref_bonus_max_rate";
    protected static final String PREF_USER = "pref_user";
    /**
     * Written by saveShift and removed by clearShiftData, together with the register, account and
     * store keys.
     */
    protected static final String PREF_SHIFT_ID = "pref_shift_id";
    protected static final String PREF_SHIFT_NUMBER = "pref_shift_number";
    protected static final String PREF_PLAY_PRODUCT_GONE = "pref_play_product_gone";
    protected static final String PREF_PLAY_PRODUCT_NOT_FOUND = "pref_play_product_not_found";
    protected static final String PREF_PRODUCT_MODIFICATION_MODE = "pref_product_modification_mode";
    protected static final String PREF_PLAY_SOUND_SCAN = "pref_play_sound_scan";
    protected static final String PREF_SCAN_FACING = "pref_scan_facing";
    protected static final String PREF_SCAN_FOCUS_MODE = "pref_scan_focus_mode";
    /**
     * Stores an ordinal of ScanType rather than a name, so the meaning of a saved value depends on
     * the enum's declaration order.
     */
    protected static final String PREF_SCANNING_TYPE = "pref_scanning_type";
    protected static final String PREF_PRINTER_BT = "pref_printer_bt";
    protected static final String PREF_PRINTER_BT_MAC = "pref_printer_bt_mac";
    protected static final String PREF_PRINTER_SUNMI = "pref_printer_sunmi";
    protected static final String PREF_PRINTER_DRAWER = "pref_printer_drawer";
    protected static final String PREF_APP_LANGUAGE = "pref_app_language";
    protected static final String PREF_APP_SET_CLIENT_ID = "pref_app_set_client_id";

    /**
     * Format templates whose %s is replaced with the client value, giving one preference key per
     * client; see getTerminalPaymeKey.
     */
    protected static final String PREF_TERMINAL_PAYME_KEY = "pref_terminal_payme_%s";
    protected static final String PREF_TERMINAL_PAYME_OK = "pref_terminal_payme_ok_%s";

    protected static final String PREF_STORE_ID = "pref_store_id";
    protected static final String PREF_STORE_NAME = "pref_store_name";
    protected static final String PREF_STORE_JSON = "pref_store_json";
    protected static final String PREF_REGISTER_ID = "pref_register_id";
    protected static final String PREF_ACCOUNT_ID = "pref_account_id";
    /**
     * Per-type counters advanced by nextDocumentNumber. clearShiftData does not touch them, so
     * numbering continues across shifts.
     */
    protected static final String PREF_COUNTER_DOC_SALE = "pref_counter_doc_sale";
    protected static final String PREF_COUNTER_DOC_RETURN_SALE = "pref_counter_doc_return_sale";
    protected static final String PREF_TAXES_TYPE = "pref_taxes_type";
    /**
     * Holds a JSON array of objects with "vat" and "group" fields, written by saveVatGroups and
     * parsed by loadVatGroups.
     */
    protected static final String PREF_KKT_VATS_GROUPS = "pref_kkt_vats_groups";

    protected static final String PREF_TRUE_SIGN_TOKEN = "pref_true_sing_token";

    protected static final String PREF_INTEGRATION_NAME = "llt_intgrtn_name";
    protected static final String PREF_INTEGRATION_COMPANY_ID = "llt_intgrtn_company_id";
    protected static final String PREF_INTEGRATION_API_KEY = "llt_intgrtn_api_key";
    protected static final String PREF_INTEGRATION_ID = "llt_intgrtn_id";
    protected static final String PREF_UDS_COMPANY_ID = "pref_uds_company_id";
    protected static final String PREF_UDS_API_KEY = "pref_uds_api_key";
    /**
     * Holds a long. getShiftStoppedTime treats an absent key, not a zero value, as having no stop
     * time.
     */
    protected static final String PREF_SHIFT_STOPPED = "pref_stoped";

    /**
     * Compared exactly against the PREF_COUNTRY entry by the isCountry methods, so the stored
     * value must include the "country_" prefix.
     */
    public static final String COUNTRY_KAZAKHSTAN = "country_KZ";
    public static final String COUNTRY_KYRGYZSTAN = "country_KG";
    public static final String COUNTRY_UZBEKISTAN = "country_UZ";
    public static final String COUNTRY_AZERBAIJAN = "country_AZ";
    public static final String COUNTRY_RUSSIA = "country_RU";
    public static final String COUNTRY_UKRAINE = "country_UA";

    /**
     * Compared with the PREF_ROLE entry. isCashier compares against a literal string instead of a
     * constant.
     */
    protected static final String ROLE_OWNER = "owner";
    protected static final String ROLE_MANAGER = "manager";

    /**
     * The only two appearance values that getAppearanceType accepts as stored strings.
     */
    protected static final String TILE = "tile";
    protected static final String LIST = "list";

    /**
     * Matched against Build.MANUFACTURER by isShtrihPos.
     */
    public static final String SHTRIH_M = "SHTRIH-M";

    /**
     * In this getter a missing preferences object gives the same false as a missing key, so
     * callers cannot tell the two cases apart.
     */
    public static boolean isKktTestAccount() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_IS_KKT_TEST_ACCOUNT, false);
        }
        return false;
    }

    public static String getClient() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_CLIENT, "");
        }
        return "";
    }

    public static String getLogin() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_LOGIN, "");
        }
        return "";
    }

    public static String getPassword() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_PASS, "");
        }
        return "";
    }

    public static String getEmail() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_EMAIL, "");
        }
        return "";
    }

    public static String getInn() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_INN, "");
        }
        return "";
    }

    public static String getName() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_NAME, "");
        }
        return "";
    }

    /**
     * Falls back to "21" both when preferences are unavailable and when the stored prefix is
     * empty. A stored "" therefore yields "21" and a stored "22" yields "22", so callers never
     * receive an empty prefix.
     */
    public static String getPlucodePrefix() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            String prefix = sp.getString(PREF_COMPANY_PLU_PREFIX, "21");
            if (!TextUtils.isEmpty(prefix)) {
                return prefix;
            }
        }
        return "21";
    }

    public static String getCountry() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_COUNTRY, "");
        }
        return "";
    }

    /**
     * Each isCountry check compares PREF_COUNTRY with one constant, so at most one of them is true
     * at a time; an unset country makes all of them false.
     */
    public static boolean isCountryKazakhstan() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_KAZAKHSTAN.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    public static boolean isCountryKyrgyzstan() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_KYRGYZSTAN.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    public static boolean isCountryUzbekistan() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_UZBEKISTAN.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    public static boolean isCountryAzerbaijan() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_AZERBAIJAN.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    public static boolean isCountryRussia() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_RUSSIA.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    public static boolean isCountryUkraine() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return COUNTRY_UKRAINE.equals(sp.getString(PREF_COUNTRY, ""));
        }
        return false;
    }

    /**
     * LibApp.currency's code is used only when preferences are missing. With preferences present
     * but no stored currency, the result is "" instead.
     */
    public static String getCurrency() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_CURRENCY, "");
        }
        return LibApp.currency.getCode();
    }

    /**
     * Delegates to getBonusEnabled and auto-unboxes its Boolean result.
     */
    public static boolean isBonusEnabled() {
        return getBonusEnabled();
    }

    /**
     * Defaults to 100 when unset or when preferences are missing, whereas getBonusMaxRate defaults
     * to 0.
     */
    public static int getBonusRedemptionRate() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getInt(PREF_BONUS_REDEMPTION_RATE, 100);
        }
        return 100;
    }

    public static boolean isCatalogList() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_CATALOG_LIST, false);
        }
        return false;
    }

    /**
     * Returns a boxed Boolean, although the value it returns is never null.
     */
    public static Boolean isHideShiftsList() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_HIDE_SHIFTS_LIST, false);
        }
        return Boolean.FALSE;
    }

    public static int getBonusMaxRate() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getInt(PREF_BONUS_MAX_RATE, 0);
        }
        return 0;
    }

    public static String getUser() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_USER, "");
        }
        return "";
    }

    /**
     * Builds a new list of cached registers whose users map has the current user id as a key. Null
     * registers and registers without a users map are skipped. An empty user id returns an empty
     * list without reading DataCache. The cast assumes DataCache.getRegisters holds CashRegister
     * items.
     */
    public static ArrayList getUserRegisters() {
        ArrayList<CashRegister> registers = new ArrayList<>();
        String user = getUser();
        if (!user.isEmpty()) {
            for (CashRegister register : (List<CashRegister>) DataCache.getRegisters()) {
                if (register != null) {
                    HashMap users = register.getUsers();
                    if (users != null && users.containsKey(user)) {
                        registers.add(register);
                    }
                }
            }
        }
        return registers;
    }

    public static String getShiftId() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_SHIFT_ID, "");
        }
        return "";
    }

    public static String getShiftNumber() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_SHIFT_NUMBER, "");
        }
        return "";
    }

    /**
     * Returns null rather than 0 when the key was never written, so callers can tell a missing
     * stop time from a stored zero.
     */
    public static Long getShiftStoppedTime() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null && sp.contains(PREF_SHIFT_STOPPED)) {
            return sp.getLong(PREF_SHIFT_STOPPED, 0L);
        }
        return null;
    }

    /**
     * Сохранить параметры открытой смены
     */
    public static boolean saveShift(Attribute shift) {
        // Writes all seven shift-related keys through one editor and commits them with apply.
        // apply updates the in-memory values at once, so getters called right afterwards already
        // see the new shift.
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREF_SHIFT_ID, shift.getId());
            editor.putString(PREF_SHIFT_NUMBER, shift.getNumber());

            editor.putString(PREF_REGISTER_ID, shift.getRegisterId());
            // The account id is resolved from the register once, at save time, and stored;
            // getAccountId later reads the stored value without consulting DataCache.
            editor.putString(PREF_ACCOUNT_ID, DataCache.getAccountIdByRegister(shift.getRegisterId()));

            editor.putString(PREF_STORE_ID, shift.getStoreId());
            editor.putString(PREF_STORE_NAME, shift.getStoreName());
            editor.putString(PREF_STORE_JSON, shift.getStoreJson());

            editor.apply();

            // true only means the edit was queued. apply reports no write failure.
            return true;
        }
        return false;
    }

    /**
     * Removes exactly the keys saveShift writes. The stop time, the document counters and all
     * other settings are kept.
     */
    public static boolean clearShiftData() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(PREF_SHIFT_ID);
            editor.remove(PREF_SHIFT_NUMBER);

            editor.remove(PREF_REGISTER_ID);
            editor.remove(PREF_ACCOUNT_ID);

            editor.remove(PREF_STORE_ID);
            editor.remove(PREF_STORE_NAME);
            editor.remove(PREF_STORE_JSON);

            editor.apply();

            return true;
        }
        return false;
    }

    public static String getStoreId() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_STORE_ID, "");
        }
        return "";
    }

    /**
     * Prefers the full store restored from the saved JSON. If that JSON is missing, cannot be
     * parsed or yields an item with an empty id, a minimal item is built from the saved id and
     * name. With no saved id either, or with no preferences, the result is null.
     */
    public static OrderLineItem getStore() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            String id = sp.getString(PREF_STORE_ID, "");
            String name = sp.getString(PREF_STORE_NAME, "");
            String json = sp.getString(PREF_STORE_JSON, "");

            OrderLineItem store = null;

            if (!json.isEmpty()) {
                try {
                    store = OrderLineItem.fromJson(new JSONObject(json));
                } catch (JSONException e) {
                    // A parse error is only printed; store stays null and the id and name fallback
                    // below takes over.
                    e.printStackTrace();
                }
            }

            if (store != null && !TextUtils.isEmpty(store.getId())) {
                return store;
            }

            if (!id.isEmpty()) {
                return new OrderLineItem(id, name);
            }
        }
        return null;
    }

    /**
     * Reads the counter for the document type, adds one, stores it and returns it as text. A
     * stored 41 becomes "42", and the first call for a type returns "1". A null type or missing
     * preferences returns "-" and touches no counter.
     */
    public static String nextDocumentNumber(DocumentType documentType) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null && documentType != null) {
            long counter = 0;
            String key = "";
            switch (documentType) {
                case SALE:
                    key = PREF_COUNTER_DOC_SALE;
                    break;
                case RETURN_SALE:
                    key = PREF_COUNTER_DOC_RETURN_SALE;
                    break;
                default:
                    Logger.log("Неизвестный тип: " + documentType.toString());
            }
            counter = sp.getLong(key, 0);
            counter++;
            // apply updates the in-memory value immediately, so the next call in the same process
            // continues from the new number even before it reaches disk.
            sp.edit().putLong(key, counter).apply();
            return String.valueOf(counter);
        }
        return "-";
    }

    /**
     * Empty until saveShift has stored the shift's register, and empty again after clearShiftData.
     */
    public static String getRegisterId() {

        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_REGISTER_ID, "");
        }
        return "";
    }

    /**
     * Holds the account resolved from the register when the shift was saved; otherwise "".
     */
    public static String getAccountId() {

        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_ACCOUNT_ID, "");
        }
        return "";
    }

    public static boolean isOwner() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return TextUtils.equals(sp.getString(PREF_ROLE, ""), ROLE_OWNER);
        }
        return false;
    }

    public static boolean isManager() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return TextUtils.equals(sp.getString(PREF_ROLE, ""), ROLE_MANAGER);
        }
        return false;
    }

    /**
     * Returns true when preferences are unavailable, whereas isOwner and isManager return false in
     * that case.
     */
    public static boolean isCashier() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp == null) {
            return true;
        }
        return TextUtils.equals(sp.getString(PREF_ROLE, ""), "cashier");
    }

    /**
     * A user counts here when the stored role is exactly "owner" or exactly "manager".
     */
    public static boolean isManagerOrOwner() {
        return isOwner() || isManager();
    }

    /**
     * The caller's default applies only when the key is missing. With no preferences the result is
     * false whatever def is.
     */
    public static boolean isPlayProductGone(boolean def) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PLAY_PRODUCT_GONE, def);
        }
        return false;
    }

    public static void setPlayProductGone(boolean value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_PLAY_PRODUCT_GONE, value);
            editor.apply();
        }
    }

    public static boolean isPlayProductNotFound(boolean def) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PLAY_PRODUCT_NOT_FOUND, def);
        }
        return false;
    }

    public static void setPlayProductNotFound(boolean value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_PLAY_PRODUCT_NOT_FOUND, value);
            editor.apply();
        }
    }

    /**
     * Any stored value other than 1, such as 2 or -1, reads as 0. The getter therefore returns
     * only 0 or 1, although the setter stores any int.
     */
    public static int getProductModificationMode() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            int mode = sp.getInt(PREF_PRODUCT_MODIFICATION_MODE, 0);
            if (mode == 1) {
                return 1;
            }
        }
        return 0;
    }

    public static void setProductModificationMode(int mode) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            sp.edit().putInt(PREF_PRODUCT_MODIFICATION_MODE, mode).apply();
        }
    }

    /**
     * True only when the stored mode is exactly 1.
     */
    public static boolean isProductModificationEnabled() {
        return getProductModificationMode() == 1;
    }

    public static void setPlaySoundScan(boolean value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_PLAY_SOUND_SCAN, value);
            editor.apply();
        }
    }

    /**
     * Same rule as the other flag getters: def covers a missing key, and missing preferences give
     * false.
     */
    public static boolean isPlaySoundScan(boolean def) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PLAY_SOUND_SCAN, def);
        }
        return false;
    }

    public static void setKktTestAccount(boolean value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            sp.edit().putBoolean(PREF_IS_KKT_TEST_ACCOUNT, value).apply();
        }
    }

    /**
     * An empty or null id removes the key instead of storing an empty string.
     */
    public static void setClientId(String clientId) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(clientId)) {
                sp.edit().remove(PREF_APP_SET_CLIENT_ID).apply();
            } else {
                sp.edit().putString(PREF_APP_SET_CLIENT_ID, clientId).apply();
            }
        }
    }

    /**
     * Stores the appearance string and derives PREF_CATALOG_LIST from it in the same edit, so
     * isCatalogList agrees: "list" sets the flag to true and any other value sets it to false.
     */
    public static void setAppearanceType(String appearanceType) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            sp.edit().putString(PREF_LIST_APPEARANCE_TYPE, appearanceType).putBoolean(PREF_CATALOG_LIST, LIST.equals(appearanceType)).apply();
        }
    }

    /**
     * Reads the raw value through getAll, so a stored Integer can be recognised instead of making
     * getString throw a ClassCastException. A valid string is returned unchanged. An Integer is
     * mapped by appearanceFromResId and rewritten as a string, so that conversion runs only once.
     * A missing key or an unknown string falls back to PREF_CATALOG_LIST.
     */
    public static String getAppearanceType() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp == null) {
            return TILE;
        }
        Object stored = sp.getAll().get(PREF_LIST_APPEARANCE_TYPE);

        if (stored instanceof String) {
            String value = (String) stored;
            if (LIST.equals(value) || TILE.equals(value)) {
                return value;
            }
        } else if (stored instanceof Integer) {
            // older versions stored the menu title resource id
            String current = appearanceFromResId((Integer) stored);
            // Replaces the Integer with a String under the same key and also refreshes
            // PREF_CATALOG_LIST.
            setAppearanceType(current);
            return current;
        }

        return sp.getBoolean(PREF_CATALOG_LIST, false) ? LIST : TILE;
    }

    /**
     * Maps the two known title resource ids to their appearance values. Any other id falls back to
     * PREF_CATALOG_LIST, or to TILE when preferences are missing.
     */
    private static String appearanceFromResId(int res) {
        if (res == R.string.menu_appearance_list) {
            return LIST;
        }
        if (res == R.string.menu_appearance_tile) {
            return TILE;
        }
        SharedPreferences sp = LibApp.getPreferences();
        return sp != null && sp.getBoolean(PREF_CATALOG_LIST, false) ? LIST : TILE;
    }

    /**
     * Derives the menu title from getAppearanceType, so a pending Integer migration also runs
     * here.
     */
    public static int getAppearanceTitleRes() {
        return LIST.equals(getAppearanceType())
                ? R.string.menu_appearance_list
                : R.string.menu_appearance_tile;
    }

    /**
     * Facing is stored as a raw int with no range check; getScanFacing returns 0 when it is unset.
     */
    public static boolean setScanFacing(int value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            sp.edit().putInt(PREF_SCAN_FACING, value).apply();
            return true;
        }
        return false;
    }

    public static int getScanFacing() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getInt(PREF_SCAN_FACING, 0);
        }
        return 0;
    }

    public static boolean setScanFocusMode(String value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            sp.edit().putString(PREF_SCAN_FOCUS_MODE, value).apply();
            return true;
        }
        return false;
    }

    /**
     * Passes through only the listed strings, which match the focus mode names used by
     * android.hardware.Camera. The placeholder default "mode" and any other stored value become
     * "continuous-picture".
     */
    public static String getScanFocusMode() {
        SharedPreferences sp = LibApp.getPreferences();
        String mode = "mode";
        if (sp != null) {
            mode = sp.getString(PREF_SCAN_FOCUS_MODE, "mode");
        }
        switch (mode) {
            case "auto": {
                return "auto";
            }
            case "edof": {
                return "edof";
            }
            case "fixed": {
                return "fixed";
            }
            case "infinity": {
                return "infinity";
            }
            case "macro": {
                return "macro";
            }
            case "continuous-picture": {
                return "continuous-picture";
            }
            case "continuous-video": {
                return "continuous-video";
            }
        }
        return "continuous-picture";
    }

    public static String getPrinterBtMac() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_PRINTER_BT_MAC, "");
        }
        return "";
    }

    /**
     * As with the other printer flags, missing preferences give false and ignore the otherwise
     * argument.
     */
    public static boolean isPrinterBtEnabled(boolean otherwise) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PRINTER_BT, otherwise);
        }
        return false;
    }

    public static boolean isPrinterSunmiEnabled(boolean otherwise) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PRINTER_SUNMI, otherwise);
        }
        return false;
    }

    public static boolean isPrinterDrawerEnabled(boolean otherwise) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_PRINTER_DRAWER, otherwise);
        }
        return false;
    }

    /**
     * Doubles the sample size while half of each dimension, divided by it, still exceeds the
     * request. Both decoded sides therefore stay at least as large as requested. Example: a 3000
     * by 4000 image with a 750 by 1000 request has halves of 1500 and 2000, so the size moves from
     * 1 to 2 and stops there because 2000/2 is not above 1000. An image already within the request
     * returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight without allocating pixels. The second pass decodes at the computed sample size and
     * returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String filename, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }


    /*
     *
     * TERMINAL INFO
     *
     */

    public static String getDeviceDescription() {

        // Builds one space-separated line: manufacturer, model, release string and SDK level. For
        // example, a device on release "11" with SDK 30 ends in "11 30".
        StringBuilder desc = new StringBuilder();
        desc.append(Build.MANUFACTURER);
        desc.append(" ");
        desc.append(Build.MODEL);
        desc.append(" ");
        desc.append(Build.VERSION.RELEASE);
        desc.append(" ");
        desc.append(Build.VERSION.SDK_INT);

        return desc.toString();
    }

    /**
     * True only for one exact manufacturer and model pair; both comparisons are case-sensitive.
     */
    public static boolean isShtrihPos() {
        return TextUtils.equals(Build.MANUFACTURER, SHTRIH_M) && TextUtils.equals(Build.MODEL, "SHTRIH-SMARTPOS-F");
    }

    /**
     * A null Build.MODEL is treated as empty so contains cannot throw. The model check is a
     * substring test, so any model containing either token matches.
     */
    public static boolean isSunmiDevice() {
        String model = (Build.MODEL == null ? "" : Build.MODEL);
        return TextUtils.equals(Build.MANUFACTURER, "SUNMI")
                && (model.contains("P1_4G")
                || model.contains("P2"));
    }

    /**
     * Extracts the size bucket from screenLayout. The xlarge bucket counts as well, because its
     * value is greater than that of large.
     */
    public static boolean isLargeScreen() {
        Configuration config = LibApp.getAppResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * getRealSize includes the system decorations. The result stays (0, 0) when no window manager
     * or display is available.
     */
    public static Point getDisplaySize(Context context) {

        Point size = new Point();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {

            Display d = wm.getDefaultDisplay();
            if (d != null) {
                d.getRealSize(size);
            }
        }

        return size;
    }

    /**
     * Counts cameras through android.hardware.Camera and logs the result at verbose level.
     */
    public static boolean hasCamera() {

        Log.v("CAMERA", "Check camera");

        final boolean hasCamera =  Camera.getNumberOfCameras() > 0;

        Log.v("CAMERA", "has camera >> " + hasCamera);

        return hasCamera;
    }

    /**
     * Checks only that an active network is reported; it does not test whether that network is
     * connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) LibApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = null;
        if (cm != null) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(LibApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setAppLanguage(String value) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(value)) {
                sp.edit().remove(PREF_APP_LANGUAGE).apply();
            } else {
                sp.edit().putString(PREF_APP_LANGUAGE, value).apply();
            }
        }
    }

    /**
     * Uses the stored language if the key exists. Otherwise it uses detectLanguage's result and
     * saves it, so detection happens only once. "ru" is used only when preferences are missing.
     * The locale becomes the process default, is applied to the context's resources, is stored in
     * LibApp and is sent to the client display when there is one. The same context object is
     * returned.
     */
    public static Context applyLanguage(Context context) {
        SharedPreferences sp = LibApp.getPreferences();
        String lang = "ru";

        if (sp != null) {
            if (sp.contains(PREF_APP_LANGUAGE)) {
                lang = sp.getString(PREF_APP_LANGUAGE, "ru");
            } else {
                lang = detectLanguage(context);
                sp.edit().putString(PREF_APP_LANGUAGE, lang).apply();
            }
        }

        // Built from the language code alone, so the locale carries no country.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // Copying the current configuration keeps every other setting and changes only the locale.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());

        LibApp.setConfiguration(config);

        HashMap<String, String> errorInfo = new HashMap<>();

        // Client display errors are logged and reported. A failure of the reporter itself is
        // printed and swallowed, so this step never throws out of applyLanguage.
        try {
             if (LibApp.hasClientDisplay()) {
                 Log.d("LibKkt", "updateLanguage: LibStatic");
                 LibApp.getClientDisplay().updateConfiguration(config);
             }
        } catch (Exception e) {
            Log.d("LibStatic", "updateLanguage: failed to update second screen language");
            errorInfo.put("error", e.getLocalizedMessage());
            errorInfo.put("fun", "LibStatic send message update configuration");

            try {
                ErrorReporter.send("papp_client_display_error", errorInfo, null);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return context;
    }

    public static String getAppLanguage(String def) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_APP_LANGUAGE, def);
        }
        return def;
    }

    /**
     * Returns the first key, in the object's iteration order, whose value rendered by optString
     * equals the target. An integer value 5 therefore matches "5". Returns "" when nothing
     * matches, and a null target never matches.
     */
    public static String findKeyByValue(JSONObject map, String valueToFind) {
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (map.optString(key, "").equals(valueToFind)) {
                return key;
            }
        }
        return "";
    }

    public static String getTrueSignToken() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_TRUE_SIGN_TOKEN, "");
        }
        return "";
    }

    /**
     * The stored ordinal defaults to ScanTypeDefaults.getDefault() and indexes ScanType.values()
     * directly, so it must be a valid ordinal. Returns null when preferences are missing.
     */
    public static Intent getScanningIntent() {
        if (LibApp.getPreferences() != null) {
            int scanTypeOrdinal = LibApp.getPreferences()
                    .getInt(PREF_SCANNING_TYPE, ScanTypeDefaults.getDefault().ordinal());

            switch (ScanType.values()[scanTypeOrdinal]) {
                case Google: {
                    int availableResult = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(LibApp.getAppContext());

                    // Only an availability result of SUCCESS opens ActScandit; any other result yields
                    // no intent. Every other scan type opens ActHmsBC.
                    if (availableResult == ConnectionResult.SUCCESS) {
                        return new Intent(LibApp.getAppContext(), ActScandit.class);
                    }

                    return null;
                }
                default:
                    return new Intent(LibApp.getAppContext(), ActHmsBC.class);
            }
        }
        return null;
    }

    /**
     * All four conditions must hold: an authorised account, a device that is not busy, a company
     * that is not yet configured, and a shift state equal to -1.
     */
    public static boolean canStartWizard() {
        return AccountManager.getInstance().isAuthorized() && !DeviceState.getInstance().isBusy() && !Company.isConfigured() && ShiftState.getState() == -1;
    }

    /**
     * FLAG_IMMUTABLE is added on API 23 and later. API 31 and later reject pending intents that
     * declare neither mutability flag.
     */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static String getUdsApiKey() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_UDS_API_KEY, "");
        }
        return "";
    }

    /**
     * True only when both the Uds key and the Uds company id are non-empty.
     */
    public static boolean hasUdsCredentials() {
        return !TextUtils.isEmpty(getUdsApiKey()) && !TextUtils.isEmpty(getUdsCompanyId());
    }

    public static String getUdsCompanyId() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_UDS_COMPANY_ID, "");
        }
        return "";
    }

    /**
     * When both Uds values are set, "UDS" is returned whatever name is stored.
     */
    public static String getIntegrationName() {
        if (hasUdsCredentials()) {
            return "UDS";
        }
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_INTEGRATION_NAME, "");
        }
        return "";
    }

    public static void setIntegrationName(String integrationName) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(integrationName)) {
                sp.edit().remove(PREF_INTEGRATION_NAME).apply();
            } else {
                sp.edit().putString(PREF_INTEGRATION_NAME, integrationName).apply();
            }
        }
    }

    /**
     * Unlike getIntegrationId, an empty value is returned as null, not as "".
     */
    public static String getIntegrationCompanyId() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            String companyId = sp.getString(PREF_INTEGRATION_COMPANY_ID, "");
            if (!TextUtils.isEmpty(companyId)) {
                return companyId;
            }
        }
        return null;
    }

    public static void setIntegrationCompanyId(String companyId) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(companyId)) {
                sp.edit().remove(PREF_INTEGRATION_COMPANY_ID).apply();
            } else {
                sp.edit().putString(PREF_INTEGRATION_COMPANY_ID, companyId).apply();
            }
        }
    }

    /**
     * Returns null for an empty or missing key, matching getIntegrationCompanyId.
     */
    public static String getIntegrationApiKey() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            String apiKey = sp.getString(PREF_INTEGRATION_API_KEY, "");
            if (!TextUtils.isEmpty(apiKey)) {
                return apiKey;
            }
        }
        return null;
    }

    public static String getIntegrationId() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getString(PREF_INTEGRATION_ID, "");
        }
        return "";
    }

    public static void setIntegrationApiKey(String apiKey) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(apiKey)) {
                sp.edit().remove(PREF_INTEGRATION_API_KEY).apply();
            } else {
                sp.edit().putString(PREF_INTEGRATION_API_KEY, apiKey).apply();
            }
        }
    }

    public static void setIntegrationId(String integrationId) {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            if (TextUtils.isEmpty(integrationId)) {
                sp.edit().remove(PREF_INTEGRATION_ID).apply();
            } else {
                sp.edit().putString(PREF_INTEGRATION_ID, integrationId).apply();
            }
        }
    }

    /**
     * Uses the null-returning getters; TextUtils.isEmpty treats null and "" alike.
     */
    public static boolean hasIntegrationCredentials() {
        return !TextUtils.isEmpty(getIntegrationApiKey()) && !TextUtils.isEmpty(getIntegrationCompanyId());
    }

    public static boolean hasAnyIntegrationCredentials() {
        return hasUdsCredentials() || hasIntegrationCredentials();
    }

    /**
     * Backs isBonusEnabled; the default is false.
     */
    public static Boolean getBonusEnabled() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {
            return sp.getBoolean(PREF_BONUS_ENABLED, false);
        }
        return false;
    }

    /**
     * An absent entry or missing preferences passes "" to the TaxesType constructor.
     */
    public static TaxesType getTaxesType() {
        SharedPreferences sp = LibApp.getPreferences();
        String jStringType = "";

        if (sp != null) {
            jStringType = sp.getString(PREF_TAXES_TYPE, "");
        }

        return new TaxesType(jStringType);
    }

    /**
     * Parses the stored array into a map from VAT rate to group number, keeping the array order. A
     * missing "vat" or "group" field becomes 0, non-object elements are skipped, and a repeated
     * rate keeps its last group. Example: [{"vat":12,"group":1},{"vat":0,"group":2}] gives
     * {12.0=1, 0.0=2}. A missing or empty entry, missing preferences or a parse error returns
     * defaultMap, while a stored "[]" returns an empty map.
     */
    public static Map loadVatGroups(Map defaultMap) {

        SharedPreferences sp = LibApp.getPreferences();
        String jlist = "";

        if (sp != null) {
            jlist = sp.getString(PREF_KKT_VATS_GROUPS, "");

            if (!TextUtils.isEmpty(jlist)) {
                try {
                    JSONArray arr = new JSONArray(jlist);
                    Map<Double, Integer> map = new LinkedHashMap<>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.optJSONObject(i);

                        if (jo != null) {
                            // Keys are Doubles, so a rate of 12 is stored as 12.0 and lookups must
                            // use Double values.
                            map.put(jo.optDouble("vat", 0), jo.optInt("group", 0));
                        }
                    }

                    return map;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return defaultMap;
    }

    /**
     * Writes the map in the array form that loadVatGroups reads. An empty map removes the key, so
     * the next load returns the caller's default. vatPerGroup must not be null. An entry that
     * fails to serialise is skipped and the rest are still saved.
     */
    public static void saveVatGroups(Map vatPerGroup) {

        SharedPreferences sp = LibApp.getPreferences();

        if (sp != null) {

            if (vatPerGroup.isEmpty()) {
                sp.edit().remove(PREF_KKT_VATS_GROUPS).apply();
            } else {
                JSONArray arr = new JSONArray();

                for (Map.Entry entry : ((Map<Double, Integer>) vatPerGroup).entrySet()) {

                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("vat", entry.getKey());
                        jo.put("group", entry.getValue());
                        arr.put(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                sp.edit().putString(PREF_KKT_VATS_GROUPS, arr.toString()).apply();
            }
        }
    }

    /**
     * Wraps the payload in an envelope with device info, client id, user id and the event name. If
     * any put fails, an empty object is returned rather than a partial one. A null payload leaves
     * the field out, because org.json removes a key that is put with null.
     */
    public static JSONObject buildEventJson(String event, JSONObject payload) {
        JSONObject message = new JSONObject();

        try {
            message.put("device", getDeviceInfo());
            message.put("clientId", getClientId());
            message.put("userId", getUserId());
            message.put("payload", payload);
            message.put("event", event);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }

        return message;
    }

    /**
     * Builds a per-client preference key from the template, so client "c1" gives
     * "pref_terminal_payme_c1". Without a client, the literal string "null" is returned, so
     * callers always receive a String.
     */
    public static String getTerminalPaymeKey() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {

            String client = sp.getString(PREF_CLIENT, "");
            if (!TextUtils.isEmpty(client)) {
                return String.format(Locale.US, PREF_TERMINAL_PAYME_KEY, client);
            }
        }
        return "null";
    }

    public static String getTerminalPaymeOkKey() {
        SharedPreferences sp = LibApp.getPreferences();
        if (sp != null) {

            String client = sp.getString(PREF_CLIENT, "");
            if (!TextUtils.isEmpty(client)) {
                return String.format(Locale.US, PREF_TERMINAL_PAYME_OK, client);
            }
        }
        return "null";
    }

    /**
     * Fixed platform and app fields plus build details, with the API level stored as a string. A
     * failed put returns an empty object.
     */
    public static JSONObject getDeviceInfo() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("platform", "android");
            jsonObject.put("app", "PAPP");
            jsonObject.put("version", LibApp.getVersionName());
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("api", String.valueOf(Build.VERSION.SDK_INT));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Looks a resource up by name in this app's package. An empty name returns 0, which is also
     * what getIdentifier returns when nothing is found.
     */
    public static int getResourceId(String resourceName, String resourceType) {
        return !TextUtils.isEmpty(resourceName)
                ? LibApp.getAppResources().getIdentifier(resourceName, resourceType, LibApp.getAppContext().getPackageName())
                : 0;
    }

    /**
     * Inflates with the context's theme so that theme attributes in the vector resolve.
     */
    public static Drawable getVectorDrawable(Context context, int resourceID) {
        return VectorDrawableCompat.create(context.getResources(), resourceID, context.getTheme());
    }

    /**
     * SRC_IN keeps the drawable's shape and alpha but replaces its colour with the resolved colour
     * resource.
     */
    public static Drawable getTintedDrawable(Context context, int resourceId, int colorId) {

        Drawable drawable = VectorDrawableCompat.create(context.getResources(), resourceId, context.getTheme());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorId));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Product icon tinted with the accent colour; the icons built below differ only in the icon
     * and colour resources.
     */
    public static Drawable getIconDrawableAccent() {
        return AppPrefs.getTintedDrawable(LibApp.getAppContext(), R.drawable.ic_data_product,
                R.color.icon_accent);
    }

    public static Drawable getIconDrawableSecondary() {
        return AppPrefs.getTintedDrawable(LibApp.getAppContext(), R.drawable.ic_look_product,
                R.color.icon_secondary);
    }

    /**
     * Returns 0 whenever getLastLocation yields null.
     */
    public static double getLatitude() {
        double latitude = 0;
        Location l = getLastLocation();
        if (l != null) {
            latitude = l.getLatitude();
        }
        return latitude;
    }

    public static double getLongitude() {
        double longitude = 0;
        Location l = getLastLocation();
        if (l != null) {
            longitude = l.getLongitude();
        }
        return longitude;
    }

    public static Location getLastLocation() {
        return null;
    }

    /**
     * A null cheque is allowed and a closed one is refused. For an open cheque, the seller is
     * chosen by document type: the seller for sales and the return seller for returns. The user is
     * allowed when that seller is missing or has an empty id, or when the ids match. Example: an
     * open sale by "u1" is allowed for "u1" and refused for "u2".
     */
    public static boolean isDocumentAllowedForUser(Cheque cheque, String userId) {
        if (cheque == null) {
            return true;
        }
        if (!cheque.isOpen()) {
            return false;
        }
        String sellerId;
        switch (cheque.getInfo().getType()) {
            case SALE: {
                Employee seller = cheque.getSeller();
                sellerId = seller != null ? seller.getId() : "";
                break;
            }
            case RETURN_SALE: {
                Employee seller = cheque.getReturnSeller();
                sellerId = seller != null ? seller.getId() : "";
                break;
            }
            default:
                sellerId = "";
                break;
        }
        return TextUtils.isEmpty(sellerId) || TextUtils.equals(sellerId, userId);
    }

    /**
     * Функция для подсчета контрольной суммы
     */
    public static int eanCheckDigit(String number) {
        // Walks the digits from the right: the rightmost digit and every second digit to its left
        // get weight 3, the rest weight 1. The result is the amount that lifts the sum to a
        // multiple of 10. Example: "123" gives 3×3 + 2 + 1×3 = 14, so the check digit is 6. A sum
        // already divisible by 10 gives 0 through the final modulo, as does an empty string.
        // Characters are not validated.
        int sum, weight;
        sum = 0;
        weight = 3;
        for (int i = number.length() - 1; i >= 0; i--) {
            int s = Character.getNumericValue(number.charAt(i));
            if ((number.length() - i) % 2 == 0) {
                sum += s;
            } else {
                sum += s * weight;
            }
        }

        return (10 - (sum % 10)) % 10;
    }

    /**
     * Overwrites the file with the bytes. IO errors are printed, not thrown, and the stream is
     * closed in finally whenever it was opened.
     */
    public static void writeBytesToFile(File file, byte[] bytes) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * code для md5
     *
     * @param s текст
     * @return md5
     */
    public static String md5Hex(String s) {
        // Hashes the string's bytes in the platform default charset and renders the 16-byte digest
        // as 32 lowercase hex characters, high nibble first; a byte 0xAB becomes "ab". A null or
        // empty input returns "" without hashing.
        if (!TextUtils.isEmpty(s)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update(s.getBytes());
                byte[] digestBytes = digest.digest();
                StringBuilder sb = new StringBuilder(digestBytes.length << 1);
                for (byte b : digestBytes) {
                    // Masking with 0xf0 before the shift drops the sign extension of negative
                    // bytes, so each nibble stays within 0 to 15.
                    sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                    sb.append(Character.forDigit(b & 0x0f, 16));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * code для crc16
     * @param buffer text code
     * @return crc code
     */
    public static int crc16(String buffer) {
        // Bitwise CRC over the string's default-charset bytes, most significant bit first. For
        // each input bit the register shifts left, and the polynomial is XORed in when the
        // outgoing top bit differs from the input bit. An empty string returns 0xFFFF.
        int crc = 0xFFFF; // initial value
        int polynomial = 0x1021; // 0001 0000 0010 0001  (0, 5, 12)

        for (byte b : buffer.getBytes()) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits above 16 build up in the int, but only bit 15 is tested, so they never
                // change the result and the final mask removes them.
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }

        crc &= 0xffff;
        return crc;
    }

    /**
     * Alias for getClient, used by buildEventJson for the clientId field.
     */
    public static String getClientId() {
        return getClient();
    }

    /**
     * Alias for getUser, used by buildEventJson for the userId field.
     */
    public static String getUserId() {
        return getUser();
    }

    /**
     * Tries the store app link first. If no activity handles it, startActivity throws and the web
     * page of the same listing is opened instead; a second failure is only printed.
     */
    public static void openMarket(Context context, String packageName) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the store-specific link through openInStore, and falls back to openMarket only when
     * that returns false.
     */
    public static void openAppOrMarket(Context context, String packageName) {

        try {

            if(!openInStore(context, packageName))
                openMarket(context, packageName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the package manager whether any activity handles the store-specific URI before starting
     * it. A device without a handler gets false instead of an exception.
     */
    public static boolean openInStore(Context context, String packageName) {

        try {
            PackageManager manager = context.getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://woyou.market/appDetail?packageName=" + packageName));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> infos = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos.isEmpty()) {
                return false;
            }

            context.startActivity(i);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The context argument only decides whether the toast is shown; the toast itself uses the
     * application context. Without braces, the if covers the whole try statement.
     */
    public static void showToastRes(Context context, int resourceId, int duration) {

        if (context != null)

            try {
                Toast.makeText(LibApp.getAppContext(), resourceId, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Same pattern as showToastRes, but with a text message instead of a resource id.
     */
    public static void showMessage(Context context, String message, int duration) {

        if (context != null)

            try {
                Toast.makeText(LibApp.getAppContext(), message, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Product icon tinted with the default icon colour.
     */
    public static Drawable getDefaultIconDrawable() {
        return AppPrefs.getTintedDrawable(LibApp.getAppContext(), R.drawable.ic_data_product,
                R.color.icon_default);
    }

    /**
     * Returns the first non-loopback address that AddressValidator accepts, in the order the
     * interfaces and their addresses are enumerated. Returns null when none qualifies or when
     * enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                if (intf != null) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && AddressValidator.isValid(inetAddress.getHostAddress())) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the first configured locale, or the single legacy locale before API 24. Its language
     * is returned if it equals the part before ':' of an app_languages entry. Otherwise a country
     * listed in app_countries_ru yields "ru", and everything else, including having no locale,
     * yields "en".
     */
    public static String detectLanguage(Context context) {
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = conf.getLocales();
            locale = locales.isEmpty() ? null : locales.get(0);
        } else {
            //noinspection deprecation
            locale = conf.locale;
        }

        if (locale != null) {
            String lang = locale.getLanguage();

            for (String one : res.getStringArray(R.array.app_languages)) {
                // Only the part before the first ':' is compared, so an entry without ':' is
                // compared whole.
                if (TextUtils.equals(lang, one.split(":")[0])) {
                    return lang;
                }
            }

            lang = locale.getCountry();

            for (String name : res.getStringArray(R.array.app_countries_ru)) {
                if (TextUtils.equals(lang, name)) {
                    return "ru";
                }
            }
        }

        return "en";
    }

}
