package data;

/**
 * Storage handed to the module loader.
 */
public interface Store {
}
