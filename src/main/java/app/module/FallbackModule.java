package app.module;

import inject.BaseProvider;
import inject.Binding;

/**
 * Abstract provider with a shared marker binding.
 */
public abstract class FallbackModule extends BaseProvider {

    /**
     * This marker is its own anonymous object, equal to no other.
     */
    public static final Binding MARKER = new Binding() {};
}
