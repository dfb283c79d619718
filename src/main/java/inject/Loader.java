package inject;

/**
 * Loads the modules' bindings.
 */
public interface Loader {
}
