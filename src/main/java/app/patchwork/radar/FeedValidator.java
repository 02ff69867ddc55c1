/*
 * Validates a schedule JSON object and returns its UTF-8 serialized bytes only when every check
 * passes, throwing JSONException on the first failure. Top-level shape and size limits are checked
 * first. Each item in the entries, broadcasts and widgetEntries arrays then gets per-item rules,
 * sharing one identity set across all three arrays. The body is serialized early but returned only
 * after all per-item checks succeed.
 */
package app.patchwork.radar;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedValidator {
    private FeedValidator() {}

    public static byte[] encode(JSONObject root) throws JSONException {
        // optInt gives 0 when schemaVersion is missing, so absence fails. entries and games must
        // both be arrays, and entries is capped at 700 items.
        if (root.optInt("schemaVersion") != 1 || root.optJSONArray("entries") == null
                || root.optJSONArray("games") == null || root.getJSONArray("entries").length() > 700) {
            throw new JSONException("Unsupported schedule data");
        }
        byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes rather than characters, so multibyte text reaches it
        // sooner.
        if (body.length > 1_500_000) throw new JSONException("Schedule too large");
        // broadcasts is optional, but a present key must hold an array of at most 150 items. A
        // JSON null or non-array value fails.
        if (root.has("broadcasts") && (root.optJSONArray("broadcasts") == null || root.getJSONArray("broadcasts").length() > 150)) {
            throw new JSONException("Invalid broadcasts");
        }
        if (root.has("widgetEntries") && (root.optJSONArray("widgetEntries") == null
                || root.getJSONArray("widgetEntries").length() > 700)) {
            throw new JSONException("Invalid widget dates");
        }
        // Ids are shared across all three collections, so the same id in entries and broadcasts is
        // rejected as a duplicate.
        Set<String> identities = new HashSet<>();
        for (String key : Arrays.asList("entries", "broadcasts", "widgetEntries")) {
            JSONArray values = root.optJSONArray(key);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                JSONObject entry = values.getJSONObject(index);
                // An item belongs in broadcasts exactly when ReminderPolicy.isBroadcast says so,
                // and broadcasts found in the other collections are rejected.
                if (key.equals("broadcasts") != ReminderPolicy.isBroadcast(entry)) {
                    throw new JSONException("Invalid content collection");
                }
                if (key.equals("widgetEntries")) {
                    // Widget items must be date-only official records. isNull treats a missing
                    // startAt or endAt the same as JSON null.
                    if (!entry.optBoolean("dateOnly") || !entry.isNull("startAt") || !entry.isNull("endAt")
                            || !"official".equals(entry.optString("sourceKind"))) {
                        throw new JSONException("Invalid date-only record");
                    }
                    boolean noStart = entry.isNull("startDate"), noEnd = entry.isNull("endDate");
                    // At least one of startDate or endDate is required, and each present one must
                    // parse through WidgetPolicy.date. When both are present they are compared as
                    // strings, not as parsed values.
                    if (noStart && noEnd
                            || !noStart && WidgetPolicy.date(entry.optString("startDate")) == null
                            || !noEnd && WidgetPolicy.date(entry.optString("endDate")) == null
                            || !noStart && !noEnd && entry.optString("startDate").compareTo(entry.optString("endDate")) > 0) {
                        throw new JSONException("Invalid widget date");
                    }
                }
                // optString gives an empty id for a missing key. That id passes this check once
                // and then fails the pattern test below.
                if (!identities.add(entry.optString("id"))) throw new JSONException("Duplicate schedule identity");
                if (ReminderPolicy.isBroadcast(entry) && (entry.optJSONObject("broadcast") == null
                        || !entry.isNull("startAt") || !entry.isNull("endAt"))) {
                    throw new JSONException("Invalid broadcast reservation");
                }
                // Ids must be 1 to 160 letters, digits, underscores or hyphens.
                if (!ReminderPolicy.supportsRegion(entry.optString("gameId"), entry.optString("region"))
                        || !entry.optString("id").matches("[a-zA-Z0-9_-]{1,160}")) {
                    throw new JSONException("Invalid schedule");
                }
            }
        }
        return body;
    }
}
