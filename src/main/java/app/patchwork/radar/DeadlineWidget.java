/*
 * Draws the home-screen schedule widgets from the cached feed and preferences. For each widget id,
 * update() asks WidgetPolicy for the rows and renders them at fixed heights. Tall layouts become a
 * scrolling list whose items are built inline on API 31+ or by WidgetListService on older
 * versions, and short layouts show the first row with a countdown. The refresh button broadcasts
 * REFRESH back to this provider, which syncs in the background. Each widget update also schedules
 * syncing and runs one sync.
 */
package app.patchwork.radar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DeadlineWidget extends AppWidgetProvider {
    /**
     * Custom action sent by the widget's refresh button back to this provider.
     */
    private static final String REFRESH = "app.patchwork.WIDGET_REFRESH";

    /** Refreshes every widget of the deadline, agenda, and grouped variants. */
    public static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // All three providers share this update code, and grouped() tells the grouped variant
        // apart by its provider class.
        for (Class<?> widget : new Class<?>[]{DeadlineWidget.class, AgendaWidget.class, GamesWidget.class}) {
            for (int id : m.getAppWidgetIds(new ComponentName(c, widget))) update(c, m, id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, manager, id);
        // After redrawing from cached data, it keeps the periodic sync scheduled and also starts
        // one sync.
        SyncManager.schedule(context);
        SyncManager.once(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        update(context, manager, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so the standard update and options callbacks still reach this provider.
        super.onReceive(context, intent);
        // The refresh button syncs in the background while the broadcast is kept alive.
        if (REFRESH.equals(intent.getAction())) {
            // goAsync keeps the broadcast alive past onReceive. finish() sits in finally, so it
            // runs even when the sync throws.
            BroadcastReceiver.PendingResult pending = goAsync();
            SyncManager.EXECUTOR.execute(() -> { try { SyncManager.sync(context); } catch (Exception ignored) {} finally { pending.finish(); } });
        }
    }

    /**
     * Header and empty-state taps open the settings tab through a deep link. All widgets share
     * request code 0, so they share this intent.
     */
    private static PendingIntent settings(Context c) {
        return PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("patchwork://open?tab=settings")),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static String clock(Context c, long at) {
        // Short date and time, formatted in the app's chosen language rather than the device
        // default.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag(AppStore.locale(c))).format(new Date(at));
    }

    /** Date-only entries show their date and note that the time is unannounced. */
    static String rowClock(Context c, WidgetPolicy.Row row) {
        if (row.dateOnly()) {
            // row.date is parsed as an ISO date such as 2024-05-01 and shown in the medium
            // localized form.
            return LocalDate.parse(row.date)
                    .format(DateTimeFormatter
                            .ofLocalizedDate(FormatStyle.MEDIUM)
                            .withLocale(Locale.forLanguageTag(AppStore.locale(c))))
                    + " · " + Words.pick(c, "시각 미공개", "Time unannounced", "時刻未発表", "时刻未公布");
        }
        return clock(c, row.at);
    }

    /** True for instances of the grouped-by-game widget. */
    static boolean grouped(Context c, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(c).getAppWidgetInfo(id);
        // A widget id with no provider info counts as not grouped.
        return info != null && info.provider.getClassName().equals(GamesWidget.class.getName());
    }

    /** Row layout shared by RemoteViewsService factories and API 31 collections. */
    static RemoteViews rowView(Context c, JSONObject feed, WidgetPolicy.Row row) {
        RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget_schedule_row);
        JSONObject e = row.entry;
        // Game and title text are resolved for the app locale from the entry's gameId and
        // localized title object.
        r.setTextViewText(R.id.row_game, ReminderPolicy.gameName(feed, e.optString("gameId"), AppStore.locale(c)));
        r.setTextViewText(R.id.row_title, ReminderPolicy.text(e.optJSONObject("title"), AppStore.locale(c)));
        String edge = row.start ? Words.start(c) : Words.end(c);
        r.setTextViewText(R.id.row_time, edge + " · " + rowClock(c, row));
        // Timed end rows within three days are highlighted; date-only rows stay neutral.
        boolean near = !row.dateOnly() && !row.start && row.at - System.currentTimeMillis() <= 259_200_000L;
        // Night mode is read from the current configuration, and the highlight color is picked to
        // suit a dark or light background.
        boolean dark = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        r.setTextColor(R.id.row_time, near ? (dark ? 0xffffcc91 : 0xffa35b19) : c.getColor(R.color.widget_accent));
        // Only the data URI is set here; it fills into the list's pending intent template, so a
        // tap opens that entry.
        Intent open = new Intent().setData(Uri.parse("patchwork://open?entry=" + Uri.encode(e.optString("id"))));
        r.setOnClickFillInIntent(R.id.row_root, open);
        return r;
    }

    public static void update(Context c, AppWidgetManager m, int id) {
        JSONObject feed = AppStore.feed(c), prefs = AppStore.prefs(c);
        // Rows are computed once and shared by every size rendered below.
        List<WidgetPolicy.Row> rows = WidgetPolicy.rows(feed, prefs, System.currentTimeMillis(), grouped(c, id));
        // Size-mapped RemoteViews need API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the launcher picks the mapping nearest the actual size: 110 gives the
            // compact view, 160 adds the countdown and 240 switches to the agenda.
            Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
            views.put(new SizeF(180f, 110f), render(c, id, feed, prefs, rows, 110));
            views.put(new SizeF(180f, 160f), render(c, id, feed, prefs, rows, 160));
            views.put(new SizeF(180f, 240f), render(c, id, feed, prefs, rows, 240));
            m.updateAppWidget(id, new RemoteViews(views));
            return;
        }
        Bundle options = m.getAppWidgetOptions(id);
        // Before API 31, portrait uses the max height and landscape the min height. A missing
        // value of 130 renders the short layout with the countdown hidden, since 130 is below 160.
        RemoteViews portrait = render(c, id, feed, prefs, rows, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130));
        RemoteViews landscape = render(c, id, feed, prefs, rows, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 130));
        m.updateAppWidget(id, new RemoteViews(landscape, portrait));
        // Asks WidgetListService's factory to reload the agenda list.
        m.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
    }

    private static RemoteViews render(Context c, int id, JSONObject feed, JSONObject prefs, List<WidgetPolicy.Row> rows, int height) {
        // Tall widgets become a scrolling agenda; shorter ones show the lead entry's countdown.
        boolean agenda = height >= 240;
        // Each size builds its own RemoteViews from a different layout.
        RemoteViews r = new RemoteViews(c.getPackageName(),
                agenda ? R.layout.widget_agenda : R.layout.deadline_widget);
        long now = System.currentTimeMillis();
        long synced = AppStore.store(c).getLong("lastSyncAt", 0);
        r.setOnClickPendingIntent(R.id.widget_header, settings(c));
        r.setContentDescription(R.id.widget_refresh, Words.refresh(c));
        Intent refresh = new Intent(c, DeadlineWidget.class).setAction(REFRESH);
        // Request code 5 keeps this broadcast separate from the request codes used for the
        // activity intents.
        r.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(c, 5, refresh, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        String error = AppStore.store(c).getString("syncError", "");
        // The last-sync time shows only when no sync error is stored and the sync is under 24
        // hours old; otherwise the stale text shows.
        r.setTextViewText(R.id.widget_updated, error.isEmpty() && AppStore.fresh(c) ? Words.last(c) + " · " + clock(c, synced) : Words.stale(c));
        r.setTextViewText(R.id.widget_summary, Words.pick(c, "내 게임 ", "My games ", "マイゲーム ", "我的游戏 ") + WidgetPolicy.selectedGames(prefs) + " · " + rows.size() + Words.pick(c, "개 일정", " schedules", "件の予定", "项日程"));
        // Empty text: no games chosen gives the empty hint, never synced gives the stale text,
        // otherwise the none text.
        r.setTextViewText(R.id.widget_empty, WidgetPolicy.selectedGames(prefs) == 0 ? Words.empty(c) : synced == 0 ? Words.stale(c) : Words.none(c));
        r.setOnClickPendingIntent(R.id.widget_empty, settings(c));
        if (agenda) {
            // The hint names how the list is ordered.
            r.setTextViewText(R.id.widget_hint, grouped(c, id)
                    ? Words.pick(c, "게임별 · 스크롤", "By game · Scroll", "ゲーム別 · スクロール", "按游戏 · 滚动")
                    : Words.pick(c, "시간순 · 스크롤", "By time · Scroll", "日時順 · スクロール", "按时间 · 滚动"));
            // Rows fill in their own entry link, so the template must stay mutable.
            Intent openApp = new Intent(c, MainActivity.class)
                    .setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the widget id as request code gives each widget its own template. FLAG_MUTABLE
            // on API 31+ lets each row's fill-in data be merged in.
            r.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(c, id, openApp,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                            | PendingIntent.FLAG_UPDATE_CURRENT));
            // API 31+ builds the collection inline; older versions use the list service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RemoteViews.RemoteCollectionItems.Builder items = new RemoteViews.RemoteCollectionItems.Builder()
                        .setHasStableIds(true).setViewTypeCount(1);
                // Items are keyed by stableId so the list can match rows across updates.
                for (WidgetPolicy.Row row : rows) items.addItem(stableId(row.key()), rowView(c, feed, row));
                r.setRemoteAdapter(R.id.widget_list, items.build());
            } else {
                Intent service = new Intent(c, WidgetListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // A per-widget data URI keeps these intents distinct, because intent matching
                // ignores extras such as the widget id.
                service.setData(Uri.parse("patchwork://widget/" + id));
                r.setRemoteAdapter(R.id.widget_list, service);
            }
            // widget_empty replaces the list when it has no items.
            r.setEmptyView(R.id.widget_list, R.id.widget_empty);
            return r;
        }
        // Below 160 the countdown and deadline lines are hidden.
        r.setViewVisibility(R.id.widget_countdown, height < 160 ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.widget_deadline, height < 160 ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.widget_lead, rows.isEmpty() ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.widget_empty, rows.isEmpty() ? View.VISIBLE : View.GONE);
        if (!rows.isEmpty()) {
            WidgetPolicy.Row lead = rows.get(0); JSONObject event = lead.entry;
            r.setTextViewText(R.id.widget_game, ReminderPolicy.gameName(feed, event.optString("gameId"), AppStore.locale(c)));
            r.setTextViewText(R.id.widget_title, ReminderPolicy.text(event.optJSONObject("title"), AppStore.locale(c)));
            String edge = lead.start ? Words.start(c) : Words.end(c);
            r.setTextViewText(R.id.widget_deadline, edge + " · " + rowClock(c, lead));
            // Date-only entries have no known time, so they get no countdown.
            r.setViewVisibility(R.id.widget_countdown,
                    height >= 160 && !lead.dateOnly() ? View.VISIBLE : View.GONE);
            r.setChronometerCountDown(R.id.widget_countdown, true);
            // The chronometer counts against elapsedRealtime, so the wall-clock gap is added to
            // it. An entry due 90 minutes from now gets a base 90 minutes ahead. It ticks only
            // when the feed is fresh and the time is known.
            r.setChronometer(R.id.widget_countdown, SystemClock.elapsedRealtime() + lead.at - now, "%s", AppStore.fresh(c) && !lead.dateOnly());
            // Tapping the lead entry opens that entry through the intent ReminderScheduler builds.
            r.setOnClickPendingIntent(R.id.widget_lead, ReminderScheduler.open(c, event.optString("id")));
            // Only the cached thumbnail is used, and it is shown on taller widgets.
            Bitmap art = WidgetArtwork.cached(c, event);
            r.setViewVisibility(R.id.widget_image, height >= 160 && art != null ? View.VISIBLE : View.GONE);
            if (art != null) r.setImageViewBitmap(R.id.widget_image, art);
        }
        return r;
    }

    /** Deterministic 64-bit hash of a row key, used as a stable collection item id. */
    static long stableId(String key) {
        // Polynomial hash with a fixed seed that multiplies by 31 and adds each char, wrapping on
        // overflow. Example: "a" gives 1125899906842597 × 31 + 97. Equal keys always give equal
        // ids.
        long hash = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) hash = hash * 31L + key.charAt(i);
        return hash;
    }
}
