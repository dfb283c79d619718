package com.mellelor.pos.lib;

import android.content.res.Configuration;

/**
 * Stand-in for the second, customer-facing display of a POS terminal (a device).
 * Nothing is attached here: LibApp.hasClientDisplay() is false and this only keeps the configuration.
 */
public class ClientDisplay {
    private Configuration configuration;

    public void updateConfiguration(Configuration config) {
        configuration = config;
    }
}
