/*
 * Supplies the rows of a collection home-screen widget, one factory per widget instance. The
 * factory keeps the feed and the filtered row list as shared state: each refresh reloads the feed
 * from AppStore and rebuilds the rows through WidgetPolicy, and the row, count and id calls all
 * read that cached list.
 */
package app.patchwork.radar;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class WidgetListService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // If the intent carries no widget id, -1 is passed on to DeadlineWidget.grouped.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return new RemoteViewsFactory() {
            JSONObject feed = new JSONObject(); List<WidgetPolicy.Row> rows = Collections.emptyList();
            // Loading in onCreate means getCount is already correct on the first query, before any
            // refresh.
            @Override public void onCreate(){onDataSetChanged();}
            @Override public void onDataSetChanged(){feed = AppStore.feed(WidgetListService.this); rows = WidgetPolicy.rows(feed, AppStore.prefs(WidgetListService.this), System.currentTimeMillis(), DeadlineWidget.grouped(WidgetListService.this, id));}
            @Override public void onDestroy(){}
            @Override public int getCount(){return rows.size();}
            // An out-of-range index returns null instead of throwing, in case the list has shrunk
            // since the host asked for the count.
            @Override public RemoteViews getViewAt(int i){return i<0||i>=rows.size()?null:DeadlineWidget.rowView(WidgetListService.this, feed, rows.get(i));}
            @Override public RemoteViews getLoadingView(){return null;} @Override public int getViewTypeCount(){return 1;}
            // Ids come from the row key, not the position, so a row keeps its id when rows before
            // it come and go; out-of-range positions fall back to 0.
            @Override public long getItemId(int i){return i<0||i>=rows.size()?0:DeadlineWidget.stableId(rows.get(i).key());}
            @Override public boolean hasStableIds(){return true;}
        };
    }
}
