package data;

/**
 * Configuration handed to the modules.
 */
public interface Settings {
}
