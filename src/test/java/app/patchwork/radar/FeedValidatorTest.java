/*
 * Tests FeedValidator.encode. A valid feed must encode to exactly the UTF-8 bytes of its
 * toString(). Each lambda in broken changes one thing in a new valid feed, and encode must then
 * throw JSONException. The failure message gives the index of the case that was not refused.
 */
package app.patchwork.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class FeedValidatorTest {
    /**
     * A lambda type that can throw the checked JSONException that JSONObject.put raises.
     */
    interface Change { void apply(JSONObject feed) throws JSONException; }

    private static JSONObject valid() throws JSONException {
        long now = System.currentTimeMillis();
        // Gives one timed genshin pickup under "entries" and one scheduled broadcast under
        // "broadcasts", as sorted by Fixtures.feed.
        JSONObject feed = Fixtures.feed(Fixtures.entry("e1", "genshin", "pickup", now, now + Fixtures.DAY),
                Fixtures.broadcast("b1", false, now));
        return feed.put("widgetEntries", new JSONArray().put(dateOnly("d1")));
    }

    /**
     * A widget-only entry: dateOnly true, an official source, and start and end dates with no
     * times, the start not after the end.
     */
    private static JSONObject dateOnly(String id) throws JSONException {
        return new JSONObject().put("id", id).put("gameId", "genshin").put("region", "global").put("kind", "event")
                .put("dateOnly", true).put("sourceKind", "official").put("startDate", "2026-12-20").put("endDate", "2026-12-24");
    }

    private static JSONObject first(JSONObject feed, String key) throws JSONException {
        return feed.getJSONArray(key).getJSONObject(0);
    }

    /**
     * Ids x0, x1, … stay distinct, so only the count can cause a refusal; 701 must be refused in
     * both "entries" and "widgetEntries".
     */
    private static JSONArray many(int count) throws JSONException {
        JSONArray values = new JSONArray();
        for (int i = 0; i < count; i++) values.put(dateOnly("x" + i));
        return values;
    }

    @Test
    public void acceptsAValidFeedAndRefusesEachBrokenRule() throws Exception {
        JSONObject ok = valid();
        // Comparing bytes rather than parsed JSON proves that a passing feed comes out unchanged.
        assertArrayEquals(ok.toString().getBytes(StandardCharsets.UTF_8), FeedValidator.encode(ok));
        // Cases cover missing or wrongly typed top-level fields, oversized lists and a string of
        // 1,500,001 chars. Others give a kind that does not match its list, a broadcast without
        // its block or with a startAt, or a widget entry that is not dateOnly, carries a time, has
        // a community source, lacks both dates, has an impossible day or starts after it ends. Id
        // cases: one shared with an entry, one with a space, one missing. The rest set region "cn"
        // or name an unknown game.
        Change[] broken = {
            feed -> feed.remove("schemaVersion"),
            feed -> feed.put("games", new JSONObject()),
            feed -> feed.put("entries", many(701)),
            feed -> feed.put("broadcasts", "none"),
            feed -> feed.put("widgetEntries", many(701)),
            feed -> feed.put("title", "x".repeat(1_500_001)),
            feed -> first(feed, "entries").put("kind", "broadcast"),
            feed -> first(feed, "broadcasts").put("kind", "event"),
            feed -> first(feed, "broadcasts").remove("broadcast"),
            feed -> first(feed, "broadcasts").put("startAt", Fixtures.iso(0)),
            feed -> first(feed, "widgetEntries").put("dateOnly", false),
            feed -> first(feed, "widgetEntries").put("endAt", "2026-12-24T00:00:00Z"),
            feed -> first(feed, "widgetEntries").put("sourceKind", "community"),
            feed -> first(feed, "widgetEntries").put("startDate", JSONObject.NULL).put("endDate", JSONObject.NULL),
            feed -> first(feed, "widgetEntries").put("endDate", "2026-02-30"),
            feed -> first(feed, "widgetEntries").put("startDate", "2026-12-25"),
            feed -> first(feed, "widgetEntries").put("id", "e1"),
            feed -> first(feed, "entries").put("id", "bad id"),
            feed -> first(feed, "entries").remove("id"),
            feed -> first(feed, "entries").put("region", "cn"),
            feed -> first(feed, "entries").put("gameId", "unknown"),
        };
        for (int i = 0; i < broken.length; i++) {
            // Each case starts from a new feed so that breakages do not add up and each rule is
            // checked alone.
            JSONObject feed = valid();
            broken[i].apply(feed);
            try {
                FeedValidator.encode(feed);
                fail("rule " + i + " was not enforced");
            } catch (JSONException expected) {
            }
        }
    }
}
