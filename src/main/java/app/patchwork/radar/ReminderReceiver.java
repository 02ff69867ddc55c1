/*
 * Handles fired alarms. A test action shows a test notification and records when it was delivered.
 * Any other intent carries a Reminder key, which is rechecked against current prefs, the stored
 * feed and quiet hours before ReminderMessage builds the notification. Keys and group keys go into
 * the sent set, so each group notifies once.
 */
package app.patchwork.radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("app.patchwork.TEST_REMINDER".equals(intent.getAction())) {
            if (ReminderScheduler.show(context, "GAGETHER", Words.test(context), "test")) {
                AppStore.store(context).edit().putLong("lastTestDeliveredAt", System.currentTimeMillis()).apply();
            }
            return;
        }
        var key = intent.getStringExtra("key");
        if (key == null || !AppStore.fresh(context)) return;
        var prefs = AppStore.prefs(context);
        if (!prefs.optBoolean("enabled") || !ReminderScheduler.appAllowed(context)) return;
        // The key is entryId|event|eventAt|offset as built by Reminder.key; any other field count
        // is ignored, and a number that fails to parse ends handling through the catch below.
        var parts = key.split("\\|");
        if (parts.length != 4) return;
        try {
            long eventAt = Long.parseLong(parts[2]);
            int offset = Integer.parseInt(parts[3]);
            long now = System.currentTimeMillis();
            var entry = AppStore.entry(context, parts[0]);
            var feed = AppStore.feed(context);
            if (entry == null || !ReminderPolicy.matches(entry, prefs, feed)) return;
            if (ReminderPolicy.quietAt(now, prefs, ZoneId.systemDefault())) return;
            // The event must be one of the three known names and must agree with whether the entry
            // is a broadcast.
            if (!(parts[1].equals("start") || parts[1].equals("end") || parts[1].equals("broadcast"))
                    || ReminderPolicy.isBroadcast(entry) != parts[1].equals("broadcast")) return;
            if (!ReminderSettings.due(entry, prefs, parts[1], eventAt, offset, now)) return;
            var preferences = AppStore.store(context);
            // A copy is edited because the set returned by getStringSet must not be modified in
            // place.
            var delivered = new HashSet<>(preferences.getStringSet("sent", Collections.emptySet()));
            var group = ReminderPolicy.groupKey(entry, parts[1], eventAt) + "|" + offset;
            // Checking the group key as well stops another entry of the same pickup group or
            // broadcast from notifying again.
            if (delivered.contains(key) || delivered.contains(group)) return;
            var message = ReminderMessage.create(feed, prefs, entry, parts[1], eventAt, offset, now, ZoneId.systemDefault());
            var channel = ReminderPolicy.isBroadcast(entry) ? ReminderScheduler.BROADCAST_CHANNEL : ReminderScheduler.CHANNEL;
            if (ReminderScheduler.show(context, message.title, message.body, message.entryId, channel)) {
                // Keys are recorded only after show reports success; past 400 stored keys the
                // whole history is cleared before the new pair is added.
                if (delivered.size() > 400) delivered.clear();
                delivered.add(key);
                delivered.add(group);
                preferences.edit().putStringSet("sent", delivered).apply();
                DeadlineWidget.updateAll(context);
            }
        } catch (Exception ignored) {
        }
    }
}
