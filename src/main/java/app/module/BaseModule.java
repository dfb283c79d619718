package app.module;

import inject.BaseProvider;
import inject.Binding;

/**
 * Abstract provider with a shared marker binding.
 */
public abstract class BaseModule extends BaseProvider {

    /**
     * An anonymous instance, so it equals only itself, not other markers.
     */
    public static final Binding MARKER = new Binding() {};
}
