/*
 * Returns exactly the code, payload and priority it was built with, and never works anything out
 * later.
 */
package app.request;

/**
 * A {@link Request} holding the values it was made with.
 */
final class ImmediateRequest extends Request {

    private final Integer code;
    private final Object payload;
    private final Priority priority;

    /**
     * The values are stored as passed, nulls included, and the getters hand back those same
     * references.
     */
    ImmediateRequest(Integer code, Object payload, Priority priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }
}
