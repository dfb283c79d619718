package app.request;

/**
 * Single unit of work: a payload with an optional code and a priority.
 */
public abstract class Request {

    /**
     * Create a {@link Request} with only a payload, at the highest priority.
     *
     * @param payload A message or data to be processed.
     */
    public static Request of(Object payload) {
        // The code is left null here, so callers of getCode must handle a missing code.
        return new ImmediateRequest(null, payload, Priority.HIGHEST);
    }

    /**
     * Arbitrary data to be processed.
     */
    public abstract Object getPayload();

    /**
     * Numeric code of this request; may be null.
     */
    public abstract Integer getCode();

    /**
     * Priority of this request.
     */
    public abstract Priority getPriority();
}
