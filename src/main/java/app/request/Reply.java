package app.request;

/**
 * Where a {@link RequestHandler} sends its results.
 */
public interface Reply {
}
