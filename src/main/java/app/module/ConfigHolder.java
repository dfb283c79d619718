package app.module;

import data.Settings;
import inject.Binding;

/**
 * Binding that holds the configuration for dependent modules.
 */
public final class ConfigHolder implements Binding {

    private final Settings config;

    /**
     * Keeps the settings reference as given; null passes through unchecked.
     */
    public ConfigHolder(Settings config) {
        this.config = config;
    }

}
