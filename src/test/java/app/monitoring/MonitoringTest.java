/*
 * Starts Sentry through SentryInitializer against a local SentryStub receiver. It then checks what
 * reaches the stub: tags on events, attributes on logs, the log line built by ErrorReporter, and
 * the error event ServerErrorReporter raises for a rejected server answer. Setup writes the client
 * and user preferences, points the manifest DSN at the stub and resets Sentry's cached application
 * info before init. Results are read through next, which flushes Sentry and scans the received
 * items by type.
 */
package app.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;

import io.sentry.Sentry;
import io.sentry.SentryLogLevel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reporting.ErrorReporter;
import sentry.SentryStub;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private SentryStub stub;

    /**
     * Points the manifest's io.sentry.dsn at the stand-in, then starts Sentry as LibApp does. Sentry keeps
     * the application info it read when LibApp started (with the shipped empty DSN), so that is reset first.
     */
    @Before
    public void startSentryAgainstStub() throws Exception {
        stub = new SentryStub(0);
        Application app = RuntimeEnvironment.getApplication();
        // The preferences are committed before init, and the tags and attributes checked below
        // carry these values c123 and u7.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_client", "c123").putString("pref_user", "u7").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("io.sentry.dsn", stub.dsn());
        // resetInstance is private, hence the reflective call after setAccessible.
        Method reset = Class.forName("io.sentry.android.core.ContextUtils").getDeclaredMethod("resetInstance");
        reset.setAccessible(true);
        reset.invoke(null);
        new SentryInitializer().init(app);
    }

    @After
    public void stop() {
        // Sentry is closed before the stub stops, so it shuts down while its endpoint is still up.
        Sentry.close();
        stub.stop();
    }

    /** The payload of the next item of the given type that reaches the stand-in, waiting at most 10 s. */
    private JSONObject next(String type) throws Exception {
        Sentry.flush(5000);
        long end = System.currentTimeMillis() + 10000;
        String item;
        // After the 10 s deadline the wait is zero or negative, so poll returns null unless an
        // item is already queued, and the loop ends in the AssertionError.
        while ((item = stub.items.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Each item is a header line and a payload split at the first newline. Items whose
            // header type differs are dropped from the queue, so a later call cannot see them.
            String[] parts = item.split("\n", 2);
            if (new JSONObject(parts[0]).optString("type").equals(type)) return new JSONObject(parts[1]);
        }
        throw new AssertionError("no " + type + " arrived");
    }

    /**
     * Log payloads carry their entries in an items array. Each test sends one line at a time and
     * reads the first entry.
     */
    private static JSONObject logItem(JSONObject payload) throws Exception {
        return payload.getJSONArray("items").getJSONObject(0);
    }

    /**
     * Each log attribute is an object whose value field holds the text.
     */
    private static String attribute(JSONObject log, String name) throws Exception {
        return log.getJSONObject("attributes").getJSONObject(name).getString("value");
    }

    @Test
    public void initTagsEventsAndLogs() throws Exception {
        assertTrue(Sentry.isEnabled());
        Sentry.captureMessage("hello");
        Sentry.logger().info("log line");

        JSONObject tags = next("event").getJSONObject("tags");
        // company_id matches pref_client and pos_user_id matches pref_user as set in setup.
        // whitelabel and service.name are fixed values.
        assertEquals("c123", tags.getString("company_id"));
        assertEquals("u7", tags.getString("pos_user_id"));
        assertEquals("posservice", tags.getString("whitelabel"));
        JSONObject log = logItem(next("log"));
        assertEquals("papp-posservice", attribute(log, "service.name"));
        assertEquals("c123", attribute(log, "company_id"));
    }

    @Test
    public void reportedErrorBecomesDashlyLogLine() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("error", "xyz");
        info.put("fun", "");
        ErrorReporter.send("papp_display_Error", info,
                new JSONObject().put("screen", "main").put("k", "1").put("error", "zz"));

        JSONObject log = logItem(next("log"));
        // The body joins the event name, the info entries with the empty fun entry left out, the
        // JSON extras k and screen, and pos_user_id. error=xyz comes from info. The JSON error zz
        // does not appear in the body but becomes dashly.error.
        assertEquals("papp_display_Error error=xyz k=1 screen=main pos_user_id=u7", log.getString("body"));
        assertEquals("warn", log.getString("level"));
        assertEquals("papp_display_Error", attribute(log, "dashly.event"));
        assertEquals("zz", attribute(log, "dashly.error"));
        assertEquals("main", attribute(log, "dashly.screen"));
        // papp_display_Error is logged at warn, while the event sale_done maps to INFO.
        assertEquals(SentryLogLevel.INFO, new DashlyEventLogger().severityFor("sale_done"));
    }

    @Test
    public void rejectionReachesListenerAndSentry() throws Exception {
        Object[] received = new Object[1];
        Response.Listener<Object> listener = new ServerErrorReporter().listenerFor(Request.Method.POST,
                "https://api.example/v1/c123/orders/42?page=1", response -> received[0] = response);
        JSONObject answer = new JSONObject("{\"status\":false,\"error\":\"E_LIMIT\"}");
        listener.onResponse(answer);

        // The wrapped listener still receives the very answer object even when the answer is a
        // rejection.
        assertSame(answer, received[0]);
        JSONObject event = next("event");
        assertEquals("error", event.getString("level"));
        assertEquals("Отказ сервера: POST /v1/{company}/orders/42 E_LIMIT",
                event.getJSONObject("message").getString("message"));
        JSONObject tags = event.getJSONObject("tags");
        // The path drops the host and query, swaps the company segment c123 for {company} and
        // keeps the order id 42.
        assertEquals("/v1/{company}/orders/42", tags.getString("api_path"));
        assertEquals("E_LIMIT", tags.getString("api_error_code"));
        assertEquals("POST", tags.getString("api_method"));
    }

    @Test
    public void acceptedAnswerSendsNothing() throws Exception {
        Object[] received = new Object[1];
        JSONObject answer = new JSONObject("{\"status\":true}");
        new ServerErrorReporter().listenerFor(Request.Method.GET, "https://api.example/v1/c123/orders",
                response -> received[0] = response).onResponse(answer);
        Sentry.captureMessage("after");

        assertSame(answer, received[0]);
        // The first event to arrive must be the one captured afterwards, so the accepted answer
        // raised none.
        assertEquals("after", next("event").getJSONObject("message").getString("formatted"));
    }
}
