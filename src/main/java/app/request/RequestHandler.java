package app.request;

/**
 * Handles the given {@link Request} and reports through the given {@link Reply}.
 */
public interface RequestHandler {
    /**
     * Results go back through responder, since this method returns nothing.
     */
    void handle(Request request, Reply responder);
}
