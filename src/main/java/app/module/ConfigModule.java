/*
 * Wraps one Settings instance as a Binding, stored at construction and not reassigned afterward.
 */
package app.module;

import data.Settings;
import inject.Binding;

/**
 * Binding that holds the configuration.
 */
public final class ConfigModule implements Binding {

    private final Settings config;

    public ConfigModule(Settings config) {
        this.config = config;
    }
}
