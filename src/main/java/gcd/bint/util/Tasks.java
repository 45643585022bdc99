/*
 * Lists running apps in two ways. A Tasks instance starts loading as soon as it is constructed. It
 * picks a time window from its ProcessType, runs a ProcessDetailTask over that window, and in the
 * callback drops the app's own package and duplicates, sorts, and passes the list to its Listener.
 * Watcher is a separate thread that polls the ps command every 250 ms. It parses app processes
 * into RunningApp entries and publishes each fresh list to its own listener and to getRunningApps
 * until stopWatching is called.
 */
package gcd.bint.util;

import gcd.bint.App;
import gcd.bint.model.ProcessDetail;
import gcd.bint.model.RunningApp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Used to show all running processes in the device
 * A listener can be provided to get results when the async task finishes getting all detailed processes
 */
public class Tasks {

    /**
     * Source retention only, so the constants are plain ints chosen by the caller. Any value other
     * than the first three is treated like RECENT.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProcessType {

        int ALL = 1;
        int LAST_DAY = 2;
        int LAST_HOUR = 3;
        int RECENT = 4;
    }

    private static Comparator<ProcessDetail> ALPHABETIC_COMPARATOR = (process1, process2) ->
            process1.getApplicationName().compareTo(process2.getApplicationName());

    private static Comparator<ProcessDetail> TIMESTAMP_COMPARATOR = (process1, process2)
            -> Long.compare(process1.getLastUsedTimestamp(), process2.getLastUsedTimestamp());

    /**
     * Returns the first entry whose package name matches, ignoring case, or null if none does.
     */
    public static ProcessDetail getProcessByPackageName(ArrayList<ProcessDetail> apps, String packageName) {
        for (ProcessDetail detail : apps) {
            if (detail.getPackageName().equalsIgnoreCase(packageName))
                return detail;
        }
        return null;
    }

    private ProcessDetailTask mProcessDetailTask;
    private int mProcessType;

    private final Listener listener;

    /**
     * @param typeProcess criteria to get all running processes since or by type of threshold
     * @param listener    to be notified when the data load has finished
     */
    public Tasks(int typeProcess, Listener listener) {
        this.mProcessType = typeProcess;
        this.listener = listener;
        get();
    }

    private void get() {

        // Start of the window passed to the task: 0 for ALL, now minus 86,400,000 ms for LAST_DAY,
        // now minus 3,600,000 ms for LAST_HOUR, and now minus 1,000 ms otherwise.
        long now = Calendar.getInstance().getTimeInMillis();
        long millis = now;

        switch (mProcessType) {
            case ProcessType.ALL:
                millis = 0L;
                break;
            case ProcessType.LAST_DAY:
                millis -= TimeUnit.DAYS.toMillis(1);
                break;
            case ProcessType.LAST_HOUR:
                millis -= TimeUnit.HOURS.toMillis(1);
                break;
            default:
                millis -= TimeUnit.SECONDS.toMillis(1);
                break;
        }

        // Cancels any earlier task still running before the field is replaced.
        if (mProcessDetailTask != null)
            mProcessDetailTask.cancel(true);
        mProcessDetailTask = new ProcessDetailTask(millis, now, result -> {
            ArrayList<ProcessDetail> appsAux = new ArrayList<>();
            for (ProcessDetail detail : result) {
                if (detail.getPackageName().equalsIgnoreCase(App.getInstance().getPackageName()))
                    continue;
                // Deduplication relies on ProcessDetail's equals.
                if (!appsAux.contains(detail))
                    appsAux.add(detail);
                Timber.e("process: %s", detail.getApplicationName());
            }

            // RECENT sorts ascending by last-used timestamp, so the oldest entry comes first.
            // Every other type sorts by application name.
            Collections.sort(appsAux, mProcessType == ProcessType.RECENT ? TIMESTAMP_COMPARATOR : ALPHABETIC_COMPARATOR);

            listener.result(appsAux);
        });
        mProcessDetailTask.execute();
    }

    /**
     * Listener used to get all running process on this device
     */
    public interface Listener {
        void result(ArrayList<ProcessDetail> result);
    }

    public static class Watcher extends Thread {

        public interface Listener {
            void result(ArrayList<RunningApp> result);
        }

        private volatile ArrayList<RunningApp> runningApps = new ArrayList<>();
        public Listener listener;
        private volatile boolean isRunning;

        /**
         * isRunning is false on a new instance, so constructing a Watcher always stores the
         * listener and starts polling.
         */
        public Watcher(Listener listener) {
            if (!isRunning) {
                this.listener = listener;
                this.isRunning = true;
                start();
                currentThread().setPriority(Thread.MAX_PRIORITY);
            }
        }

        @Override
        public void run() {
            // The loop exits only after stopWatching clears isRunning, and it finishes the current
            // poll first.
            while (isRunning) {
                process();
                Common.sleep(250);
            }
        }

        private void process() {
            try {
                // Every poll fills a new list and then publishes it, so a list once handed to the
                // listener, or copied by getRunningApps(), is never changed.
                ArrayList<RunningApp> runningApps = new ArrayList<>();
                Process p = new ProcessBuilder("ps").start();
                InputStream is = p.getInputStream();
                try (Scanner s = new Scanner(is)) {
                    while (s.hasNextLine()) {
                        // Runs of spaces are collapsed so that the columns split on single spaces.
                        String line = s.nextLine().trim().replaceAll("( +)", " ");
                        // Keeps only rows whose user column starts with "u0_". In such a row the
                        // second column is the PID and the last column is the process name. For
                        // example, "u0_a12 4567 ... com.example.app:remote" gives PID 4567 and
                        // name "com.example.app".
                        if (!line.startsWith("u0_"))
                            continue;
                        String[] items = line.split(" ");
                        int pid = Integer.valueOf(items[1]);
                        String pName = items[items.length - 1];
                        if (pName.contains("/"))
                            continue;

                        if (pName.contains(":"))
                            pName = pName.split(":")[0];

                        runningApps.add(new RunningApp(pid, pName));
                    }
                }
                if (is != null) {
                    is.close();
                }
                p.destroy();
                this.runningApps = runningApps;
                // The listener is called on the watcher thread after every poll, even when the
                // list is empty.
                listener.result(runningApps);
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        public ArrayList<RunningApp> getRunningApps() {
            return new ArrayList<>(runningApps);
        }

        public void stopWatching() {
            isRunning = false;
        }
    }
}
