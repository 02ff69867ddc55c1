/*
 * Chooses which upcoming start or end moments the widget shows and in what order. rows merges two
 * feed arrays: timed entries that carry epoch start and end times, and official date-only entries
 * that carry only calendar dates. Both paths share one key set, so a repeated key is dropped. The
 * combined list is sorted by local day, then optionally regrouped by game.
 */
package app.patchwork.radar;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetPolicy {
    public static final class Row {
        /**
         * at is the epoch millisecond of the moment shown and is 0 for date-only rows. start tells
         * whether the row marks a start rather than an end, and date holds the yyyy-mm-dd day for
         * date-only rows.
         */
        public final JSONObject entry; public final long at; public final boolean start; public final String date;
        Row(JSONObject e, long a, boolean s){this(e,a,s,null);} Row(JSONObject e, long a, boolean s, String d){entry=e; at=a; start=s; date=d;}
        public boolean dateOnly(){return date != null;}
        /**
         * For example, id 7 as a timed end gives "7|end", and as a date-only start gives
         * "7|start|" followed by the day.
         */
        public String key(){return entry.optString("id")+"|"+(start?"start":"end")+(dateOnly() ? "|"+date : "");}
    }
    /**
     * Only strict four-two-two digit strings are parsed. An impossible day such as month 13 throws
     * inside parse and also yields null.
     */
    public static LocalDate date(String value){try{return value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ? LocalDate.parse(value) : null;}catch(Exception e){return null;}}
    /**
     * Only ja, ko and zh pin a zone. Every other locale, including en, uses the caller's zone.
     */
    public static ZoneId dateZone(JSONObject prefs, ZoneId fallback){switch(prefs.optString("locale")){case "ja":return ZoneId.of("Asia/Tokyo");case "ko":return ZoneId.of("Asia/Seoul");case "zh":return ZoneId.of("Asia/Shanghai");default:return fallback;}}
    public static List<Row> rows(JSONObject feed, JSONObject prefs, long now, boolean grouped){return rows(feed, prefs, now, grouped, ZoneId.systemDefault());}
    public static List<Row> rows(JSONObject feed, JSONObject prefs, long now, boolean grouped, ZoneId fallbackZone){
        ZoneId local = dateZone(prefs, fallbackZone); LocalDate today = Instant.ofEpochMilli(now).atZone(local).toLocalDate(); List<Row> result = new ArrayList<>(); JSONArray entries = feed.optJSONArray("entries"); Set<String> keys = new HashSet<>();
        // A future start becomes a start row at the start time, and anything else becomes an end
        // row. A missing time that parses to 0 or earlier fails the at <= now check. The window is
        // 90 days, 7,776,000,000 ms, which is why the L suffix keeps the product in long.
        if (entries != null) for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.optJSONObject(i); if (e == null || !ReminderPolicy.matches(e, prefs, feed)) continue; JSONObject pickupArchive = e.optJSONObject("pickupArchive"); if ("forecast".equals(e.optString("status")) || pickupArchive != null && "forecast".equals(pickupArchive.optString("status"))) continue; long start = ReminderPolicy.epoch(e.optString("startAt")); long end = ReminderPolicy.epoch(e.optString("endAt")); if (end > 0 && end <= now) continue; boolean currentStart = start > now; long at = currentStart ? start : end; if (at <= now || at > now + 90L * 24 * 60 * 60 * 1000) continue; Row row = new Row(e, at, currentStart); if (keys.add(row.key())) result.add(row); }
        // Official entries known only by date, without start or end times.
        JSONArray dateRows = feed.optJSONArray("widgetEntries");
        // Both epoch times must be 0. The shown day is chosen as follows: with today T, start T+3
        // and end T+10, the row is a start row dated T+3; with start T-2 and end T+5, it is an end
        // row dated T+5. A start that has passed with no end leaves end null, and the row is
        // skipped.
        if (dateRows != null) for (int i = 0; i < dateRows.length(); i++) { JSONObject e = dateRows.optJSONObject(i); if (e == null || !ReminderPolicy.matches(e, prefs, feed) || !e.optBoolean("dateOnly") || !"official".equals(e.optString("sourceKind")) || ReminderPolicy.epoch(e.optString("startAt")) != 0 || ReminderPolicy.epoch(e.optString("endAt")) != 0 || "forecast".equals(e.optString("status"))) continue; JSONObject pickupArchive = e.optJSONObject("pickupArchive"); if (pickupArchive != null && "forecast".equals(pickupArchive.optString("status"))) continue; LocalDate start = date(e.optString("startDate")), end = date(e.optString("endDate")); if (start == null && end == null || start != null && end != null && end.isBefore(start)) continue; if (end != null && end.isBefore(today)) continue; boolean currentStart = start != null && start.isAfter(today); if (currentStart) end = start; if (end == null && start != null && start.equals(today)) { currentStart = true; end = start; } if (end == null || end.isBefore(today) || end.isAfter(today.plusDays(90))) continue; Row row = new Row(e, 0, currentStart, end.toString()); if (keys.add(row.key())) result.add(row); }
        // On the same local day, timed rows come before date-only ones because false sorts before
        // true. Ties are then broken by at.
        result.sort(Comparator.comparing((Row r) -> r.dateOnly() ? LocalDate.parse(r.date) : Instant.ofEpochMilli(r.at).atZone(local).toLocalDate()).thenComparing(Row::dateOnly).thenComparingLong(r -> r.at));
        // Each game ranks by its earliest row. List.sort is stable, so rows within a game keep
        // their day order.
        if (grouped) { Map<String, Integer> order = new HashMap<>(); for (Row r : result) order.putIfAbsent(r.entry.optString("gameId"), order.size()); result.sort(Comparator.comparingInt(r -> order.get(r.entry.optString("gameId")))); }
        return result;
    }
    /**
     * Counts distinct known game ids; duplicates and ids not in ReminderPolicy.GAME_IDS are
     * ignored.
     */
    public static int selectedGames(JSONObject settings){JSONArray games=settings.optJSONArray("games"); Set<String> result=new HashSet<>(); if(games!=null) for(int i=0;i<games.length();i++) if(ReminderPolicy.GAME_IDS.contains(games.optString(i))) result.add(games.optString(i)); return result.size();}
}
