/*
 * Checks the reminder rules in ReminderPolicy, ReminderSettings, ReminderMessage and GameVoice
 * using plain JSON feeds and preferences built by Fixtures, with no Android runtime involved.
 * Matching, quiet hours, planning, records and deadlines each get one test, as do offset settings
 * and message text. Most times are offsets from one clock reading taken when the class loads, so
 * expected reminder keys can spell out exact milliseconds. The quiet-hour cases instead anchor to
 * today's UTC midnight, so that hour offsets equal clock hours.
 */
package app.patchwork.radar;

import static app.patchwork.radar.Fixtures.DAY;
import static app.patchwork.radar.Fixtures.HOUR;
import static app.patchwork.radar.Fixtures.MINUTE;
import static app.patchwork.radar.Fixtures.entry;
import static app.patchwork.radar.Fixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReminderRulesTest {
    /**
     * Read once when the class loads, so an entry built from NOW and a key asserted from NOW agree
     * to the millisecond.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final ZoneId UTC = ZoneOffset.UTC;

    /**
     * List.of rejects null elements, so every value passed here must be non-null.
     */
    private static JSONArray array(Object... values) {
        return new JSONArray(List.of(values));
    }

    @Test
    public void matchesNeedsTheGameTheKindAndTheRegionTheFeedMapsTo() throws Exception {
        // The default user from Fixtures matches a Genshin pickup; each assertion below changes
        // one input and shows which condition then fails.
        JSONObject feed = Fixtures.feed(), pickup = entry("p", "genshin", "pickup", NOW, NOW + DAY);
        assertTrue(ReminderPolicy.matches(pickup, user(), feed));
        assertFalse(ReminderPolicy.matches(pickup, user().put("games", array("nikke")), feed));
        assertFalse(ReminderPolicy.matches(entry("w", "genshin", "weapon", NOW, NOW + DAY), user(), feed));
        // Choosing hsr is not enough for an hsr pickup to match, so matching depends on more than
        // the chosen games.
        assertFalse(ReminderPolicy.matches(entry("h", "hsr", "pickup", NOW, NOW + DAY), user().put("games", array("hsr")), feed));
        assertFalse(ReminderPolicy.matches(Fixtures.broadcast("b", false, NOW), user().put("broadcastsEnabled", false), feed));
        // A user region of "kr" fails at first, then matches once the first game in the feed maps
        // kr to global; that mutation stays on the shared feed for the remaining asserts.
        assertFalse(ReminderPolicy.matches(pickup, user().put("region", "kr"), feed));
        feed.getJSONArray("games").getJSONObject(0).put("canonicalRegions", new JSONObject().put("kr", "global"));
        assertTrue(ReminderPolicy.matches(pickup, user().put("region", "kr"), feed));
        // A per-game entry in gameRegions is honoured: genshin set to kr matches through the same
        // mapping, while cn does not.
        assertTrue(ReminderPolicy.matches(pickup, user().put("gameRegions", new JSONObject().put("genshin", "kr")), feed));
        assertFalse(ReminderPolicy.matches(pickup, user().put("gameRegions", new JSONObject().put("genshin", "cn")), feed));
        assertTrue(ReminderPolicy.supportsRegion("arknights", "cn"));
    }

    @Test
    public void quietHoursStartInclusiveEndExclusiveAndWrapMidnight() throws Exception {
        long midnight = LocalDate.now(UTC).atStartOfDay(UTC).toInstant().toEpochMilli();
        // With empty prefs the default window covers 23:00 and 07:59:59.999 but not 08:00, so it
        // wraps past midnight and its end is exclusive.
        JSONObject defaults = new JSONObject();
        assertTrue(ReminderPolicy.quietAt(midnight + 23 * HOUR, defaults, UTC));
        assertTrue(ReminderPolicy.quietAt(midnight + 8 * HOUR - 1, defaults, UTC));
        assertFalse(ReminderPolicy.quietAt(midnight + 8 * HOUR, defaults, UTC));
        // With a window of 1 to 5, hour 3 is quiet and hour 5 is not, because the end hour is
        // excluded.
        assertTrue(ReminderPolicy.quietAt(midnight + 3 * HOUR, new JSONObject().put("quietStart", 1).put("quietEnd", 5), UTC));
        assertFalse(ReminderPolicy.quietAt(midnight + 5 * HOUR, new JSONObject().put("quietStart", 1).put("quietEnd", 5), UTC));
        // When start equals end, the window is empty rather than the whole day.
        assertFalse(ReminderPolicy.quietAt(midnight + 9 * HOUR, new JSONObject().put("quietStart", 9).put("quietEnd", 9), UTC));
        assertFalse(ReminderPolicy.quietAt(midnight, new JSONObject().put("quietEnabled", false), UTC));
    }

    @Test
    public void planKeepsNinetyDaysDropsEarlyEndsAndQuietHoursAndLetsTheLowestIdClaimAGroup() throws Exception {
        long start = NOW + 2 * HOUR;
        // a1 and a2 share group g, and only a1, the lowest id, gets reminders. c and d start at 0
        // and end 89 and 91 days out, so only c falls within ninety days. e lasts 30 minutes, so
        // its end reminder would be due before it starts.
        JSONObject feed = Fixtures.feed(entry("a2", "genshin", "pickup", start, NOW + 10 * HOUR).put("notificationGroup", "g"),
                entry("a1", "genshin", "pickup", start, NOW + 10 * HOUR).put("notificationGroup", "g"),
                entry("c", "nikke", "event", 0, NOW + 89 * DAY), entry("d", "nikke", "event", 0, NOW + 91 * DAY),
                entry("e", "nikke", "event", start, start + 30 * MINUTE));
        List<String> keys = new ArrayList<>();
        for (ReminderPolicy.Reminder reminder : ReminderPolicy.plan(feed, user(), NOW, UTC)) keys.add(reminder.key());
        // Keys read id|kind|time|offset, ordered by when they fire. Both starts fire at NOW+2h.
        // a1's end fires at NOW+10h minus 60 minutes, which is NOW+9h, and c's end fires at
        // NOW+89d minus 1h.
        assertEquals(List.of("a1|start|" + start + "|0", "e|start|" + start + "|0", "a1|end|" + (NOW + 10 * HOUR) + "|60",
                "c|end|" + (NOW + 89 * DAY) + "|60"), keys);
        int hour = java.time.Instant.ofEpochMilli(start).atZone(UTC).getHour();
        // The quiet window is exactly the UTC hour in which both starts fall, so both start
        // reminders are dropped. The two end reminders fall in other hours and remain.
        JSONObject quiet = user().put("quietEnabled", true).put("quietStart", hour).put("quietEnd", (hour + 1) % 24);
        assertEquals(2, ReminderPolicy.plan(feed, quiet, NOW, UTC).size());
        assertEquals(0, ReminderPolicy.plan(feed, user().put("enabled", false), NOW, UTC).size());
    }

    @Test
    public void recordsKeepTheLatestCheckedBroadcastAndDeadlinesTheRunningEntriesByEnd() throws Exception {
        // Two broadcasts are checked at different times. The one checked more recently, b2, wins,
        // and in every case records returns a single record for the pair.
        JSONObject older = Fixtures.broadcast("b1", false, NOW), newer = Fixtures.broadcast("b2", true, NOW);
        older.getJSONObject("broadcast").put("statusCheckedAt", Fixtures.iso(NOW - 2 * MINUTE));
        newer.getJSONObject("broadcast").put("statusCheckedAt", Fixtures.iso(NOW - MINUTE)).put("youtubeId", "vb1");
        assertEquals("b2", ReminderPolicy.records(Fixtures.feed(older, newer)).get(0).getString("id"));
        // With b2's check time moved back to match b1's and its status set to scheduled, b1 is
        // returned instead.
        newer.getJSONObject("broadcast").put("statusCheckedAt", Fixtures.iso(NOW - 2 * MINUTE)).put("status", "scheduled");
        assertEquals("b1", ReminderPolicy.records(Fixtures.feed(older, newer)).get(0).getString("id"));
        assertEquals(1, ReminderPolicy.records(Fixtures.feed(older, newer)).size());
        // e1 and e2 are running (a start of 0 counts as running), e3 has not started, e4 ended 1
        // ms ago and e5 has an end of 0. deadlines keeps e2 and e1, ordered by their ends one and
        // two days out.
        JSONObject feed = Fixtures.feed(entry("e1", "genshin", "pickup", NOW - DAY, NOW + 2 * DAY),
                entry("e2", "genshin", "pickup", 0, NOW + DAY), entry("e3", "genshin", "pickup", NOW + HOUR, NOW + DAY),
                entry("e4", "genshin", "pickup", NOW - DAY, NOW - 1), entry("e5", "genshin", "pickup", NOW - DAY, 0));
        List<String> ids = new ArrayList<>();
        for (JSONObject deadline : ReminderPolicy.deadlines(feed, user(), NOW)) ids.add(deadline.getString("id"));
        assertEquals(List.of("e2", "e1"), ids);
    }

    @Test
    public void settingsCleanOffsetsNormalizeAndDue() throws Exception {
        // clean drops 1.5, -1 and 20000 and collapses the repeated 5. It accepts 60.0 as 60 and
        // sorts the result descending.
        assertEquals(List.of(60, 5), ReminderSettings.clean(array(5, 60.0, 5, 1.5, -1, 20000)));
        // Nine offsets give eight, largest first, with 0 absent.
        assertEquals(List.of(8, 7, 6, 5, 4, 3, 2, 1), ReminderSettings.clean(array(0, 1, 2, 3, 4, 5, 6, 7, 8)));
        assertEquals(List.of(), ReminderSettings.offsets(user().put("broadcastsEnabled", false), "broadcast", "broadcast"));
        // With no rules set, broadcasts default to 15 and 0 minutes and event starts default to 0.
        assertEquals(List.of(15, 0), ReminderSettings.offsets(user(), "broadcast", "broadcast"));
        assertEquals(List.of(0), ReminderSettings.offsets(user(), "event", "start"));
        assertEquals(List.of(), ReminderSettings.offsets(user().put("starts", false), "event", "start"));
        // normalize keeps the given starts flag and start offsets and fills in the missing end
        // flag and end offsets. It also creates rules for kinds that were not given, such as
        // pickup.
        JSONObject rules = ReminderSettings.normalize(user().put("notificationRules", new JSONObject()
                .put("event", new JSONObject().put("starts", false).put("startOffsets", array(5)))));
        // The serialized event rule is compared as text, so its key order is part of the
        // assertion.
        assertEquals("{\"starts\":false,\"ends\":true,\"startOffsets\":[5],\"endOffsets\":[60]}", rules.getString("event"));
        assertEquals("[0]", rules.getJSONObject("pickup").getJSONArray("startOffsets").toString());
        JSONObject prefs = user().put("notificationRules", rules);
        assertEquals(List.of(), ReminderSettings.offsets(prefs, "event", "start"));
        // An event rule with no fields falls back to the defaults: 0 for starts and 60 for ends.
        JSONObject bare = user().put("notificationRules", new JSONObject().put("event", new JSONObject()));
        assertEquals(List.of(0), ReminderSettings.offsets(bare, "event", "start"));
        assertEquals(List.of(60), ReminderSettings.offsets(bare, "event", "end"));
        long end = NOW + DAY;
        JSONObject event = entry("e", "genshin", "event", NOW, end), fifteen = user().put("offsets", array(15));
        // With a 15-minute end offset the reminder fires at end - 15m. It is due exactly then, not
        // a minute earlier and not at the end itself.
        assertTrue(ReminderSettings.due(event, fifteen, "end", end, 15, end - 15 * MINUTE));
        assertFalse(ReminderSettings.due(event, fifteen, "end", end, 15, end - 16 * MINUTE));
        assertFalse(ReminderSettings.due(event, fifteen, "end", end, 15, end));
        // Moving the target 1 ms later puts the fire time 14 minutes minus 1 ms before now, and
        // that lateness is already too much.
        assertFalse(ReminderSettings.due(event, fifteen, "end", end + 1, 15, end - MINUTE));
        // A start reminder with offset 0 stays due up to exactly 6 hours after the start. One
        // millisecond more is too late.
        assertTrue(ReminderSettings.due(event, user(), "start", NOW, 0, NOW + 6 * HOUR));
        assertFalse(ReminderSettings.due(event, user(), "start", NOW, 0, NOW + 6 * HOUR + 1));
        JSONObject stream = Fixtures.broadcast("b", false, NOW + MINUTE);
        // A broadcast reminder's window is shorter: 10 minutes after its time is due, and 1 ms
        // beyond that is not.
        assertTrue(ReminderSettings.due(stream, user(), "broadcast", NOW + MINUTE, 0, NOW + 11 * MINUTE));
        assertFalse(ReminderSettings.due(stream, user(), "broadcast", NOW + MINUTE, 0, NOW + 11 * MINUTE + 1));
    }

    @Test
    public void messagesCountDownInFourLanguagesAndSpeakInCharacter() throws Exception {
        // 30 seconds rounds up to 1m, and French falls back to the English text.
        assertEquals("Ends in 1m", ReminderMessage.timing("en", "end", NOW + 30_000, NOW));
        assertEquals("Starts in 1h 2m", ReminderMessage.timing("fr", "start", NOW + 3_661_000, NOW));
        // 1500 minutes is 25 hours, shown as one day and one hour.
        assertEquals("시작까지 1일 1시간", ReminderMessage.timing("ko", "start", NOW + 1500 * MINUTE, NOW));
        assertEquals("終了しました", ReminderMessage.timing("ja", "end", NOW - 1, NOW));
        assertEquals("距开始 2小时", ReminderMessage.timing("zh", "start", NOW + 2 * HOUR, NOW));
        assertEquals("開拓者、X · 開始まで 1時間だよ！", GameVoice.line("hsr", "ja", "X", "start", NOW + HOUR, NOW));
        assertEquals("지휘관, X · 종료까지 1시간 남았습니다.", GameVoice.line("nikke", "ko", "X", "end", NOW + HOUR, NOW));
        assertEquals("방랑자, X · 종료까지 1시간 남았어! 잊지 말라구!", GameVoice.line("wuwa", "ko", "X", "end", NOW + HOUR, NOW));
        assertEquals("X 종료!", GameVoice.line("dna", "ko", "X", "end", NOW, NOW));
        assertEquals("舰长，X已结束！", GameVoice.line("hi3", "zh", "X", "end", NOW, NOW));
        // The characters are given as c2 Nahida and then c1 Furina, but the body names them as
        // Furina / Nahida.
        JSONObject pickup = entry("p", "genshin", "pickup", NOW + HOUR, NOW + DAY).put("notificationCharacters",
                array(new JSONObject().put("id", "c2").put("name", new JSONObject().put("en", "Nahida")),
                        new JSONObject().put("id", "c1").put("name", new JSONObject().put("en", "Furina"))));
        // characterTone is turned on, so the body opens with the game's form of address.
        ReminderMessage message = ReminderMessage.create(Fixtures.feed(pickup), user().put("characterTone", true),
                pickup, "start", NOW + HOUR, 0, NOW, UTC);
        assertEquals("Genshin · Starts in 1h", message.title);
        assertTrue(message.body.startsWith("Traveler, Furina / Nahida banner · Starts in 1h!\nTitle p\nStarts "));
    }
}
