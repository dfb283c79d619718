/*
 * Turns one analytics event into a single Sentry structured log entry. logEvent does nothing while
 * Sentry is disabled. Otherwise it gets the level from severityFor, the attributes from
 * buildProperties and the text from buildMessage, and sends all three in one call. buildMessage
 * converts the JSON with jsonToMap, removes empty values with filterNonEmpty, drops attribute keys
 * already in the addition, and orders the pairs through toPairList. No state is kept between
 * calls.
 */
package app.monitoring;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.sentry.Sentry;
import io.sentry.SentryAttributes;
import io.sentry.SentryLogLevel;
import io.sentry.logger.SentryLogParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/*
 * Продублировать события Dashly в Sentry как структурированную запись лога.
 *
 * <p>Log line:
 *
 * <pre>{@code
 * <event> <addition key=value…> <attrs key=value…> pos_user_id=<userId>
 * }</pre>
 *
 * <p>Empty values are skipped, attributes whose key is already in the addition are skipped, and
 * pairs are sorted by value length, then by key.
 *
 * <p>Severity is {@code WARN} when the event name contains {@code error} (ignoring case),
 * otherwise {@code INFO}.
 */
public final class DashlyEventLogger {

    public void logEvent(
            @NonNull String event,
            @NonNull String userId,
            @Nullable Map<String, String> addition,
            @Nullable JSONObject attrs) {
        // When Sentry is off, no maps or strings are built at all.
        if (!Sentry.isEnabled()) return;

        // Any exception while building or sending is logged and swallowed so the caller continues.
        // One example is a null value in the addition map, which fails in filterNonEmpty.
        try {
            Sentry.logger().log(
                    severityFor(event),
                    SentryLogParameters.create(SentryAttributes.fromMap(buildProperties(event, attrs))),
                    buildMessage(event, userId, addition, attrs));
        } catch (Exception error) {
            Log.e("DashlyEventLogger", "не удалось продублировать событие Dashly", error);
        }
    }

    @NonNull
    public SentryLogLevel severityFor(@NonNull String event) {
        // For example "sync_Error" gives WARN and "sync_ok" gives INFO.
        return StringsKt.contains(event, "error", true) ? SentryLogLevel.WARN : SentryLogLevel.INFO;
    }

    @NonNull
    public Map<String, Object> buildProperties(
            @NonNull String event, @Nullable JSONObject attrs) {
        // Unlike the message, these attributes keep empty values and never include the addition
        // map. Insertion order puts the event entry first.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("dashly.event", event);
        for (Map.Entry<String, String> entry : jsonToMap(attrs).entrySet()) {
            properties.put("dashly." + entry.getKey(), entry.getValue());
        }
        return properties;
    }

    public String buildMessage(
            @NonNull String event,
            @NonNull String userId,
            @Nullable Map<String, String> addition,
            @Nullable JSONObject attrs) {
        // A null addition counts as an empty map, and empty values are removed before the
        // duplicate check, so an empty addition value does not hide an attribute with the same
        // key.
        Map<String, String> additionMap = filterNonEmpty(addition == null ? MapsKt.emptyMap() : addition);
        Map<String, String> attrsMap = filterNonEmpty(jsonToMap(attrs));
        // Attributes whose key also appears in the addition are removed, so the addition's value
        // wins. For example, addition {a=12} with attrs {a=9, c=x} keeps only c=x from the
        // attributes.
        Map<String, String> remainingAttrs = MapsKt.minus(attrsMap, additionMap.keySet());

        // Full trace: event pay_error, user u1, addition {a=12, b=""} and attrs {a=9, c=x} give
        // "pay_error a=12 c=x pos_user_id=u1". The event name always comes first.
        List<String> parts = CollectionsKt.mutableListOf(event);
        CollectionsKt.addAll(parts, toPairList(additionMap));
        CollectionsKt.addAll(parts, toPairList(remainingAttrs));

        // An empty user id leaves out the pos_user_id pair entirely.
        if (userId.length() > 0) {
            parts.add("pos_user_id=" + userId);
        }

        // A limit of -1 means no truncation, so the "..." marker is never added.
        return CollectionsKt.joinToString(parts, " ", "", "", -1, "...", null);
    }

    @NonNull
    private Map<String, String> filterNonEmpty(@NonNull Map<String, String> map) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Removes only zero-length values. A value of spaces still appears in the message.
            if (entry.getValue().length() > 0) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @NonNull
    private Map<String, String> jsonToMap(@Nullable JSONObject json) {
        if (json == null) {
            return MapsKt.emptyMap();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
        while (keys.hasNext()) {
            String key = keys.next();
            // optString stores non-string values as their text, so the number 5 becomes "5" and
            // takes part in the length sort as one character.
            map.put(key, json.optString(key, ""));
        }
        return map;
    }

    @NonNull
    private List<String> toPairList(@NonNull Map<String, String> map) {
        // Sorts by value length, then by key. For example {c=zz, b=x, a=y} becomes a=y, b=x, c=zz.
        Iterable<Map.Entry<String, String>> entries = CollectionsKt.sortedWith(
                map.entrySet(),
                ComparisonsKt.compareBy(entry -> valueLength(entry), entry -> entryKey(entry)));
        // The capacity here is only an initial size for the result list.
        List<String> pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
        for (Map.Entry<String, String> entry : entries) {
            pairs.add(entry.getKey() + "=" + entry.getValue());
        }
        return pairs;
    }

    /**
     * These raw Comparable helpers give compareBy its two selectors, the value length first and
     * the key second.
     */
    private static Comparable valueLength(Map.Entry entry) {
        return ((String) entry.getValue()).length();
    }

    private static Comparable entryKey(Map.Entry entry) {
        return (Comparable) entry.getKey();
    }
}
