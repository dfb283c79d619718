/*
 * Groups a Settings, Loader, Store and ConfigHolder into one Binding, each stored as given at
 * construction, with no null checks.
 */
package app.module;

import data.Settings;
import data.Store;
import inject.Binding;
import inject.Loader;
import sync.Lock;

/**
 * Binding that combines the configuration, loader, store and configuration holder.
 */
public final class ModuleLoader implements Binding {

    /**
     * Obtained from Lock.getInstance() as each instance is created, before the constructor body
     * runs.
     */
    private final Lock lock = Lock.getInstance();

    private final Settings config;
    private final Loader loader;
    private final Store store;
    private final ConfigHolder holder;

    public ModuleLoader(Settings config, Loader loader, Store store, ConfigHolder holder) {
        this.config = config;
        this.loader = loader;
        this.store = store;
        this.holder = holder;
    }
}
