/*
 * Watches Volley JSON responses for a server-side rejection and reports each one to Sentry as an
 * error event before passing the response on. listenerFor wraps the caller's listener, and every
 * response goes through reportRejection. reportRejection returns early unless Sentry is enabled
 * and isRejected finds a false status. It then builds the message, fingerprint and tags from
 * methodName, buildPath and errorText. Failures while reporting are caught there, so the wrapped
 * listener still runs afterwards if one was given.
 */
package app.monitoring;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mellelor.pos.lib.AppPrefs;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/*
 * Сообщить в Sentry об ответах сервера со {@code status=false}.
 */
public final class ServerErrorReporter {

    public ServerErrorReporter( ) {
    }

    public Response.Listener listenerFor(
            int method,
            @NonNull String url,
            @Nullable Response.Listener listener
    ) {
        // Each response is cast to JSONObject, so the wrapper fits only requests that deliver a
        // JSONObject. Any other type throws ClassCastException before either reporting or the
        // listener runs.
        return response -> notifyListener(this, method, url, listener, (JSONObject) response);
    }

    private static void notifyListener(
            ServerErrorReporter reporter,
            int method,
            String url,
            Response.Listener listener,
            JSONObject response
    ) {
        reporter.reportRejection(method, url, response);
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public boolean isRejected(@Nullable JSONObject response) {
        // A null response, or one without a status key, is not a rejection. Only a status that
        // reads as false counts, for example {"status":false}.
        if (response != null && response.has("status") ) {
            return !response.optBoolean("status", true);
        }
        return false;
    }

    private void reportRejection(
            int method,
            @NonNull String url,
            @Nullable JSONObject response
    ) {
        // Returns before any work when Sentry is off or the response is not a rejection, so
        // successful responses cost only the status check.
        if (!Sentry.isEnabled() || !isRejected(response)) return;


        try {
            String event = "server-rejection";
            String companyId =  AppPrefs.getClientId();

            // The company id is masked in the path so that rejections from different clients on
            // one endpoint share a path.
            String path = buildPath(url, companyId);
            String errorCode= errorText(response);
            
            String methodName = methodName(method);

            String userMessage = "Отказ сервера: " + methodName + " " + path + " " + errorCode;

            SentryEvent sentryEvent = new SentryEvent();
            sentryEvent.setLevel(SentryLevel.ERROR);

            Message message = new Message();
            message.setMessage(userMessage);
            sentryEvent.setMessage(message);

            List<String> tags = CollectionsKt.listOf(
                    event,
                    path,
                    errorCode
            );
            // Grouping uses the fixed event name, the masked path and the error code. The same
            // rejection from any client therefore lands in one issue per endpoint and code.
            sentryEvent.setFingerprints(tags);

            sentryEvent.setTag("api_method", methodName);
            sentryEvent.setTag("api_path", path);
            sentryEvent.setTag("api_error_code", errorCode);

            Sentry.captureEvent(sentryEvent);
        } catch (Exception error) {
            Log.e("ServerErrorReporter", "не удалось отправить отказ сервера", error);
        }
    }

    @NonNull
    public String buildPath(@NonNull String url, @NonNull String companyId) {
        // Trace for a URL with scheme, host, path api/42/orders and query x=1, where the company
        // is 42. The scheme is dropped first. A URL without "://" stays whole here, and its host
        // is still cut by the next step.
        String stripped = StringsKt.substringAfter(url, "://", url);
        // Everything up to the first slash, which is the host, is removed. With no slash the
        // result is empty, and the check below then returns "/".
        stripped = StringsKt.substringAfter(stripped, '/', "");
        // This removes the query, leaving api/42/orders for the trace above.
        stripped = StringsKt.substringBefore(stripped, '?', stripped);
        if (stripped.length() == 0) {
            return "/";
        }
        // The segments api, 42 and orders are mapped through maskSegment and joined with a leading
        // slash into /api/{company}/orders.
        List<String> segments = StringsKt.split(stripped, new char[]{'/'}, false, 0);
        return CollectionsKt.joinToString(segments, "/", "/",
                "", -1, "...", segment -> maskSegment(companyId, segment));
    }

    private static CharSequence maskSegment(String companyId, String segment) {
        // The length check keeps an empty company id from matching the empty segments that a
        // double slash produces.
        if (companyId.length() > 0 && Intrinsics.areEqual(segment, companyId)) {
            return "{company}";
        }
        if (segmentFilter.matches(segment)) {
            return "";
        }
        return segment;
    }

    @NonNull
    public String errorText(@Nullable JSONObject response) {
        // A null response, or a missing or empty error field, falls back to a fixed placeholder.
        // The tag and fingerprint therefore always get a non-empty value.
        String errorText = response != null ? response.optString("error", "") : "";
        if (errorText.length() == 0) {
            errorText = "без кода";
        }
        return errorText;
    }

    @NonNull
    private String methodName(int method) {
        switch (method) {
            case Request.Method.GET: return "GET";
            case Request.Method.POST: return "POST";
            case Request.Method.PUT: return "PUT";
            case Request.Method.DELETE: return "DELETE";
            case Request.Method.PATCH: return "PATCH";
            case Request.Method.HEAD: return "HEAD";
            // An unrecognised method code is reported as its decimal number, so -1 becomes "-1".
            default: return String.valueOf(method);
        }
    }

    private static final Regex segmentFilter = new Regex("");
}
