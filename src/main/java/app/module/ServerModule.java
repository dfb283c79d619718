package app.module;

import inject.BaseProvider;
import inject.Binding;

/**
 * Abstract provider with a shared marker binding.
 */
public abstract class ServerModule extends BaseProvider {

    /**
     * A distinct anonymous instance, never equal to another module's marker.
     */
    public static final Binding MARKER = new Binding() {};
}
