/*
 * Creates the two notification channels, checks whether notifications and exact alarms may be
 * used, and arms or cancels wake-up alarms aimed at ReminderReceiver. schedule turns the plan from
 * ReminderPolicy into one alarm per reminder key. It cancels alarms whose keys are no longer
 * planned and stores the armed keys under "alarms", so the next run can compare against them.
 * notifyLiveBroadcasts posts immediate notices for live broadcasts and keeps the keys it has shown
 * under "liveSent" so they are not repeated. Both are synchronized, so their read-modify-write of
 * these stored sets cannot interleave.
 */
package app.patchwork.radar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class ReminderScheduler {
    public static final String CHANNEL = "schedule_reminders", BROADCAST_CHANNEL = "broadcast_reminders";

    /**
     * Registers both channels on every call. The checks and show call it first, so the channel
     * exists before its importance is read or a notification is posted. Re-creating an existing
     * channel only updates its name and description, so importance changed by the user is kept.
     */
    public static void channel(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        NotificationChannel schedule = new NotificationChannel(CHANNEL, Words.reminders(c), NotificationManager.IMPORTANCE_DEFAULT);
        schedule.setDescription("GAGETHER");
        schedule.enableVibration(true);
        m.createNotificationChannel(schedule);
        NotificationChannel broadcast = new NotificationChannel(BROADCAST_CHANNEL, Words.broadcasts(c), NotificationManager.IMPORTANCE_DEFAULT);
        broadcast.setDescription("GAGETHER · official streams");
        broadcast.enableVibration(true);
        m.createNotificationChannel(broadcast);
    }

    /**
     * Before Android 13 there is no runtime notification permission, so the version alone passes
     * the check.
     */
    public static boolean permissionGranted(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean allowed(Context c) {
        return allowed(c, CHANNEL);
    }

    /**
     * App-level gate: notifications must be switched on for the app and the permission must be
     * held. It says nothing about individual channels.
     */
    public static boolean appAllowed(Context c) {
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled() && permissionGranted(c);
    }

    /**
     * A channel is allowed only when the app-level gate passes and the user has not set that
     * channel's importance to none. A null channel lookup also fails.
     */
    public static boolean allowed(Context c, String channelId) {
        channel(c);
        NotificationChannel channel = c.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        return appAllowed(c) && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Before Android 12 exact alarms need no special access; from then on that access can be
     * withdrawn.
     */
    public static boolean exactAllowed(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Tries an exact alarm that may fire while idle. It falls back to an inexact idle-capable
     * alarm when exact access is missing, or when it is revoked between the check and the call and
     * throws SecurityException. Returns false only when the fallback itself throws, and callers
     * treat that as not armed.
     */
    private static boolean arm(Context c, long trigger, PendingIntent pending) {
        AlarmManager manager = c.getSystemService(AlarmManager.class);
        try {
            if (exactAllowed(c)) {
                try {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
                    return true;
                } catch (SecurityException ignored) {
                }
            }
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Uses its own action and data URI, so its PendingIntent never matches, and never replaces, a
     * real reminder's intent. It fires five seconds from now, and the timestamp is stored only
     * when arming succeeded.
     */
    public static boolean test(Context c) {
        if (!allowed(c)) return false;
        Intent intent = new Intent(c, ReminderReceiver.class).setAction("app.patchwork.TEST_REMINDER")
                .setData(Uri.parse("patchwork://reminder-test"));
        PendingIntent pending = PendingIntent.getBroadcast(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean armed = arm(c, System.currentTimeMillis() + 5000L, pending);
        if (armed) AppStore.store(c).edit().putLong("lastTestScheduledAt", System.currentTimeMillis()).apply();
        return armed;
    }

    /**
     * Returns without touching "liveSent" unless reminders and broadcasts are enabled, the stored
     * feed is fresh, the broadcast channel is allowed, and now is outside quiet hours.
     */
    public static synchronized void notifyLiveBroadcasts(Context c) {
        JSONObject preferences = AppStore.prefs(c), feed = AppStore.feed(c);
        long now = System.currentTimeMillis();
        if (!preferences.optBoolean("enabled") || !preferences.optBoolean("broadcastsEnabled") || !AppStore.fresh(c)
                || !allowed(c, BROADCAST_CHANNEL) || ReminderPolicy.quietAt(now, preferences, ZoneId.systemDefault())) return;
        // Copied because a set returned by SharedPreferences must not be modified in place.
        Set<String> sent = new HashSet<>(AppStore.store(c).getStringSet("liveSent", Collections.emptySet()));
        // The "sent" set is only read here. A broadcast whose group key plus "|0" is in it is
        // skipped.
        Set<String> legacy = AppStore.store(c).getStringSet("sent", Collections.emptySet());
        for (JSONObject record : ReminderPolicy.records(feed)) {
            if (!ReminderPolicy.matches(record, preferences, feed) || !ReminderPolicy.liveBroadcastEligible(record, now)) continue;
            JSONObject broadcast = record.optJSONObject("broadcast");
            // The key is game/region/expectedLocale/video id, using the record id when the
            // broadcast has no youtubeId, so one stream is announced once per game, region and
            // locale.
            String key = record.optString("gameId") + "/" + record.optString("region") + "/"
                    + record.optString("expectedLocale") + "/"
                    + broadcast.optString("youtubeId", record.optString("id"));
            if (sent.contains(key) || legacy.contains(ReminderPolicy.groupKey(record, "broadcast", ReminderPolicy.eventAt(record, "broadcast")) + "|0")) continue;
            boolean shown = show(c, ReminderPolicy.gameName(feed, record.optString("gameId"), preferences.optString("locale", "en"))
                            + " · " + Words.pick(c, "공식 방송 시작", "Official broadcast is live", "公式配信が開始", "官方直播已开始"),
                    ReminderPolicy.text(record.optJSONObject("title"), preferences.optString("locale", "en")),
                    record.optString("id"), BROADCAST_CHANNEL);
            // A key is remembered only after a successful post, so a failed post is tried again on
            // the next call.
            if (shown) sent.add(key);
        }
        // Pruning starts only above 250 keys. It drops every key that no longer matches a feed
        // record with a broadcast, rebuilding keys with the same formula as above. The set stays
        // above 250 if all its keys still match.
        if (sent.size() > 250) {
            Set<String> active = new HashSet<>();
            for (JSONObject record : ReminderPolicy.records(feed)) {
                JSONObject broadcast = record.optJSONObject("broadcast");
                if (broadcast != null) active.add(record.optString("gameId") + "/" + record.optString("region") + "/"
                        + record.optString("expectedLocale") + "/"
                        + broadcast.optString("youtubeId", record.optString("id")));
            }
            sent.retainAll(active);
        }
        AppStore.store(c).edit().putStringSet("liveSent", sent).apply();
    }

    /**
     * The reminder key is URL-encoded into the data URI, so intents for different keys are
     * distinct even though they share request code 0. Rebuilding with the same key yields the same
     * PendingIntent, which is how schedule re-arms and cancels by key alone.
     */
    private static PendingIntent pending(Context c, String key) {
        Intent intent = new Intent(c, ReminderReceiver.class).setAction("app.patchwork.REMINDER")
                .setData(Uri.parse("patchwork://reminder/" + Uri.encode(key))).putExtra("key", key);
        return PendingIntent.getBroadcast(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static synchronized void schedule(Context c) {
        channel(c);
        AlarmManager manager = c.getSystemService(AlarmManager.class);
        Set<String> old = new HashSet<>(AppStore.store(c).getStringSet("alarms", Collections.emptySet()));
        // With a stale feed or app notifications off the plan is empty, so every alarm armed last
        // time is cancelled below.
        List<ReminderPolicy.Reminder> plan = AppStore.fresh(c) && appAllowed(c)
                ? ReminderPolicy.plan(AppStore.feed(c), AppStore.prefs(c), System.currentTimeMillis(), ZoneId.systemDefault())
                : Collections.emptyList();
        Set<String> used = new HashSet<>();
        int eligible = 0;
        for (ReminderPolicy.Reminder reminder : plan) {
            // Broadcast events are checked against the broadcast channel and all others against
            // the schedule channel. Reminders on a disabled channel are neither armed nor counted,
            // so they cannot raise the error flag.
            if (!allowed(c, reminder.event.equals("broadcast") ? BROADCAST_CHANNEL : CHANNEL)) continue;
            eligible++;
            if (arm(c, reminder.fireAt, pending(c, reminder.key()))) used.add(reminder.key());
        }
        // Cancels only keys from the previous run that were not armed now; arming the same
        // PendingIntent again replaces its earlier alarm.
        for (String key : old) if (!used.contains(key)) {
            PendingIntent stale = pending(c, key);
            manager.cancel(stale);
            // Cancelling the PendingIntent as well as the alarm invalidates it for any other
            // holder.
            stale.cancel();
        }
        // The error is set when some eligible reminder failed to arm (for example, 3 eligible and
        // 2 armed) and cleared to empty otherwise.
        AppStore.store(c).edit().putStringSet("alarms", used).putLong("lastScheduledAt", System.currentTimeMillis())
                .putInt("scheduledCount", used.size())
                .putString("scheduleError", used.size() < eligible ? "alarm-scheduling-failed" : "").apply();
    }

    /**
     * The "test" entry opens the bare URI; any other entry is URL-encoded into the query, so a tap
     * can lead to that entry.
     */
    public static PendingIntent open(Context c, String entry) {
        Intent intent = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("test".equals(entry) ? "patchwork://open" : "patchwork://open?entry=" + Uri.encode(entry)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean show(Context c, String title, String text, String key) {
        return show(c, title, text, key, CHANNEL);
    }

    /**
     * Returns false when the channel is not allowed or posting throws, and records the post time
     * on success. The id is the key's hashCode, so posting the same key again replaces its earlier
     * notification. Tapping it opens the app through open with that key.
     */
    public static boolean show(Context c, String title, String text, String key, String channelId) {
        if (!allowed(c, channelId)) return false;
        channel(c);
        Notification.Builder builder = new Notification.Builder(c, channelId)
                .setSmallIcon(R.drawable.ic_notification).setColor(0xffc3e69a).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
                .setContentIntent(open(c, key)).setVisibility(Notification.VISIBILITY_PRIVATE);
        Notification notification = builder.build();
        try {
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            manager.notify(key.hashCode(), notification);
            AppStore.store(c).edit().putLong("lastNotificationAt", System.currentTimeMillis()).apply();
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
