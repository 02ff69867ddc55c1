/*
 * Runs a sync on the shared single-thread executor when the job starts and asks for a retry on any
 * failure except SecurityException.
 */
package app.patchwork.radar;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJobService extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        SyncManager.EXECUTOR.execute(() -> {
            boolean retry = false;
            try { SyncManager.sync(this); }
            catch (Exception error) { retry = !(error instanceof SecurityException); }
            jobFinished(parameters, retry);
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
