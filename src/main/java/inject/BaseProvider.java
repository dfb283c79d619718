package inject;

/**
 * Base class of the modules that provide bindings.
 */
public abstract class BaseProvider {
}
