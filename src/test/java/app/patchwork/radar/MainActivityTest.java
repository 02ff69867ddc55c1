/*
 * Robolectric tests that drive MainActivity through an ActivityController. Launcher and deep-link
 * intents check the URL the WebView loaded last. A main-frame error that the test raises itself
 * checks the offline screen and retry. The Bridge object is taken from the WebView shadow and
 * called as the page would call savePrefs, status, testNotification and pushAudience. setUp grants
 * notification permission and stops the feed service, so each sync in these tests gets no answer.
 */
package app.patchwork.radar;

import static app.patchwork.radar.Fixtures.DAY;
import static app.patchwork.radar.Fixtures.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.app();
        // Points radar.origin at a port that was just freed, which makes the launch sync record
        // syncError "offline".
        Fixtures.stop();
    }

    private ActivityController<MainActivity> start(String link) {
        // No link stands for a launcher start; otherwise a VIEW intent carries the link. setup()
        // runs the lifecycle through resume, so onCreate and open() have already run.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
    }

    private static WebView web(MainActivity activity) {
        // The WebView is private to the activity, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "web");
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static MainActivity.Bridge page(MainActivity activity) {
        // Gives back the object registered under "PatchworkApp", the same Bridge that the page
        // would call.
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("PatchworkApp");
    }

    @Test
    public void launcherOpensTheSiteInTheAppLanguageAndSchedulesSync() throws Exception {
        MainActivity activity = start(null).get();
        // The locale is "en" with Robolectric's default qualifiers, so the launcher intent loads
        // the root "/en".
        assertEquals(BuildConfig.SITE_ORIGIN + "/en", loaded(activity));
        // The job is pending as soon as onCreate returns; settle() then waits for the immediate
        // sync to fail.
        assertEquals(SyncManager.JOB, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        Fixtures.settle();
        assertEquals("offline", AppStore.store(app).getString("syncError", ""));
    }

    @Test
    public void deepLinksOpenTheirPageAlsoWhenTheAppIsOpen() {
        ActivityController<MainActivity> controller = start("patchwork://open?tab=settings");
        assertEquals(BuildConfig.SITE_ORIGIN + "/en/settings", loaded(controller.get()));
        // newIntent goes through onNewIntent, which checks that an activity already running
        // follows later links.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("patchwork://open?entry=e-1")));
        assertEquals(BuildConfig.SITE_ORIGIN + "/en/entries/e-1", loaded(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("patchwork://open?game=genshin")));
        assertEquals(BuildConfig.SITE_ORIGIN + "/en/games/genshin", loaded(controller.get()));
        assertEquals(BuildConfig.SITE_ORIGIN + "/en/games/nikke", loaded(start("patchwork://open?game=nikke").get()));
        assertEquals(BuildConfig.SITE_ORIGIN + "/en", loaded(start("patchwork://open").get()));
    }

    @Test
    public void unreachableSiteShowsOfflineAndRetryLoadsItAgain() {
        MainActivity activity = start(null).get();
        WebView web = web(activity);
        // Loading a different page first shows that retry rebuilds the page from the intent and
        // does not reload the last URL.
        web.loadUrl(BuildConfig.SITE_ORIGIN + "/en/elsewhere");
        // The error object can be null because only the request's main-frame flag is read.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        // The first child of the content frame is the vertical box built by offline(): the text
        // first, then the button.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Cannot connect to the site.", ((TextView) screen.getChildAt(0)).getText().toString());
        Button retry = (Button) screen.getChildAt(1);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        assertEquals(BuildConfig.SITE_ORIGIN + "/en", loaded(activity));
        // The WebView itself is back as content, not a new one.
        assertEquals(web, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /**
     * A minimal request whose only meaningful answer is isForMainFrame; the other methods return
     * fixed values.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(BuildConfig.SITE_ORIGIN); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageReadsAndSavesSettingsAndBadInputStoresNothing() throws Exception {
        long now = System.currentTimeMillis();
        // The feed is stored and a widget created before the activity starts, so there is
        // something for the save to draw.
        AppStore.saveFeed(app, Fixtures.feed(Fixtures.entry("e1", "genshin", "pickup", now - DAY, now + 2 * DAY)));
        int widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        MainActivity.Bridge page = page(start(null).get());
        Fixtures.settle(); // the start's sync draws the widget off the main thread; the save redraws it on it
        // Reminders are off by default until a save turns them on.
        assertFalse(new JSONObject(page.prefs()).getBoolean("enabled"));
        assertEquals("{}", page.savePrefs(Fixtures.user().toString()));
        assertTrue(new JSONObject(page.prefs()).getBoolean("enabled"));
        // A successful save re-plans reminders, so at least one alarm is now scheduled.
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        View view = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widget);
        // The save also redraws the widget, showing the one entry that is still running.
        assertEquals("Title e1", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
        String saved = AppStore.store(app).getString("preferences", "");
        // Snapshot taken after the good save; both refusals below must leave it byte for byte the
        // same and answer with an error.
        assertEquals("{\"error\":\"Invalid preference\"}", page.savePrefs(Fixtures.user().put("region", "mars").toString()));
        assertTrue(page.savePrefs(Fixtures.user().put("ownerPushEnabled", "yes").toString()).contains("error"));
        assertEquals(saved, AppStore.store(app).getString("preferences", ""));
        // lastScheduledAt exists after the earlier successful save re-planned reminders.
        assertTrue(new JSONObject(page.status()).has("lastScheduledAt"));
    }

    @Test
    public void testCallArmsAnAlarmThatShowsTheTestNotification() {
        assertTrue(page(start(null).get()).testNotification());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The test alarm is the first one scheduled; after it fires, idling the main looper runs
        // the work it posted.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Notifications are working.", Fixtures.notifications().get(0).extras.getString("android.text"));
        // Delivery is recorded as a timestamp above zero.
        assertTrue(AppStore.store(app).getLong("lastTestDeliveredAt", 0) > 0);
    }

    @Test
    public void pushAudienceSubscribesTopicsAndConsentOffDeletesTheToken() throws Exception {
        MainActivity.Bridge page = page(start(null).get());
        page.savePrefs(Fixtures.user().put("ownerPushEnabled", true).toString());
        // reconciled() waits for background push passes, because savePrefs and pushAudience return
        // before the reconcile is done.
        Fixtures.reconciled();
        assertEquals("{}", page.pushAudience("{\"ready\":true,\"games\":[\"genshin\",\"nikke\",\"unknown\"]}"));
        Fixtures.reconciled();
        // The unknown game gets no topic; each known game gets one topic for the "en" locale.
        assertEquals(Set.of("gagether_game_genshin_en_v1", "gagether_game_nikke_en_v1"),
                AppStore.store(app).getStringSet("ownerPushTopics", Set.of()));
        assertTrue(AppStore.store(app).getBoolean("ownerPushRegistered", false));
        page.savePrefs(Fixtures.user().put("ownerPushEnabled", false).toString());
        Fixtures.reconciled();
        assertEquals(Set.of(), AppStore.store(app).getStringSet("ownerPushTopics", Set.of()));
        // Turning consent off empties the topics and clears registration.
        assertFalse(AppStore.store(app).getBoolean("ownerPushRegistered", true));
        // A non-boolean "ready" is refused with an error answer.
        assertTrue(page.pushAudience("{\"ready\":\"yes\",\"games\":[]}").contains("error"));
    }
}
