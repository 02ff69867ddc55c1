/*
 * Downloads the data feed for the stored locale and passes it through the app. sync fetches the
 * JSON with get, and accept saves it, reschedules reminder alarms, posts live-broadcast notices
 * and refreshes the widget around the artwork fetch. Syncs started by SyncJobService or once share
 * one single-thread executor, so they run one at a time.
 */
package app.patchwork.radar;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SyncManager {
    public static final int JOB = 91345;
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Periodic every 15 minutes with a 5-minute flex window, needs any network, and persists
     * across reboots. Scheduling again with the same id replaces the existing job.
     */
    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000, 5 * 60_000)
                .setPersisted(true).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * Uses the application context so the queued task holds no activity. Failures are swallowed
     * here because sync has already recorded the offline state.
     */
    public static void once(Context context) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> { try { sync(appContext); } catch (Exception ignored) {} });
    }

    public static byte[] get(Context context, String path, int maxBytes) throws Exception {
        // Only paths starting with exactly one slash are appended to the origin, which comes from
        // the "radar.origin" system property or its default.
        if (!path.startsWith("/") || path.startsWith("//")) throw new IOException("Invalid path");
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("radar.origin", "https://radar.example") + path).openConnection();
        try {
            // Redirects are not followed. Any 3xx response, as well as 401 or 403, is reported as
            // the service being unavailable.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json,image/*");
            connection.setRequestProperty("User-Agent", "GAGETHER-Android/1.0.7");
            int status = connection.getResponseCode();
            if (status == 401 || status == 403 || status >= 300 && status < 400)
                throw new IOException("Service unavailable");
            if (status != 200) throw new IOException("HTTP " + status);
            String declaredType = connection.getContentType();
            // API paths must declare a JSON content type; other paths, such as images, skip the
            // check.
            if (path.startsWith("/api/") && (declaredType == null
                    || !declaredType.contains("application/json")))
                throw new IOException("Service unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write, so no more than maxBytes bytes are
                    // ever buffered. With a 20,000-byte cap and full 8,192-byte reads, the third
                    // read would reach 24,576 bytes and throws.
                    if (output.size() + read > maxBytes) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Any failure, parse errors included, marks the sync offline and refreshes the widgets before
     * rethrowing, so SyncJobService can decide whether to retry.
     */
    public static void sync(Context context) throws Exception {
        try { accept(context, new JSONObject(new String(get(context, "/api/mobile/data?locale="
                + AppStore.locale(context), 1_500_000), StandardCharsets.UTF_8))); }
        catch (Exception error) { AppStore.store(context).edit().putString("syncError", "offline").apply(); DeadlineWidget.updateAll(context); throw error; }
    }

    /**
     * The feed is saved first because schedule and notifyLiveBroadcasts read it back from
     * AppStore, not from this argument. The widget is updated before the artwork fetch, so new
     * data shows even if the download is slow or fails, and again afterwards to pick up the cached
     * image.
     */
    public static void accept(Context context, JSONObject feed) throws Exception {
        AppStore.saveFeed(context, feed);
        ReminderScheduler.schedule(context);
        ReminderScheduler.notifyLiveBroadcasts(context);
        DeadlineWidget.updateAll(context);
        WidgetArtwork.refresh(context, feed);
        DeadlineWidget.updateAll(context);
    }
}
