/*
 * Keeps user preferences as one JSON string in private SharedPreferences and the synced schedule
 * feed as a JSON file in app storage. prefs() reads the saved preferences or falls back to
 * defaults(), and refreshes the locale on each read unless the mode is manual. setPrefs() checks
 * the input, copies only allowed values onto a fresh defaults object and replaces the stored
 * string. feed() and saveFeed() share one lock, so a read never overlaps a write in this process,
 * and a successful save records lastSyncAt, which fresh() and the widgets read.
 */
package app.patchwork.radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStore {
    /**
     * Guards schedule.json so feed() and saveFeed() in this process take turns.
     */
    private static final Object LOCK = new Object();

    public static SharedPreferences store(Context c) {
        return c.getSharedPreferences("patchwork", Context.MODE_PRIVATE);
    }

    /**
     * Region follows the resolved system language: ko gives kr, ja gives jp, anything else gives
     * global.
     */
    public static JSONObject defaults(Context c) {
        JSONObject d = new JSONObject();
        String locale = systemLocale(c);
        try {
            d.put("enabled", false)
                    .put("ownerPushEnabled", false)
                    .put("locale", locale)
                    .put("localeMode", "system")
                    .put("region", locale.equals("ko") ? "kr" : locale.equals("ja") ? "jp" : "global")
                    .put("games", new JSONArray())
                    .put("gameRegions", new JSONObject())
                    .put("kinds", new JSONArray(ReminderSettings.KINDS))
                    .put("offsets", new JSONArray(Arrays.asList(1440, 60)))
                    .put("starts", true)
                    .put("quietEnabled", true)
                    .put("quietStart", 23)
                    .put("quietEnd", 8)
                    .put("followMyGames", true)
                    .put("characterTone", false)
                    // Broadcast countdown alerts are opt-in.
                    .put("broadcastsEnabled", false)
                    .put("broadcastOffsets", new JSONArray().put(15).put(0));
            // Default structured notification rules.
            d.put("notificationRules", ReminderSettings.normalize(new JSONObject()
                    .put("offsets", new JSONArray(Arrays.asList(1440, 60, 0)))));
        } catch (JSONException ignored) {}
        return d;
    }

    public static String systemLocale(Context c) {
        List<String> tags = new ArrayList<>();
        LocaleList locales = c.getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) tags.add(locales.get(i).toLanguageTag());
        return AppLanguage.resolve(tags);
    }

    public static JSONObject prefs(Context c) {
        try {
            // With nothing saved, the defaults' own JSON text is parsed. Any parse or put failure
            // drops to the catch and returns fresh defaults.
            JSONObject saved = new JSONObject(store(c).getString("preferences", defaults(c).toString()));
            String mode = saved.optString("localeMode", "system");
            saved.put("localeMode", mode);
            // In system mode the stored locale is ignored and recomputed from the current device
            // languages on every read.
            if (!mode.equals("manual")) saved.put("locale", systemLocale(c));
            return saved;
        } catch (Exception e) { return defaults(c); }
    }

    /**
     * Nothing is written until the last line, so any JSONException thrown on the way leaves the
     * stored preferences unchanged.
     */
    public static void setPrefs(Context c, JSONObject in) throws JSONException {
        // Push consent must be a real boolean.
        if (in.has("ownerPushEnabled") && !(in.opt("ownerPushEnabled") instanceof Boolean)) {
            throw new JSONException("Invalid push consent");
        }
        JSONObject o = defaults(c);
        // A missing localeMode keeps the previously saved mode; in system mode the incoming locale
        // is ignored.
        String mode = in.optString("localeMode", prefs(c).optString("localeMode", "system"));
        if (!Arrays.asList("system", "manual").contains(mode)) throw new JSONException("Invalid language mode");
        String l = mode.equals("system") ? systemLocale(c) : in.optString("locale", "en");
        String region = in.optString("region", prefs(c).optString("region", "global"));
        // Example: manual mode with locale "fr", or region "us", throws here.
        if (!new HashSet<>(Arrays.asList("ko", "en", "ja", "zh")).contains(l)
                || !new HashSet<>(Arrays.asList("kr", "jp", "global")).contains(region)) throw new JSONException("Invalid preference");
        // A missing ownerPushEnabled keeps the saved consent, while a missing enabled becomes
        // false.
        o.put("ownerPushEnabled", in.optBoolean("ownerPushEnabled", prefs(c).optBoolean("ownerPushEnabled", false)));
        o.put("locale", l).put("localeMode", mode).put("region", region).put("enabled", in.optBoolean("enabled")).put("starts", in.optBoolean("starts", true)).put("quietEnabled", in.optBoolean("quietEnabled", true));
        // Hours are clamped to 0..23: 25 becomes 23 and -3 becomes 0.
        o.put("quietStart", Math.max(0, Math.min(23, in.optInt("quietStart", 23))))
                .put("quietEnd", Math.max(0, Math.min(23, in.optInt("quietEnd", 8))));
        JSONArray g = new JSONArray(); JSONArray k = new JSONArray(); JSONArray offsets = new JSONArray();
        JSONObject regions = new JSONObject();
        // Games and kinds keep only known ids and are written in the order of GAME_IDS or KINDS,
        // not in input order.
        for (String id : ReminderPolicy.GAME_IDS) if (ReminderPolicy.contains(in.optJSONArray("games"), id)) g.put(id);
        for (String kind : ReminderSettings.KINDS) if (ReminderPolicy.contains(in.optJSONArray("kinds"), kind)) k.put(kind);
        JSONArray raw = in.optJSONArray("offsets");
        // Only 60, 1440 and 4320 survive, each once and in ascending order. Example: [1440, 30,
        // 60, 60] becomes [60, 1440].
        for (int allowed : Arrays.asList(60, 1440, 4320)) if (raw != null) for (int i = 0; i < raw.length(); i++) if (raw.optInt(i) == allowed) { offsets.put(allowed); break; }
        JSONObject chosen = in.optJSONObject("gameRegions");
        // Only game ids whose chosen region supportsRegion accepts are kept.
        if (chosen != null) for (String id : ReminderPolicy.GAME_IDS) {
            String r = chosen.optString(id);
            if (ReminderPolicy.supportsRegion(id, r)) regions.put(id, r);
        }
        o.put("broadcastsEnabled", in.optBoolean("broadcastsEnabled", false));
        // Missing broadcast offsets fall back to the defaults before cleaning.
        o.put("broadcastOffsets", new JSONArray(ReminderSettings.clean(
                in.has("broadcastOffsets") ? in.optJSONArray("broadcastOffsets") : new JSONArray().put(15).put(0))));
        o.put("games", g).put("kinds", k).put("offsets", offsets).put("gameRegions", regions).put("followMyGames", in.optBoolean("followMyGames", false)).put("characterTone", in.optBoolean("characterTone", false))
                .put("notificationRules", ReminderSettings.normalize(in));
        // apply() writes in the background, and the whole preferences string is replaced.
        store(c).edit().putString("preferences", o.toString()).apply();
    }

    public static JSONObject feed(Context c) {
        synchronized (LOCK) {
            try {
                // AtomicFile swaps completed syncs, so a crash cannot read a torn feed.
                AtomicFile f = new AtomicFile(new File(c.getFilesDir(), "schedule.json"));
                String text = new String(f.readFully(), StandardCharsets.UTF_8);
                return new JSONObject(text);
            } catch (Exception e) { return new JSONObject(); }
        }
    }

    public static boolean saveFeed(Context c, JSONObject incoming) throws Exception {
        // Encoding runs before the lock is taken, so a FeedValidator exception stops the save
        // before the file is touched.
        byte[] encoded = FeedValidator.encode(incoming);
        synchronized (LOCK) {
            AtomicFile f = new AtomicFile(new File(c.getFilesDir(), "schedule.json"));
            FileOutputStream out = null;
            try {
                out = f.startWrite(); out.write(encoded); f.finishWrite(out);
            } catch (Exception e) {
                // failWrite drops the half-written copy and keeps the previous feed. The rethrow
                // skips the lastSyncAt update below.
                if (out != null) f.failWrite(out);
                throw e;
            }
        }
        // Reached only after a complete write: it stamps the sync time and clears any earlier sync
        // error.
        store(c).edit().putLong("lastSyncAt", System.currentTimeMillis()).remove("syncError").apply();
        return true;
    }

    public static String locale(Context c) { return prefs(c).optString("locale", "ko"); }
    /**
     * 86,400,000 ms is 24 hours. Without a recorded sync, lastSyncAt is 0, so the result is false.
     */
    public static boolean fresh(Context c) { return System.currentTimeMillis() - store(c).getLong("lastSyncAt", 0) < 86_400_000L; }

    /**
     * Linear scan of the feed's records that skips null entries and returns null when no id
     * matches; id itself must not be null.
     */
    public static JSONObject entry(Context c, String id) {
        List<JSONObject> e = ReminderPolicy.records(feed(c));
        for (int i = 0; i < e.size(); i++) if (e.get(i) != null && id.equals(e.get(i).optString("id"))) return e.get(i);
        return null;
    }
}
