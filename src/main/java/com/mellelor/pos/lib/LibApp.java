/*
 * Keeps the running application in a static field so that code without a Context can reach the app
 * context, resources, default preferences and version name. Each static getter returns null or an
 * empty string when no application has been created yet. onCreate sets that field first, then
 * starts the data cache for the saved client and then error monitoring.
 */
package com.mellelor.pos.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.cache.DataCache;
import app.monitoring.SentryInitializer;

import java.util.Locale;

/** The application: holds the app-wide context, preferences and configuration. */
public class LibApp extends Application {

    /** The till's currency, from the device's locale until the settings name one. */
    public static final Currency currency = new Currency();

    /**
     * Null until onCreate runs, which is why each getter that uses it checks for null.
     */
    private static LibApp app;
    private static Configuration configuration;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the cache and monitoring start, so the static getters already return
        // this application while those calls run.
        app = this;
        DataCache.init(this, AppPrefs.getClient());
        new SentryInitializer().init(this);
    }

    public static Context getContext() {
        // Unlike getAppContext, this returns the application object itself, and null before
        // onCreate.
        return app;
    }

    public static Context getAppContext() {
        return app == null ? null : app.getApplicationContext();
    }

    public static Resources getAppResources() {
        return app == null ? null : app.getResources();
    }

    public static SharedPreferences getPreferences() {
        // The default shared preferences, where values such as the store id and image server are
        // kept.
        return app == null ? null : PreferenceManager.getDefaultSharedPreferences(app);
    }

    public static void setConfiguration(Configuration config) {
        // The configuration is only stored here, and nothing in this class reads it.
        configuration = config;
    }

    /** No second, customer-facing display is attached here. */
    public static boolean hasClientDisplay() {
        return false;
    }

    public static ClientDisplay getClientDisplay() {
        // Null always, which agrees with hasClientDisplay returning false.
        return null;
    }

    public static String getVersionName() {
        try {
            // If the application is not created yet, app is null and the resulting
            // NullPointerException is caught below as a RuntimeException, so the result is "".
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    public static class Currency {
        public String getCode() {
            try {
                // Locale.getDefault() names a locale, and a locale without a supported country
                // makes Currency.getInstance throw IllegalArgumentException, which gives "".
                return java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
    }
}
