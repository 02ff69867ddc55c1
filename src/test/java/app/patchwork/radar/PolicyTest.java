package app.patchwork.radar;

import static app.patchwork.radar.Fixtures.DAY;
import static app.patchwork.radar.Fixtures.HOUR;
import static app.patchwork.radar.Fixtures.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** WidgetPolicy, PushPolicy and AppLanguage. */
public class PolicyTest {
    private static final long NOW = System.currentTimeMillis();

    private static JSONObject dated(String id, LocalDate start, LocalDate end) throws Exception {
        return new JSONObject().put("id", id).put("gameId", "genshin").put("region", "global").put("kind", "event")
                .put("dateOnly", true).put("sourceKind", "official").put("title", new JSONObject())
                .put("startDate", start == null ? JSONObject.NULL : start.toString()).put("endDate", end == null ? JSONObject.NULL : end.toString());
    }

    private static List<String> keys(JSONObject feed, boolean grouped) throws Exception {
        List<String> keys = new ArrayList<>();
        for (WidgetPolicy.Row row : WidgetPolicy.rows(feed, Fixtures.user(), NOW, grouped, ZoneOffset.UTC)) keys.add(row.key());
        return keys;
    }

    @Test
    public void widgetRowsKeepNinetyDaysOrderByDayTimedFirstAndGroupByGame() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        long dayAfter = today.plusDays(2).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + HOUR;
        JSONObject feed = Fixtures.feed(Fixtures.entry("t1", "nikke", "event", dayAfter, dayAfter + DAY),
                Fixtures.entry("t2", "nikke", "event", 0, NOW + 91 * DAY),
                Fixtures.entry("t3", "nikke", "event", NOW + HOUR, NOW + DAY).put("status", "forecast"));
        feed.put("widgetEntries", new JSONArray().put(dated("w1", today.plusDays(2), null)).put(dated("w2", today, null))
                .put(dated("w3", today.minusDays(5), today.plusDays(1))).put(dated("w4", null, today.minusDays(1)))
                .put(dated("w5", today.plusDays(91), null)).put(dated("w6", today.plusDays(3), null).put("status", "forecast")));
        assertEquals(List.of("w2|start|" + today, "w3|end|" + today.plusDays(1), "t1|start", "w1|start|" + today.plusDays(2)), keys(feed, false));
        assertEquals(List.of("w2|start|" + today, "w3|end|" + today.plusDays(1), "w1|start|" + today.plusDays(2), "t1|start"), keys(feed, true));
        assertNull(WidgetPolicy.date("2026-02-30"));
        assertNull(WidgetPolicy.date("2026-2-03"));
        assertEquals(2, WidgetPolicy.selectedGames(new JSONObject().put("games", new JSONArray().put("nikke").put("nikke").put("x").put("hsr"))));
    }

    private static Map<String, String> message() {
        Map<String, String> data = new HashMap<>(Map.of("schema", "1", "game_id", "genshin", "locale", "en",
                "id", "0f8fad5b-d9cb-469f-a165-70867728950e", "title", "Maintenance", "body", "Back\tsoon.\r\n",
                "path", "/en/games/genshin", "sent_at", String.valueOf(NOW - 10 * MINUTE)));
        data.put("expires_at", String.valueOf(NOW + 20 * MINUTE));
        return data;
    }

    @Test
    public void pushMessagesParseOnlyWhenWholeAndFreshAndReachOnlyTheirAudience() {
        PushPolicy.Message ok = PushPolicy.parse(message(), NOW);
        assertNotNull(ok);
        String[][] broken = {{"extra", "1"}, {"schema", "2"}, {"game_id", "x"}, {"locale", "fr"}, {"id", "not-a-uuid"},
                {"title", " "}, {"body", "x".repeat(501)}, {"path", "/ja/games/genshin"}, {"body", "bell\u0007"},
                {"sent_at", String.valueOf(NOW + 6 * MINUTE)}, {"sent_at", String.valueOf(NOW - 61 * MINUTE)},
                {"expires_at", String.valueOf(NOW - 10 * MINUTE + 61 * MINUTE)}, {"expires_at", String.valueOf(NOW)},
                {"sent_at", "12"}};
        for (String[] change : broken) {
            Map<String, String> data = message();
            data.put(change[0], change[1]);
            assertNull(change[0] + "=" + change[1], PushPolicy.parse(data, NOW));
        }
        assertEquals(Set.of("gagether_game_genshin_ja_v1", "gagether_game_nikke_ja_v1"),
                PushPolicy.topics(List.of("nikke", "genshin", "x"), "ja", true, true, true));
        assertEquals(Set.of(), PushPolicy.topics(List.of("genshin"), "fr", true, true, true));
        assertEquals(Set.of(), PushPolicy.topics(List.of("genshin"), "en", true, true, false));
        assertTrue(PushPolicy.eligible(ok, Set.of("genshin"), "en", true, true, false));
        assertFalse(PushPolicy.eligible(ok, Set.of("genshin"), "ja", true, true, false));
        assertFalse(PushPolicy.eligible(ok, Set.of("genshin"), "en", true, true, true));
        assertFalse(PushPolicy.eligible(ok, Set.of("nikke"), "en", true, true, false));
    }

    @Test
    public void appLanguageTakesTheFirstSupportedLanguage() {
        assertEquals("ja", AppLanguage.resolve(List.of("fr-FR", "ja_JP", "ko")));
        assertEquals("zh", AppLanguage.resolve(List.of("zh-Hant-TW")));
        assertEquals("en", AppLanguage.resolve(List.of("fr")));
    }
}
