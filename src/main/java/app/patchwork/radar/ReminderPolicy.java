/*
 * Decides which feed entries a user hears about and when. matches filters an entry by supported
 * region, chosen games, kinds or broadcast opt-in, and the per-game region. records merges regular
 * entries with deduplicated broadcasts. groupKey and groupEntries fold entries that should produce
 * one notification, and plan turns all of this into at most 80 Reminder times. Timestamps are ISO
 * strings read by epoch, where 0 stands for missing or unreadable, and all times are epoch
 * milliseconds.
 */
package app.patchwork.radar;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderPolicy {
    public static final Set<String> GAME_IDS = new HashSet<>(List.of("wuwa", "bluearchive", "nikke", "endfield", "umamusume", "nte", "gfl2", "arknights", "genshin", "hsr", "zzz", "trickcal", "hi3", "reverse1999", "stellasora", "limbus", "dna", "holodreams", "silver-palace", "azur-promilia", "ananta"));

    /**
     * A region is accepted only for a listed game: kr, jp and global for all of them, and cn only
     * for arknights, gfl2 and reverse1999.
     */
    public static boolean supportsRegion(String game, String region) {
        return GAME_IDS.contains(game) && (Arrays.asList("kr", "jp", "global").contains(region)
                || "cn".equals(region) && ("arknights".equals(game) || "gfl2".equals(game) || "reverse1999".equals(game)));
    }

    public static final class Reminder {
        public final String entryId;
        public final String event;
        public final long eventAt;
        public final long fireAt;
        public final int offset;

        Reminder(String entryId, String event, long eventAt, long fireAt, int offset) {
            this.entryId = entryId;
            this.event = event;
            this.eventAt = eventAt;
            this.fireAt = fireAt;
            this.offset = offset;
        }

        /**
         * ReminderReceiver splits these four pipe-separated fields back apart, in this order, to
         * rebuild the reminder when it fires.
         */
        public String key() {
            return entryId + "|" + event + "|" + eventAt + "|" + offset;
        }
    }

    /**
     * Tries Instant parsing and then OffsetDateTime; if both throw, including for an empty or
     * missing value, it returns 0, which callers treat as no time.
     */
    public static long epoch(String value) {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            try {
                return OffsetDateTime.parse(value).toInstant().toEpochMilli();
            } catch (Exception ignoredAgain) {
                return 0L;
            }
        }
    }

    /**
     * Returns the locale's string from a localized map, then the en string, then empty when both
     * are absent or empty.
     */
    public static String text(JSONObject values, String locale) {
        if (values == null) return "";
        var value = values.optString(locale, "");
        return value.isEmpty() ? values.optString("en", "") : value;
    }

    public static boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int index = 0; index < array.length(); index++) {
            if (value.equals(array.optString(index))) return true;
        }
        return false;
    }

    /**
     * The quiet window runs from quietStart up to but not including quietEnd, in local hours of
     * zone; the defaults 23 and 8 wrap past midnight, so 02:00 is quiet and 08:00 is not, and
     * equal start and end turn quiet hours off.
     */
    public static boolean quietAt(long instant, JSONObject prefs, ZoneId zone) {
        if (!prefs.optBoolean("quietEnabled", true)) return false;
        int hour = Instant.ofEpochMilli(instant).atZone(zone).getHour();
        int start = prefs.optInt("quietStart", 23);
        int end = prefs.optInt("quietEnd", 8);
        if (start == end) return false;
        return start < end ? hour >= start && hour < end : hour >= start || hour < end;
    }

    /**
     * The entry's own region must be supported, its game must be in prefs.games, and it must be an
     * opted-in broadcast or have a kind listed in prefs.kinds.
     */
    public static boolean matches(JSONObject entry, JSONObject prefs, JSONObject feed) {
        var game = entry.optString("gameId");
        var region = prefs.optString("region", "kr");
        if (!supportsRegion(game, entry.optString("region"))) return false;
        if (!contains(prefs.optJSONArray("games"), game)) return false;
        if (isBroadcast(entry)) {
            if (!prefs.optBoolean("broadcastsEnabled", false)) return false;
        } else if (!contains(prefs.optJSONArray("kinds"), entry.optString("kind"))) return false;
        var regions = prefs.optJSONObject("gameRegions");
        // A per-game region in gameRegions overrides the user's default region, which itself
        // defaults to kr.
        if (regions != null) region = regions.optString(game, region);
        if (!supportsRegion(game, region)) return false;
        var games = feed.optJSONArray("games");
        if (games == null) return false;
        for (int index = 0; index < games.length(); index++) {
            var item = games.optJSONObject(index);
            if (item != null && game.equals(item.optString("id"))) {
                var canonical = item.optJSONObject("canonicalRegions");
                // canonicalRegions may map the user's region to the region entries are filed
                // under; the entry matches only if its region equals that mapped value, or the
                // user's region when no mapping exists. A game missing from feed.games never
                // matches.
                return entry.optString("region").equals(canonical == null ? region : canonical.optString(region, region));
            }
        }
        return false;
    }

    public static boolean isBroadcast(JSONObject entry) {
        return "broadcast".equals(entry.optString("kind"));
    }

    /**
     * Regular entries come only from feed.entries, so broadcasts listed there are dropped.
     * Broadcasts come only from feed.broadcasts and are keyed by game, region, expected locale and
     * youtubeId, or by entry id when that is absent.
     */
    public static List<JSONObject> records(JSONObject feed) {
        var result = new ArrayList<JSONObject>();
        var entries = feed.optJSONArray("entries");
        if (entries != null) for (int index = 0; index < entries.length(); index++) {
            var item = entries.optJSONObject(index);
            if (item != null && !isBroadcast(item)) result.add(item);
        }
        var broadcasts = new LinkedHashMap<String, JSONObject>();
        var list = feed.optJSONArray("broadcasts");
        if (list != null) for (int index = 0; index < list.length(); index++) {
            var item = list.optJSONObject(index);
            if (item == null || !isBroadcast(item)) continue;
            var broadcast = item.optJSONObject("broadcast");
            var key = item.optString("gameId") + "/" + item.optString("region") + "/"
                    + item.optString("expectedLocale") + "/"
                    + (broadcast == null ? item.optString("id") : broadcast.optString("youtubeId", item.optString("id")));
            // For a repeated key, the copy with the later status check wins; on a tie, a copy
            // whose status is not scheduled replaces the stored one. Each key keeps the position
            // of its first copy.
            var previous = broadcasts.get(key);
            if (previous == null || broadcastCheck(item) > broadcastCheck(previous)
                    || broadcastCheck(item) == broadcastCheck(previous)
                    && !broadcastScheduled(item)) {
                broadcasts.put(key, item);
            }
        }
        result.addAll(broadcasts.values());
        return result;
    }

    private static long broadcastCheck(JSONObject entry) {
        var broadcast = entry.optJSONObject("broadcast");
        return broadcast == null ? 0 : epoch(broadcast.optString("statusCheckedAt", broadcast.optString("verifiedAt")));
    }

    private static boolean broadcastScheduled(JSONObject entry) {
        var broadcast = entry.optJSONObject("broadcast");
        return broadcast != null && "scheduled".equals(broadcast.optString("status"));
    }

    /**
     * A broadcast has only the broadcast event, timed at programStartAt when that parses and at
     * scheduledAt otherwise; regular entries use startAt for start, and any other event name reads
     * endAt.
     */
    public static long eventAt(JSONObject entry, String event) {
        if (isBroadcast(entry)) {
            if (!event.equals("broadcast")) return 0;
            var broadcast = entry.optJSONObject("broadcast");
            if (broadcast == null) return 0;
            long actual = epoch(broadcast.optString("programStartAt"));
            return actual > 0 ? actual : epoch(broadcast.optString("scheduledAt"));
        }
        return epoch(entry.optString(event.equals("start") ? "startAt" : "endAt"));
    }

    /**
     * A scheduled broadcast qualifies only if it is official, metadata-verified, not ended and in
     * one of the four message languages matching expectedLocale, and its status was checked
     * between 5 minutes ahead and 24 hours ago; an unreadable check time makes age about now and
     * fails.
     */
    public static boolean broadcastEligible(JSONObject entry, long now) {
        if (!isBroadcast(entry)) return false;
        var broadcast = entry.optJSONObject("broadcast");
        if (broadcast == null) return false;
        long checkedAt = epoch(broadcast.optString("statusCheckedAt", broadcast.optString("verifiedAt")));
        long age = now - checkedAt;
        return broadcast.optBoolean("official")
                && broadcast.optBoolean("metadataVerified")
                && "scheduled".equals(broadcast.optString("status"))
                && epoch(broadcast.optString("endedAt")) == 0
                && age >= -5 * 60_000L
                && age <= 24 * 60 * 60_000L
                && broadcast.optString("locale").equals(entry.optString("expectedLocale"))
                && List.of("ko", "en", "ja", "zh").contains(entry.optString("expectedLocale"));
    }

    /**
     * A live broadcast qualifies only if it started within the last 20 minutes and its status was
     * checked within the last 10 minutes. It also needs the same official, verified, not-ended and
     * locale checks, but no fixed language list.
     */
    public static boolean liveBroadcastEligible(JSONObject entry, long now) {
        if (!isBroadcast(entry)) return false;
        var broadcast = entry.optJSONObject("broadcast");
        if (broadcast == null) return false;
        long checkedAt = epoch(broadcast.optString("statusCheckedAt", broadcast.optString("verifiedAt")));
        long actualStart = epoch(broadcast.optString("actualStartAt"));
        return broadcast.optBoolean("official")
                && broadcast.optBoolean("metadataVerified")
                && "live".equals(broadcast.optString("status"))
                && epoch(broadcast.optString("endedAt")) == 0
                && actualStart > 0
                && actualStart <= now
                && now - actualStart <= 20 * 60_000L
                && checkedAt <= now + 5 * 60_000L
                && now - checkedAt <= 10 * 60_000L
                && broadcast.optString("locale").equals(entry.optString("expectedLocale"));
    }

    /**
     * Returns matching regular entries that are running now. The end must lie ahead, so entries
     * without endAt drop out, and the start must have passed or be unknown. The soonest end comes
     * first.
     */
    public static List<JSONObject> deadlines(JSONObject feed, JSONObject prefs, long now) {
        var result = new ArrayList<JSONObject>();
        var entries = feed.optJSONArray("entries");
        if (entries == null) return result;
        for (int index = 0; index < entries.length(); index++) {
            var entry = entries.optJSONObject(index);
            if (entry == null || !matches(entry, prefs, feed)) continue;
            if (epoch(entry.optString("endAt")) <= now) continue;
            if (epoch(entry.optString("startAt")) > now && epoch(entry.optString("startAt")) != 0) continue;
            result.add(entry);
        }
        result.sort(Comparator.comparingLong(entry -> epoch(entry.optString("endAt"))));
        return result;
    }

    /**
     * Pickups with a notificationGroup share one key within their game and region, broadcasts are
     * keyed by youtubeId or else entry id, and everything else by its own id; event and time are
     * always appended, so pickup group g starting at 1000 keys to gameId/region/g|start|1000.
     */
    public static String groupKey(JSONObject entry, String event, long eventAt) {
        var group = entry.optString("notificationGroup");
        if (isBroadcast(entry)) {
            var broadcast = entry.optJSONObject("broadcast");
            var id = broadcast == null ? "" : broadcast.optString("youtubeId");
            return entry.optString("gameId") + "/" + entry.optString("region") + "/"
                    + (id.isEmpty() ? entry.optString("id") : id) + "|" + event + "|" + eventAt;
        }
        return (("pickup".equals(entry.optString("kind")) && !group.isEmpty())
                ? entry.optString("gameId") + "/" + entry.optString("region") + "/" + group
                : entry.optString("id")) + "|" + event + "|" + eventAt;
    }

    /**
     * Rereads all records and keeps those that match prefs, share the event time and key, sorted
     * by id; if none do, the entry itself is returned, so callers never get an empty list.
     */
    public static List<JSONObject> groupEntries(JSONObject feed, JSONObject prefs, JSONObject entry, String event, long eventAt) {
        var result = new ArrayList<JSONObject>();
        var entries = records(feed);
        var key = groupKey(entry, event, eventAt);
        for (var candidate : entries) {
            if (matches(candidate, prefs, feed) && eventAt(candidate, event) == eventAt && key.equals(groupKey(candidate, event, eventAt))) {
                result.add(candidate);
            }
        }
        result.sort(Comparator.comparing(item -> item.optString("id")));
        if (result.isEmpty()) result.add(entry);
        return result;
    }

    /**
     * Entries are sorted by id, so within a group the lowest id claims each group-and-offset slot
     * and later members are skipped. Broadcasts must also pass broadcastEligible, which needs a
     * scheduled status, so live ones are never planned here.
     */
    public static List<Reminder> plan(JSONObject feed, JSONObject prefs, long now, ZoneId zone) {
        var result = new ArrayList<Reminder>();
        if (!prefs.optBoolean("enabled", false)) return result;
        var seenGroups = new HashSet<String>();
        var entries = records(feed);
        entries.sort(Comparator.comparing(entry -> entry.optString("id")));
        for (var entry : entries) {
            if (!matches(entry, prefs, feed)) continue;
            if (isBroadcast(entry) && !broadcastEligible(entry, now)) continue;
            var entryId = entry.optString("id");
            long startAt = epoch(entry.optString("startAt"));
            var events = isBroadcast(entry) ? List.of("broadcast") : List.of("start", "end");
            for (var event : events) {
                long eventAt = eventAt(entry, event);
                if (eventAt <= now) continue;
                for (int offset : ReminderSettings.offsets(prefs, entry.optString("kind"), event)) {
                    // Offsets are minutes before the event: eventAt 10,000,000 ms with offset 30
                    // gives fireAt 8,200,000.
                    long fireAt = eventAt - offset * 60_000L;
                    var group = groupKey(entry, event, eventAt) + "|" + offset;
                    // only schedule reminders within the next 90 days
                    if (fireAt <= now || fireAt >= now + 7776000000L) continue;
                    // End reminders that would fire before the entry has started are dropped
                    // unless the start time is unknown.
                    if (!(event.equals("broadcast") || event.equals("start") || startAt == 0 || fireAt >= startAt)) continue;
                    // A fire time in quiet hours is dropped, not moved, and it claims no group
                    // slot, because the set is only touched once the quiet check fails.
                    if (quietAt(fireAt, prefs, zone) || !seenGroups.add(group)) continue;
                    result.add(new Reminder(entryId, event, eventAt, fireAt, offset));
                }
            }
        }
        // Sorting by fire time and then entry id makes the 80-item cap keep the earliest
        // reminders.
        result.sort(Comparator.<Reminder>comparingLong(value -> value.fireAt).thenComparing(value -> value.entryId));
        return result.subList(0, Math.min(80, result.size()));
    }

    /**
     * Falls back to the raw id when the game is absent from feed.games.
     */
    public static String gameName(JSONObject feed, String gameId, String locale) {
        var games = feed.optJSONArray("games");
        if (games != null) for (int index = 0; index < games.length(); index++) {
            var entry = games.optJSONObject(index);
            if (entry != null && gameId.equals(entry.optString("id"))) {
                return text(entry.optJSONObject("name"), locale);
            }
        }
        return gameId;
    }
}
