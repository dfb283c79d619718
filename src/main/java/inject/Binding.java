package inject;

/**
 * Marker for anything a module binds.
 */
public interface Binding {
}
