/*
 * Starts the Sentry Android SDK when the white-label check allows it and installs hooks that stamp
 * context onto outgoing data. init calls SentryAndroid.init with configure, which sets environment
 * and release, turns on ANR reporting and structured logs, and registers two before-send
 * callbacks. addEventTags fills tags on error events and addLogTags fills attributes on log
 * entries. Both read the client and user ids from AppPrefs each time something is sent, so they
 * use the current values rather than those at startup.
 */
package app.monitoring;

import android.app.Application;

import androidx.annotation.NonNull;

import com.mellelor.pos.lib.AppPrefs;

import io.sentry.Hint;
import io.sentry.SentryAttributeType;
import io.sentry.SentryEvent;
import io.sentry.SentryLogEvent;
import io.sentry.SentryLogEventAttributeValue;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/*
 * Подключить Sentry для разрешённых whitelabel.
 *
 * <p>Enables Sentry Logs and tags every event and log entry with the company, the user and the
 * whitelabel.
 */
public final class SentryInitializer {

    public SentryInitializer() {}

    public void init(@NonNull Application app) {
        // When the check fails, Sentry is never initialized. Sentry.isEnabled then stays false,
        // and the other monitoring classes skip their reporting.
        if (!Companion.isAllowedWhiteLabel("posservice")) return;

        SentryAndroid.init(app, options -> configure(this, options));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public boolean isAllowedWhiteLabel(@NonNull String whiteLabel) {
            // Returns true for every name except one blocked value.
            return !Intrinsics.areEqual(whiteLabel, "mellelor");
        }

        private Companion() { }
    }

    /**
     * Single shared instance, used by init for the white-label check.
     */
    public static final Companion Companion = new Companion(null);

    private static void configure(
            @NonNull SentryInitializer initializer,
            @NonNull SentryAndroidOptions options) {
        options.setEnvironment("release");

        options.setRelease("");

        options.setAnrEnabled(true);

        options.getLogs().setEnabled(true);
        options.setBeforeSend((event, hint) -> addEventTags(event, hint));
        // The log callback receives this initializer so it can build attribute values through the
        // instance helpers serviceName and stringAttribute.
        options.getLogs().setBeforeSend(log -> addLogTags(initializer, log));
    }

    @NonNull
    private static SentryEvent addEventTags(
            @NonNull SentryEvent event,
            @NonNull Hint hint) {
        event.setTag("company_id", AppPrefs.getClientId());
        event.setTag("pos_user_id", AppPrefs.getUserId());
        event.setTag("whitelabel", "posservice");
        // Returning the event keeps it for sending, while a null return would drop it.
        return event;
    }

    @NonNull
    private static SentryLogEvent addLogTags(
            @NonNull SentryInitializer initializer,
            @NonNull SentryLogEvent log) {
        String clientId = AppPrefs.getClientId();
        // Throws NullPointerException if AppPrefs returns null, which stops the hook for this log
        // entry. The user id check below works the same way.
        Intrinsics.checkNotNullExpressionValue(clientId, "getClientId(...)");
        log.setAttribute("company_id", initializer.stringAttribute(clientId));

        String userId = AppPrefs.getUserId();
        Intrinsics.checkNotNullExpressionValue(userId, "getUserId(...)");
        log.setAttribute("pos_user_id", initializer.stringAttribute(userId));

        log.setAttribute("whitelabel", initializer.stringAttribute("posservice"));
        // The service name is a fixed string, so every log entry carries the same service label.
        log.setAttribute("service.name", initializer.stringAttribute(initializer.serviceName()));
        return log;
    }

    @NonNull
    private String serviceName() {
        return "papp-posservice";
    }

    @NonNull
    private SentryLogEventAttributeValue stringAttribute(@NonNull String value) {
        // Wraps the text as a STRING-typed log attribute value, the form that setAttribute takes.
        return new SentryLogEventAttributeValue(SentryAttributeType.STRING, value );
    }
}
