/*
 * Checks that Request.of keeps the given object itself as the request's payload, leaves its code
 * null and gives it Priority.HIGHEST.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RequestTest {

    @Test
    public void ofGivesThePayloadWithoutCodeAtHighestPriority() {
        Object payload = new Object();
        Request request = Request.of(payload);

        // assertSame compares references, so a copy of the payload would fail this check.
        assertSame(payload, request.getPayload());
        assertNull(request.getCode());
        assertEquals(Priority.HIGHEST, request.getPriority());
    }
}
