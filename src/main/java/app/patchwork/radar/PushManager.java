/*
 * Keeps the device's Firebase topic subscriptions in line with the owner-announcement audience,
 * and shows the announcements it receives. audience stores a validated game list. reconcile then
 * computes the desired topics from stored settings and works on one worker thread: it unsubscribes
 * stale topics, fetches or deletes the token and subscribes missing topics, committing progress to
 * the store after each step. QUEUED and REQUESTED coalesce calls so at most one pass is queued or
 * running, yet a call made during a pass still gets a later pass. receive deduplicates, checks
 * eligibility and posts each accepted message to the opt-in channel.
 */
package app.patchwork.radar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushManager {
    public static final String CHANNEL = "owner_game_announcements";
    /**
     * A single thread runs every pass and delayed retry, so passes never overlap and their store
     * writes happen in order.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set from submission of a pass until its finally block; a call that finds it set only marks
     * REQUESTED.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    /** Set by each call; a pass that ends with it set runs again, for calls dropped after its check. */
    private static final AtomicBoolean REQUESTED = new AtomicBoolean();

    public static boolean configured(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    /**
     * Creating a channel that already exists only updates its name and description, so repeated
     * calls keep the user's importance setting.
     */
    public static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, Words.pick(context,
                "운영자 게임 알림", "Game announcements", "運営者のゲームお知らせ", "运营者游戏通知"),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("GAGETHER · My games · opt-in");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static boolean allowed(Context context) {
        // The channel is created first so the lookup below finds it even on first use.
        channel(context);
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        // Either the app-level check or a channel switched off by the user means no topics and no
        // posts.
        return ReminderScheduler.appAllowed(context) && channel != null &&
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Rejects the whole object, storing nothing, if ready is missing or not a boolean, or if games
     * is absent or longer than 30. Otherwise, ids outside the allowlist are dropped and duplicates
     * collapse: {"ready":true,"games":["hsr","x","hsr"]} stores ready true and {hsr}, then
     * reconciles.
     */
    public static void audience(Context context, JSONObject value) throws JSONException {
        if (!value.has("ready") || !(value.opt("ready") instanceof Boolean)
                || value.optJSONArray("games") == null || value.optJSONArray("games").length() > 30) {
            throw new JSONException("Invalid audience");
        }
        Set<String> games = new HashSet<>();
        JSONArray observed = value.optJSONArray("games");
        for (int index = 0; index < observed.length(); index++) {
            if (PushPolicy.GAME_IDS.contains(observed.optString(index))) {
                games.add(observed.optString(index));
            }
        }
        AppStore.store(context).edit().putBoolean("ownerPushAudienceKnown", value.optBoolean("ready"))
                .putStringSet("ownerPushGames", games).apply();
        reconcile(context);
    }

    /**
     * Re-read on each call; if any gate is false the set is empty, which reconcile treats as
     * unsubscribe-all and token deletion.
     */
    private static Set<String> desired(Context context) {
        return PushPolicy.topics(AppStore.store(context).getStringSet("ownerPushGames", Collections.emptySet()),
                AppStore.locale(context), AppStore.prefs(context).optBoolean("ownerPushEnabled", false),
                allowed(context), AppStore.store(context).getBoolean("ownerPushAudienceKnown", false));
    }

    public static void reconcile(Context context) {
        // The queued task captures only the application context, so no Activity is held by the
        // worker.
        Context appContext = context.getApplicationContext();
        if (!configured(appContext)) {
            return;
        }
        // Set before the compare-and-set, so a call that loses the race is still seen by the
        // running pass's finally block.
        REQUESTED.set(true);
        if (!QUEUED.compareAndSet(false, true)) {
            return;
        }
        WORKER.execute(() -> {
            // Cleared at the start of the pass, so only calls made after this point cause another
            // pass.
            REQUESTED.set(false);
            try {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                Set<String> desired = desired(appContext);
                Set<String> subscribed = new HashSet<>(AppStore.store(appContext).getStringSet(
                        "ownerPushTopics", Collections.emptySet()));
                if (desired.isEmpty()) {
                    // With nothing wanted, automatic initialization is turned off so Firebase does
                    // not create a token by itself.
                    messaging.setAutoInitEnabled(false);
                }
                // Iterates a copy because entries are removed; committing after each unsubscribe
                // keeps the stored set matching what was done if a later step fails.
                for (String topic : new HashSet<>(subscribed)) {
                    if (!desired.contains(topic)) {
                        Tasks.await(messaging.unsubscribeFromTopic(topic), 20, TimeUnit.SECONDS);
                        subscribed.remove(topic);
                        AppStore.store(appContext).edit().putStringSet("ownerPushTopics", new HashSet<>(subscribed))
                                .commit();
                    }
                }
                if (!desired.isEmpty()) {
                    // If the settings changed since the pass began, the old set is abandoned and a
                    // new pass is tried in 30 seconds; finally still releases QUEUED.
                    if (!desired.equals(desired(appContext))) {
                        WORKER.schedule(() -> reconcile(appContext), 30, TimeUnit.SECONDS);
                        return;
                    }
                    messaging.setAutoInitEnabled(true);
                    Tasks.await(messaging.getToken(), 20, TimeUnit.SECONDS);
                    // Lets a later pass with an empty desired set know there is a token to delete.
                    AppStore.store(appContext).edit().putBoolean("ownerPushRegistered", true).commit();
                    // When set, every desired topic is subscribed again even if already stored;
                    // the flag clears only after the whole loop succeeds.
                    boolean resubscribe = AppStore.store(appContext).getBoolean("ownerPushNeedsResubscribe", false);
                    for (String topic : desired) {
                        if (!desired.equals(desired(appContext))) {
                            WORKER.schedule(() -> reconcile(appContext), 30, TimeUnit.SECONDS);
                            return;
                        }
                        if (!subscribed.contains(topic) || resubscribe) {
                            Tasks.await(messaging.subscribeToTopic(topic), 20, TimeUnit.SECONDS);
                            subscribed.add(topic);
                            AppStore.store(appContext).edit().putStringSet("ownerPushTopics",
                                    new HashSet<>(subscribed)).commit();
                        }
                    }
                    AppStore.store(appContext).edit().putBoolean("ownerPushNeedsResubscribe", false).commit();
                } else if (AppStore.store(appContext).getBoolean("ownerPushRegistered", false)) {
                    Tasks.await(messaging.deleteToken(), 20, TimeUnit.SECONDS);
                    AppStore.store(appContext).edit().putBoolean("ownerPushRegistered", false).commit();
                }
                AppStore.store(appContext).edit().putString("ownerPushError", "")
                        .putLong("ownerPushSyncAt", System.currentTimeMillis()).apply();
                // Catches settings changed during the last steps, after the per-topic checks.
                if (!desired.equals(desired(appContext))) {
                    WORKER.schedule(() -> reconcile(appContext), 30, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {
                // Only a generic status is stored, never the exception detail.
                AppStore.store(appContext).edit().putString("ownerPushError", "subscription-pending").apply();
                // Any failure, including a 20 second await timeout, is retried after 30 seconds, and
                // so are the calls dropped meanwhile.
                REQUESTED.set(false);
                WORKER.schedule(() -> reconcile(appContext), 30, TimeUnit.SECONDS);
            } finally {
                // Runs on every exit, including early returns; if a call arrived during this pass,
                // a new pass is queued at once.
                QUEUED.set(false);
                if (REQUESTED.get()) {
                    reconcile(appContext);
                }
            }
        });
    }

    /**
     * Synchronized so two deliveries cannot both read the seen map before either writes it.
     */
    public static synchronized void receive(Context context, Map<String, String> data) {
        long now = System.currentTimeMillis();
        PushPolicy.Message message = PushPolicy.parse(data, now);
        if (message == null) {
            return;
        }
        try {
            // Maps message ids to their expiry; expired entries are pruned, then a repeated id or
            // a full map of 2048 drops the message.
            JSONObject seen = new JSONObject(AppStore.store(context).getString("ownerPushSeenV1", "{}"));
            List<String> ids = new ArrayList<>();
            Iterator<String> keys = seen.keys();
            while (keys.hasNext()) {
                ids.add(keys.next());
            }
            for (String id : ids) {
                if (seen.optLong(id, 0) <= now) {
                    seen.remove(id);
                }
            }
            if (seen.has(message.id) || seen.length() >= 2048) {
                return;
            }
            // The id is committed before posting, and a failed commit drops the message, so an id
            // is posted at most once. It is recorded even if the checks below reject it, so a
            // message held back by quiet hours is not shown on redelivery.
            seen.put(message.id, Long.parseLong(data.get("expires_at")));
            if (!AppStore.store(context).edit().putString("ownerPushSeenV1", seen.toString()).commit()) {
                return;
            }
        } catch (JSONException | NumberFormatException ignored) {
            return;
        }
        boolean quiet = ReminderPolicy.quietAt(now, AppStore.prefs(context), ZoneId.systemDefault());
        if (!AppStore.store(context).getBoolean("ownerPushAudienceKnown", false) || !PushPolicy.eligible(
                message, AppStore.store(context).getStringSet("ownerPushGames", Collections.emptySet()),
                AppStore.locale(context), AppStore.prefs(context).optBoolean("ownerPushEnabled", false),
                allowed(context), quiet)) {
            return;
        }
        // Intent identity includes its data, so each game gets its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes an existing match.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("patchwork://open?game=" + Uri.encode(message.game)))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setColor(0xffc3e69a).setContentTitle(message.title).setContentText(message.body)
                .setStyle(new Notification.BigTextStyle().bigText(message.body)).setContentIntent(intent)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        try {
            // The tag carries the message id, so each message gets its own notification; only a
            // successful post updates the last-posted time.
            context.getSystemService(NotificationManager.class).notify("owner-push:" + message.id, 0, notification);
            AppStore.store(context).edit().putLong("ownerPushLastPostedAt", now).apply();
        } catch (RuntimeException ignored) {
        }
    }
}
