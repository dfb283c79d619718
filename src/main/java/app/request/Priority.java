package app.request;

/**
 * Order in which requests are handled.
 */
public enum Priority {
    HIGHEST
}
