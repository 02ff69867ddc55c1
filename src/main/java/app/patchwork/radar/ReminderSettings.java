/*
 * Turns reminder preferences into lists of minute offsets for each kind and edge, and decides
 * whether a reminder for a record's edge is due now. offsets reads per-kind rules with the same
 * fallbacks that normalize writes, and both pass every list through clean. due combines offsets
 * with the event time from ReminderPolicy.
 */
package app.patchwork.radar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderSettings {
    public static final List<String> KINDS = Arrays.asList("pickup", "weapon", "event", "package");

    /**
     * Keeps only whole numbers from 0 to 10080, drops duplicates, orders them largest first and
     * keeps at most eight. For example, [15, 0, 15, 2.5, -1, 60] gives [60, 15, 0]. A null array
     * gives an empty list.
     */
    public static List<Integer> clean(JSONArray array) {
        TreeSet<Integer> values = new TreeSet<>(Comparator.reverseOrder());
        if (array != null) for (int index = 0; index < array.length(); index++) {
            Object value = array.opt(index);
            if (value instanceof Number number) {
                double raw = number.doubleValue();
                if (raw == Math.rint(raw) && raw >= 0 && raw <= 10080) values.add((int) raw);
            }
        }
        List<Integer> sorted = new ArrayList<>(values);
        return sorted.subList(0, Math.min(8, sorted.size()));
    }

    /**
     * Broadcast records use their own list, only on the broadcast edge and only when broadcasts
     * are enabled; the default without a stored list is 15 and 0. Other kinds need a known kind
     * and the edge start or end, or get no offsets.
     */
    public static List<Integer> offsets(JSONObject prefs, String kind, String edge) {
        if (kind.equals("broadcast")) return edge.equals("broadcast") && prefs.optBoolean("broadcastsEnabled", false)
                ? clean(prefs.has("broadcastOffsets") ? prefs.optJSONArray("broadcastOffsets") : new JSONArray().put(15).put(0))
                : Collections.emptyList();
        if (!KINDS.contains(kind) || !Arrays.asList("start", "end").contains(edge)) return Collections.emptyList();
        JSONObject rules = prefs.optJSONObject("notificationRules"), rule = rules == null ? null : rules.optJSONObject(kind);
        boolean start = edge.equals("start");
        // A per-kind rule overrides the top-level settings; a list that it lacks falls back as in
        // normalize. Without a rule, the start edge fires only at offset 0.
        String list = start ? "startOffsets" : "endOffsets";
        if (rule != null) return rule.optBoolean(start ? "starts" : "ends", true) ? clean(rule.has(list) ? rule.optJSONArray(list)
                : start ? new JSONArray().put(0) : prefs.optJSONArray("offsets")) : Collections.emptyList();
        return start ? (prefs.optBoolean("starts", true) ? Collections.singletonList(0) : Collections.emptyList())
                : clean(prefs.optJSONArray("offsets"));
    }

    /**
     * Writes one complete rule per known kind. A missing field falls back to the top-level starts
     * flag, a start list of [0], or the top-level offsets for end lists. Without a rule, ends is
     * always true.
     */
    public static JSONObject normalize(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject(), rules = source.optJSONObject("notificationRules");
        for (String kind : KINDS) {
            JSONObject rule = rules == null ? null : rules.optJSONObject(kind);
            boolean starts = rule == null ? source.optBoolean("starts", true) : rule.optBoolean("starts", true);
            boolean ends = rule == null || rule.optBoolean("ends", true);
            JSONArray starting = rule == null || !rule.has("startOffsets") ? new JSONArray().put(0) : rule.optJSONArray("startOffsets");
            JSONArray ending = rule == null || !rule.has("endOffsets") ? source.optJSONArray("offsets") : rule.optJSONArray("endOffsets");
            result.put(kind, new JSONObject().put("starts", starts).put("ends", ends)
                    .put("startOffsets", new JSONArray(clean(starting))).put("endOffsets", new JSONArray(clean(ending))));
        }
        return result;
    }

    /**
     * Due only if the offset is configured for this edge and a broadcast record is still eligible.
     * eventAt must equal the record's current time, so a moved event voids reminders planned for
     * the old time, and now must have reached eventAt minus the offset. Offset 0 stays due 10
     * minutes past a broadcast or 6 hours past other events; a positive offset stops at eventAt.
     * For example, offset 15 and eventAt 12:00 is due from 11:45 until just before 12:00.
     */
    public static boolean due(JSONObject record, JSONObject prefs, String edge, long eventAt, int offset, long now) {
        if (!offsets(prefs, record.optString("kind"), edge).contains(offset)) return false;
        if (ReminderPolicy.isBroadcast(record) && !ReminderPolicy.broadcastEligible(record, now)) return false;
        long stored = ReminderPolicy.eventAt(record, edge);
        if (stored == 0 || eventAt != stored || now < eventAt - offset * 60000L) return false;
        return offset == 0 ? now <= eventAt + (ReminderPolicy.isBroadcast(record) ? 600000L : 21600000L) : now < eventAt;
    }
}
