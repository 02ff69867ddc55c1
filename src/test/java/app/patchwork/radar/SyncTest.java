/*
 * Exercises SyncManager under Robolectric against a feed served through Fixtures.serve. It covers
 * the scheduled job, a one-off sync, the widget's refresh button, a refused feed, a stopped
 * service, a live-broadcast announcement and widget artwork. A successful sync is judged by three
 * effects together: the stored feed equals the served one, reminders are armed and the deadline
 * widget is redrawn. setUp places one deadline widget and settles, so later redraws land on it.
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
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Application app;
    /**
     * Id of the deadline widget created in setUp, used to read its rendered texts.
     */
    private int widget;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.app();
        now = System.currentTimeMillis();
        Fixtures.stop();
        AppStore.setPrefs(app, Fixtures.user());
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        Fixtures.settle();
    }

    /**
     * A fresh feed is built on every call, so tests can change one copy without changing another.
     */
    private JSONObject served() throws Exception {
        return Fixtures.feed(Fixtures.entry("e1", "genshin", "pickup", now - DAY, now + 2 * DAY)
                .put("artwork", new JSONObject().put("path", "/assets/e1.png")));
    }

    /** The stand-in serves this feed and the app syncs once from it. */
    private void syncFrom(JSONObject feed) throws Exception {
        Fixtures.serve(feed);
        SyncManager.once(app);
        Fixtures.settle();
    }

    private String text(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * The stored feed must match the served one exactly as text; the widget must show e1's title
     * and an "Updated · " line.
     */
    private void assertSynced(JSONObject feed) {
        assertEquals(feed.toString(), AppStore.feed(app).toString());
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals("Title e1", text(R.id.widget_title));
        assertTrue(text(R.id.widget_updated).startsWith("Updated · "));
    }

    @Test
    public void periodicJobStoresTheServedFeedArmsRemindersAndRedrawsWidgets() throws Exception {
        JSONObject feed = served();
        Fixtures.serve(feed);
        SyncManager.schedule(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(SyncManager.JOB);
        SyncJobService service = Robolectric.setupService(SyncJobService.class);
        // JobParameters is built directly with the pending job's id and extras. A true result
        // means the job goes on working after onStartJob returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        Fixtures.settle();
        // The job finishes on its own and asks for no reschedule.
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertSynced(feed);
    }

    @Test
    public void onceAndTheRefreshButtonFetchTheFeed() throws Exception {
        JSONObject feed = served();
        syncFrom(feed);
        assertSynced(feed);
        // The same feed is served again with e1 renamed, so the new title can appear only if the
        // refresh button triggers a fetch.
        feed.getJSONArray("entries").getJSONObject(0).put("title", new JSONObject().put("en", "Renamed"));
        Fixtures.serve(feed);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_refresh).performClick();
        Fixtures.settle();
        Fixtures.settle();
        assertEquals("Renamed", text(R.id.widget_title));
    }

    @Test
    public void serviceDownIsOfflineAndARefusedFeedKeepsTheStoredOne() throws Exception {
        JSONObject feed = served();
        syncFrom(feed);
        // A feed with schemaVersion 2 is refused, and the feed stored by the first sync stays in
        // place.
        syncFrom(served().put("schemaVersion", 2));
        assertEquals(feed.toString(), AppStore.feed(app).toString());
        // With the service stopped, the sync stores "offline" as its error and the widget asks the
        // user to open the app.
        Fixtures.stop();
        SyncManager.once(app);
        Fixtures.settle();
        assertEquals("offline", AppStore.store(app).getString("syncError", ""));
        assertEquals("Open the app to sync current schedules.", text(R.id.widget_updated));
    }

    @Test
    public void syncAnnouncesABroadcastThatJustWentLiveOnce() throws Exception {
        // b1 is live and b2 starts an hour out; two syncs still give a single notice, and only for
        // b1.
        Fixtures.serve(Fixtures.feed(Fixtures.broadcast("b1", true, now - HOUR), Fixtures.broadcast("b2", false, now + HOUR)));
        SyncManager.once(app);
        SyncManager.once(app);
        Fixtures.settle();
        assertEquals(1, Fixtures.notifications().size());
        assertEquals("Genshin · Official broadcast is live", Fixtures.notifications().get(0).extras.getString("android.title"));
        assertEquals("Stream b1", Fixtures.notifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void leadArtworkIsFetchedCroppedCachedAndShownOnTallerWidgets() throws Exception {
        Path assets = Fixtures.serve(served());
        // A 900 by 600 PNG is written into the served assets folder where e1's artwork path
        // points.
        Bitmap art = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(assets.resolve("e1.png").toFile())) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SyncManager.once(app);
        Fixtures.settle();
        File[] cached = new File(app.getCacheDir(), "widget-art").listFiles();
        assertEquals(1, cached.length);
        Bitmap thumb = WidgetArtwork.cached(app, AppStore.feed(app).getJSONArray("entries").getJSONObject(0));
        // The cached thumbnail is 256 by 256, a square cut from the wider source.
        assertEquals(256, thumb.getWidth());
        assertEquals(256, thumb.getHeight());
        // At height 160 the widget shows the artwork; at height 110 it hides it.
        View tall = Fixtures.views(widget).apply(app, new FrameLayout(app), null, new SizeF(180, 160));
        ImageView image = tall.findViewById(R.id.widget_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(256, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        View compact = Fixtures.views(widget).apply(app, new FrameLayout(app), null, new SizeF(180, 110));
        assertEquals(View.GONE, compact.findViewById(R.id.widget_image).getVisibility());
    }
}
