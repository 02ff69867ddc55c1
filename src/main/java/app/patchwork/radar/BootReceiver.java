package app.patchwork.radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms are erased on device reboot, so re-arm sync, reminders and widgets here.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Widgets redraw immediately from whatever feed is already stored on disk.
        SyncManager.schedule(context);
        ReminderScheduler.schedule(context);
        DeadlineWidget.updateAll(context);
    }
}
