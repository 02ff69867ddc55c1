package app.patchwork.radar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.RemoteViews;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import schedule.ScheduleService;

/** Feeds, preferences and the app's host set-up shared by the tests. Times are relative to now. */
final class Fixtures {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static HttpServer service;

    private Fixtures() {}

    /** The app with notifications granted, as a user grants them on API 33 and up. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static String iso(long at) {
        return Instant.ofEpochMilli(at).toString();
    }

    static JSONObject entry(String id, String game, String kind, long start, long end) throws JSONException {
        return new JSONObject().put("id", id).put("gameId", game).put("region", "global").put("kind", kind)
                .put("title", new JSONObject().put("en", "Title " + id))
                .put("startAt", start == 0 ? JSONObject.NULL : iso(start)).put("endAt", end == 0 ? JSONObject.NULL : iso(end));
    }

    /** An official broadcast in English; live ones started a minute ago. */
    static JSONObject broadcast(String id, boolean live, long at) throws JSONException {
        long now = System.currentTimeMillis();
        return new JSONObject().put("id", id).put("gameId", "genshin").put("region", "global").put("kind", "broadcast")
                .put("expectedLocale", "en").put("title", new JSONObject().put("en", "Stream " + id))
                .put("broadcast", new JSONObject().put("official", true).put("metadataVerified", true).put("locale", "en")
                        .put("status", live ? "live" : "scheduled").put("statusCheckedAt", iso(now - MINUTE))
                        .put("actualStartAt", iso(now - MINUTE)).put("scheduledAt", iso(at)).put("youtubeId", "v" + id));
    }

    /** Entries go to "entries" or "broadcasts" by kind; the feed knows genshin and nikke. */
    static JSONObject feed(JSONObject... entries) throws JSONException {
        JSONArray plain = new JSONArray(), broadcasts = new JSONArray();
        for (JSONObject entry : entries) (ReminderPolicy.isBroadcast(entry) ? broadcasts : plain).put(entry);
        JSONArray games = new JSONArray()
                .put(new JSONObject().put("id", "genshin").put("name", new JSONObject().put("en", "Genshin")))
                .put(new JSONObject().put("id", "nikke").put("name", new JSONObject().put("en", "Nikke")));
        return new JSONObject().put("schemaVersion", 1).put("games", games).put("entries", plain).put("broadcasts", broadcasts);
    }

    /** A user who wants reminders for genshin and nikke, in English, with no quiet hours. */
    static JSONObject user() throws JSONException {
        return new JSONObject().put("enabled", true).put("games", new JSONArray().put("genshin").put("nikke"))
                .put("kinds", new JSONArray().put("pickup").put("event")).put("localeMode", "manual").put("locale", "en")
                .put("region", "global").put("quietEnabled", false).put("broadcastsEnabled", true)
                .put("offsets", new JSONArray().put(60));
    }

    /** Starts the schedule service stand-in on a free port with this feed and points SyncManager at it. */
    static Path serve(JSONObject feed) throws Exception {
        stop();
        Path folder = Files.createTempDirectory("radar");
        Files.createDirectories(folder.resolve("assets"));
        Files.write(folder.resolve("feed.json"), feed.toString().getBytes(StandardCharsets.UTF_8));
        service = ScheduleService.start(0, folder.resolve("feed.json"), folder.resolve("assets"));
        System.setProperty("radar.origin", "http://127.0.0.1:" + service.getAddress().getPort());
        return folder.resolve("assets");
    }

    /** The service goes away: nothing on this machine answers at SyncManager's address any more. */
    static void stop() throws Exception {
        if (service != null) service.stop(0);
        service = null;
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("radar.origin", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** Waits for the queued syncs and what they posted to the main thread. */
    static void settle() throws Exception {
        SyncManager.EXECUTOR.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no push reconcile pass is queued or running. */
    static void reconciled() throws InterruptedException {
        AtomicBoolean queued = ReflectionHelpers.getStaticField(PushManager.class, "QUEUED"),
                requested = ReflectionHelpers.getStaticField(PushManager.class, "REQUESTED");
        for (int tries = 0; tries < 200 && (queued.get() || requested.get()); tries++) Thread.sleep(25);
    }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The views that the widget host holds for this widget. */
    static RemoteViews views(int id) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        return ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
    }
}
