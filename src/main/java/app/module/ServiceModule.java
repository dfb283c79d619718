package app.module;

import inject.BaseProvider;
import inject.Binding;

/**
 * Abstract provider with a shared marker binding.
 */
public abstract class ServiceModule extends BaseProvider {

    /**
     * An anonymous instance, compared by identity and unique to this class.
     */
    public static final Binding MARKER = new Binding() {};
}
