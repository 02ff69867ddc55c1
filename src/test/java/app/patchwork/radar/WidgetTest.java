/*
 * Renders the app's widgets from a stored feed and checks their texts, their list rows and the
 * deep links their clicks open. The deadline widget picks a compact, countdown or agenda layout by
 * height. The games widget groups its agenda by game, and the list service serves the same rows.
 * setUp saves four entries across two games, so every test starts from the same agenda.
 */
package app.patchwork.radar;

import static app.patchwork.radar.Fixtures.DAY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.app();
        widgets = AppWidgetManager.getInstance(app);
        Fixtures.stop();
        long now = System.currentTimeMillis();
        // e1 is running and ends in 2 days; e2, e3 and e4 start 1, 3 and 4 days out. Ordered by
        // each entry's next start or end, that gives e2, e1, e3, e4, and e2 leads.
        JSONObject feed = Fixtures.feed(Fixtures.entry("e1", "genshin", "pickup", now - DAY, now + 2 * DAY),
                Fixtures.entry("e2", "nikke", "event", now + DAY, now + 5 * DAY),
                Fixtures.entry("e3", "genshin", "event", now + 3 * DAY, now + 9 * DAY),
                Fixtures.entry("e4", "nikke", "event", now + 4 * DAY, now + 9 * DAY));
        AppStore.setPrefs(app, Fixtures.user());
        AppStore.saveFeed(app, feed);
    }

    /**
     * Applies the widget's RemoteViews at 180 wide and the given height, so the layout chosen for
     * that size is the one rendered.
     */
    private View at(int widget, float height) {
        return Fixtures.views(widget).apply(app, new AppWidgetHostView(app), null, new SizeF(180, height));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The agenda list as the launcher lays it out: each row's game and title. */
    private static String list(View agenda) {
        ListView list = agenda.findViewById(R.id.widget_list);
        // The ListView creates no child rows until it is measured and laid out, so it gets a fixed
        // 480 by 2000 area first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.append(text(list.getChildAt(i), R.id.row_game)).append(' ').append(text(list.getChildAt(i), R.id.row_title)).append(';');
        return rows.toString();
    }

    @Test
    public void deadlineWidgetIsCompactThenCountdownThenAgendaByHeight() throws Exception {
        int widget = shadowOf(widgets).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        Fixtures.settle();
        // Heights 110, 160 and 240 select the compact, countdown and agenda layouts.
        View compact = at(widget, 110), countdown = at(widget, 160), agenda = at(widget, 240);
        assertEquals("Title e2", text(compact, R.id.widget_title));
        assertEquals(View.GONE, compact.findViewById(R.id.widget_countdown).getVisibility());
        assertEquals(View.VISIBLE, countdown.findViewById(R.id.widget_countdown).getVisibility());
        assertEquals("Starts · ", text(countdown, R.id.widget_deadline).substring(0, 9));
        assertEquals("My games 2 · 4 schedules", text(agenda, R.id.widget_summary));
        assertEquals("By time · Scroll", text(agenda, R.id.widget_hint));
        assertEquals("Nikke Title e2;Genshin Title e1;Genshin Title e3;Nikke Title e4;", list(agenda));
        // The header opens the settings tab; the lead card opens e2, the lead entry.
        countdown.findViewById(R.id.widget_header).performClick();
        assertEquals("patchwork://open?tab=settings", shadowOf(app).getNextStartedActivity().getDataString());
        countdown.findViewById(R.id.widget_lead).performClick();
        assertEquals("patchwork://open?entry=e2", shadowOf(app).getNextStartedActivity().getDataString());
        ListView list = agenda.findViewById(R.id.widget_list);
        // Clicking row 2 opens e3, the third entry in time order.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals("patchwork://open?entry=e3", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void gamesWidgetGroupsTheAgendaByGame() throws Exception {
        // GamesWidget is registered as an installed provider with widget id 7 bound to it before
        // the update is sent.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, GamesWidget.class);
        shadowOf(widgets).addInstalledProvider(info);
        shadowOf(widgets).bindAppWidgetId(7, info.provider);
        // As the launcher's update reaches this provider alone: Robolectric would hand it to all three.
        new GamesWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        Fixtures.settle();
        View agenda = at(7, 240);
        assertEquals("By game · Scroll", text(agenda, R.id.widget_hint));
        // Rows are grouped by game, and each group keeps its entries in time order.
        assertEquals("Nikke Title e2;Nikke Title e4;Genshin Title e1;Genshin Title e3;", list(agenda));
    }

    @Test
    public void emptyStaleAndUpdatedTexts() throws Exception {
        int widget = shadowOf(widgets).createWidget(DeadlineWidget.class, R.layout.deadline_widget);
        Fixtures.settle();
        // The feed saved in setUp still shows the prompt to open the app.
        assertEquals("Open the app to sync current schedules.", text(at(widget, 110), R.id.widget_updated));
        // After an empty feed is saved, updateAll redraws the widget, which then shows an "Updated
        // · " line and the empty-schedule text.
        AppStore.saveFeed(app, Fixtures.feed());
        DeadlineWidget.updateAll(app);
        assertEquals("Updated · ", text(at(widget, 110), R.id.widget_updated).substring(0, 10));
        assertEquals("No confirmed current or upcoming schedules.", text(at(widget, 110), R.id.widget_empty));
        // With no games chosen, the agenda asks the user to pick games.
        AppStore.setPrefs(app, Fixtures.user().put("games", new JSONArray()));
        DeadlineWidget.updateAll(app);
        assertEquals("Choose games in App settings.", text(at(widget, 240), R.id.widget_empty));
    }

    @Test
    public void listServiceServesTheSameRows() {
        int widget = shadowOf(widgets).createWidget(AgendaWidget.class, R.layout.widget_agenda);
        // The factory is bound to the agenda widget's id, and onCreate is called before rows are
        // counted.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        rows.onCreate();
        assertEquals(4, rows.getCount());
        assertEquals("Title e2", text(rows.getViewAt(0).apply(app, new FrameLayout(app)), R.id.row_title));
        // Row ids come from stableId of the entry id joined with its upcoming moment; e1, second
        // in order, uses "e1|end".
        assertEquals(DeadlineWidget.stableId("e1|end"), rows.getItemId(1));
    }
}
