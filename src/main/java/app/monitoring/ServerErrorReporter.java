package app.monitoring;

import K6.u_2;

import Y6.s_2;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mellelor.pos.lib.AppPrefs;

import g7.m_2;
import g7.o_2;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.List;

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
        if (response != null && response.has("status") ) {
            boolean status = response.optBoolean("status", true);
            return !status;
        }
        return false;
    }

    private void reportRejection(
            int method,
            @NonNull String url,
            @Nullable JSONObject response
    ) {
        if (!Sentry.isEnabled() || !isRejected(response)) return;


        try {
            String event = "server-rejection";
            String companyId =  AppPrefs.getClientId();

            String path = buildPath(url, companyId);
            String errorCode= errorText(response);
            
            String methodName = methodName(method);

            String userMessage = "Отказ сервера: " + methodName + " " + path +  errorCode;

            SentryEvent sentryEvent = new SentryEvent();
            sentryEvent.setLevel(SentryLevel.ERROR);

            Message message = new Message();
            message.g(userMessage);
            sentryEvent.setMessage(message);

            List<String> tags = u_2.n(
                    event,
                    path,
                    errorCode
            );
            sentryEvent.setFingerprints(tags);

            sentryEvent.setTag("api_method", methodName);
            sentryEvent.setTag("api_path", path);
            sentryEvent.setTag("api_error_code", errorCode);

            s_2.c(Sentry.captureEvent(sentryEvent));
        } catch (Exception error) {
            Log.e("ServerErrorReporter", "не удалось отправить отказ сервера", error);
        }
    }

    @NonNull
    public String buildPath(@NonNull String url, @NonNull String companyId) {
        String stripped = o_2.x0(url, "://", url);
        stripped = o_2.w0(stripped, '/', "");
        stripped = o_2.D0(stripped, '?', null, 2, null);
        if (stripped.length() == 0) {
            return "/";
        }
        List<String> segments = o_2.q0(stripped, new char[]{}, false, 0, 6, null);
        String joined = u_2.Y(segments, "/", "/",
                null, 0, null, segment -> maskSegment(companyId, (String) segment), 28, null);
        return joined;
    }

    private static CharSequence maskSegment(String companyId, String segment) {
        if (companyId.length() > 0 && s_2.a(segment, companyId)) {
            return "{company}";
        }
        if (segmentFilter.h(segment)) {
            return "";
        }
        return segment;
    }

    @NonNull
    public String errorText(@Nullable JSONObject response) {
        String errorValue = response != null ? response.optString("error", "") : null;
        String errorText = errorValue != null ? errorValue : "";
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
            case 4: return "HEAD";
            default: return String.valueOf(method);
        }
    }

    private static final ServerErrorReporter.DefaultMarker defaultMarker = new ServerErrorReporter.DefaultMarker(null);
    private static final m_2 segmentFilter = new m_2("");

    private static final class DefaultMarker {
        public DefaultMarker(Y6.j_2 marker) { this(); }
        private DefaultMarker() { }
    }
}
