/*
 * Runs reminder scheduling end to end under Robolectric: ReminderScheduler arms alarms from a
 * saved feed, the tests fire them through the AlarmManager shadow, and the notices they post are
 * read back from NotificationManager. A second test sends the boot broadcast and checks that the
 * sync job, the reminder alarms and the deadline widget are all restored. Each test starts from a
 * fresh app with the default user saved.
 */
package app.patchwork.radar;

import static app.patchwork.radar.Fixtures.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.app();
        Fixtures.stop();
        AppStore.setPrefs(app, Fixtures.user());
    }

    /**
     * Indexes the scheduled alarms by the "key" extra of their pending intents; two alarms with
     * the same key would leave only the last one.
     */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> byKey = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            byKey.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"), alarm);
        return byKey;
    }

    /** Fires the alarm and returns the notice it posted for its entry. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The main looper is idled so the receiver behind the alarm runs before its notice is
        // looked up.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // A notice's id is the hashCode of the entry id, the part of the key before the first '|'.
        String entry = shadowOf(alarm.operation).getSavedIntent().getStringExtra("key").split("\\|")[0];
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(entry.hashCode());
    }

    @Test
    public void dueAlarmsPostOneNoticePerGroupPlainInCharacterToneAndForABroadcast() throws Exception {
        // The start is set 1.5 s ahead so the alarms are armed for a future time; the thread later
        // sleeps until 100 ms past it so the notices read as already started.
        long start = System.currentTimeMillis() + 1500;
        JSONArray furina = new JSONArray().put(new JSONObject().put("id", "c1").put("name", new JSONObject().put("en", "Furina")));
        AppStore.saveFeed(app, Fixtures.feed(
                Fixtures.entry("p1", "genshin", "pickup", start, start + 2 * DAY).put("notificationGroup", "g"),
                Fixtures.entry("p2", "genshin", "pickup", start, start + 2 * DAY).put("notificationGroup", "g")
                        .put("notificationCharacters", furina),
                Fixtures.entry("e3", "nikke", "event", start, start + 2 * DAY),
                Fixtures.broadcast("b1", false, start)));
        ReminderScheduler.schedule(app);
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        // p2 shares group g with p1, so no alarm key begins with p2.
        assertTrue(alarms.keySet().stream().noneMatch(key -> key.startsWith("p2|")));
        Thread.sleep(Math.max(0, start + 100 - System.currentTimeMillis()));

        Notification plain = fire(alarms.get("p1|start|" + start + "|0"));
        // Sending the same alarm again still leaves one notice in total.
        alarms.get("p1|start|" + start + "|0").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Fixtures.notifications().size());
        assertEquals("Genshin · Started", plain.extras.getString("android.title"));
        // The grouped notice names both titles in the group, p1's and then p2's.
        assertTrue(plain.extras.getString("android.text").startsWith("Title p1 · Title p2\nStarts "));

        // The prefs change only after the alarms are armed, and the next notice uses character
        // tone, so tone is read when an alarm fires.
        AppStore.setPrefs(app, Fixtures.user().put("characterTone", true));
        Notification tone = fire(alarms.get("e3|start|" + start + "|0"));
        assertTrue(tone.extras.getString("android.text").startsWith("Commander, Title e3 has started!\nTitle e3\nStarts "));

        Notification live = fire(alarms.get("b1|broadcast|" + start + "|0"));
        assertEquals("broadcast_reminders", live.getChannelId());
        assertEquals("Genshin · Official broadcast · Scheduled broadcast time", live.extras.getString("android.title"));
        assertTrue(live.extras.getString("android.text").startsWith("Stream b1\nScheduled transmission "));
        // Three notices: one for the p1/p2 group, one for e3 and one for the broadcast.
        assertEquals(3, Fixtures.notifications().size());
    }

    @Test
    public void bootReArmsTheSyncJobRemindersAndWidgets() throws Exception {
        long now = System.currentTimeMillis();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        Fixtures.settle();
        // Pending jobs are cleared after the widget settles, so the job found after boot must come
        // from the boot handling.
        app.getSystemService(JobScheduler.class).cancelAll();
        AppStore.saveFeed(app, Fixtures.feed(Fixtures.entry("e1", "genshin", "pickup", now - DAY, now + 2 * DAY)));
        // setPackage makes the broadcast explicit to this app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncManager.JOB, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // e1 started a day ago, so only its end reminder, 60 minutes before the end, is armed.
        assertEquals(Set.of("e1|end|" + (now + 2 * DAY) + "|60"), alarms().keySet());
        TextView title = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_title);
        assertEquals("Title e1", title.getText().toString());
    }
}
