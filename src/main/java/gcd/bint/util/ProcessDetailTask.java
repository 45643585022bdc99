/*
 * Background task that lists the apps used in a time window, each with its package name, label,
 * icon and last-used time, and hands the list to a listener. It reads aggregated usage stats for
 * startTime to endTime and drops entries with no stats, a last use before startTime, or no package
 * info. The listener gets the result on the UI thread.
 */
package gcd.bint.util;

import android.app.usage.UsageStats;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import gcd.bint.App;
import gcd.bint.model.ProcessDetail;

import java.util.ArrayList;
import java.util.Map;

public class ProcessDetailTask extends AsyncTask<Void, Void, ArrayList<ProcessDetail>> {
    private final OnTaskCompleteListener listener;
    private final long startTime, endTime;

    public ProcessDetailTask(final long startTime, final long endTime, final OnTaskCompleteListener listener) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.listener = listener;
    }

    @Override
    protected ArrayList<ProcessDetail> doInBackground(Void... args) {
        final PackageManager packageManager = App.getInstance().getPackageManager();
        final ArrayList<ProcessDetail> details = new ArrayList<>();

        final Map<String, UsageStats> usageStatsMap = App.getInstance().USAGE_STATS_MANAGER.queryAndAggregateUsageStats(startTime, endTime);

        for (final String k : usageStatsMap.keySet()) {
            final UsageStats usageStats = usageStatsMap.get(k);
            if (usageStats == null) continue;

            final long lastTimeUsed = usageStats.getLastTimeUsed();
            // Keeps only packages last used at or after startTime; a lastTimeUsed later than
            // endTime is not filtered out.
            if (lastTimeUsed < startTime) continue;

            final PackageInfo info = App.getInstance().getPackageInfo(k);
            // Packages for which App returns no PackageInfo are skipped.
            if (info == null) continue;

            final ApplicationInfo inf = info.applicationInfo;

            // Each entry calls PackageManager to load the label and icon, and this runs on the
            // background thread.
            details.add(new ProcessDetail(inf.packageName, inf.loadLabel(packageManager).toString(),
                    inf.loadIcon(packageManager), lastTimeUsed));
        }

        return details;
    }

    @Override
    protected void onCancelled(final ArrayList<ProcessDetail> details) {
        // A cancelled task never calls onPostExecute, so the listener gets nothing.
        super.onCancelled(details);
    }

    @Override
    protected void onPostExecute(final ArrayList<ProcessDetail> details) {
        // Runs on the UI thread; the list can be empty but is never null.
        listener.onTaskComplete(details);
    }

    public interface OnTaskCompleteListener {
        void onTaskComplete(ArrayList<ProcessDetail> detailsList);
    }
}
