/*
 * Starts a ScheduleService on a free local port and points the app at it with the radar.origin
 * property, then launches MainActivity with a deadline widget already placed. It reaches the
 * page's JavaScript bridge through the activity's WebView. After the work settles, it prints the
 * loaded page, the bridge status, the visible widget texts, every armed reminder and every posted
 * notification.
 */
package app.patchwork.radar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import schedule.ScheduleService;

/**
 * Starts the app under Robolectric as the launcher does, against the schedule service stand-in
 * serving the feed file named by -Dfeed (artwork from an assets folder beside it), and prints what
 * the app shows. -Dprefs saves settings through the page's interface first, as the site does.
 * Run: mvn -B -q test -Dtest=StartApp -Dfeed=FILE [-Dprefs=JSON]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path feed = Path.of(System.getProperty("feed")).toAbsolutePath();
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        int port = ScheduleService.start(0, feed, feed.resolveSibling("assets")).getAddress().getPort();
        // The origin is set before the activity is built.
        System.setProperty("radar.origin", "http://127.0.0.1:" + port);
        Application app = RuntimeEnvironment.getApplication();
        // Posting notifications requires this runtime permission, so it is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget exists before launch, so any update the app sends reaches it.
        int widget = shadowOf(widgets).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup().get();
        // web is a private field of MainActivity, so it is read by reflection.
        WebView web = ReflectionHelpers.getField(activity, "web");
        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("PatchworkApp");
        // Work started by the launch is settled before prefs are saved, and again afterwards, so
        // the printout reflects both.
        Fixtures.settle();
        if (System.getProperty("prefs") != null) System.out.println("Saved settings: " + page.savePrefs(System.getProperty("prefs")));
        Fixtures.settle();
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Status: " + page.status());
        View view = shadowOf(widgets).getViewFor(widget);
        // Prints only text views that are visible and non-empty, so hidden or blank widget lines
        // are skipped.
        for (int id : new int[]{R.id.widget_summary, R.id.widget_game, R.id.widget_title, R.id.widget_deadline, R.id.widget_empty, R.id.widget_updated}) {
            TextView text = view.findViewById(id);
            if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) System.out.println("Widget: " + text.getText());
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            System.out.println("Reminder at " + Fixtures.iso(alarm.getTriggerAtMs()) + ": " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"));
        for (Notification notice : Fixtures.notifications())
            System.out.println("Notification: " + notice.extras.getString("android.title") + " | " + notice.extras.getString("android.text"));
    }
}
