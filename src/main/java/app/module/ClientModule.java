package app.module;

import inject.BaseProvider;
import inject.Binding;

/**
 * Abstract provider with a shared marker binding.
 */
public abstract class ClientModule extends BaseProvider {

    /**
     * An anonymous instance, so it matches no other module's marker binding.
     */
    public static final Binding MARKER = new Binding() {};
}
