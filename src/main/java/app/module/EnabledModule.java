package app.module;

import data.Settings;
import inject.Binding;

/**
 * Binding that holds the configuration and an enabled flag.
 */
public final class EnabledModule implements Binding {

    private final Settings config;
    /**
     * Package-private, so other classes in app.module can read it directly.
     */
    final boolean enabled;

    public EnabledModule(Settings config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }
}
