/*
 * Keeps named table sources in static maps shared by every instance and feeds each one into the
 * Database table of the same name, either by polling an HTTP endpoint on a fixed delay or by
 * mirroring Firebase value events. registerTableSource stores the source and an optional one-shot
 * callback, then calls restartTimer, which cancels any existing poll before choosing how to feed
 * the table. Polls run on a shared four-thread scheduled executor: each response is parsed as
 * JSON, the array at the data query path is inserted, and the callback runs once. setDuration is
 * static and acts through the most recently constructed manager, so one must exist first.
 */
package de.syreren.database;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.JSON;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TableSourceManager {

    private final Context context;
    private final NetworkManager networkManager;
    private final Database database;
    /**
     * One-shot callbacks by source name, removed once the first load finishes, so later polls
     * never run them again.
     */
    private static final Map<String, Runnable> callbacks = new HashMap<>();
    /**
     * Registered sources by name; static, so every manager reads and changes the same set.
     */
    private static final Map<String, TableSource> sources = new HashMap<>();
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
    /**
     * Running polls by source name; restartTimer cancels and removes the old entry before
     * scheduling, keeping at most one poll per name.
     */
    private static final Map<String, ScheduledFuture> tasks = new HashMap<>();
    /**
     * Firebase listeners by source name, kept so they can be unregistered on removal or when the
     * source is re-registered.
     */
    private static final Map<String, de.syreren.firebase.Database.ValueListener> listeners = new HashMap<>();

    /**
     * The manager of the running service, which setDuration reschedules through.
     */
    private static TableSourceManager current;

    /**
     * Each construction replaces current, so setDuration reschedules with the newest manager's
     * network manager and database.
     */
    TableSourceManager(Context activity, NetworkManager networkManager, Database database) {
        this.context = activity;
        this.networkManager = networkManager;
        this.database = database;
        current = this;
    }

    /**
     * A null callback is not stored, so a callback left from an earlier registration under the
     * same name stays in place.
     */
    synchronized void registerTableSource(String name, TableSource source) {
        registerTableSource(name, source, null);
    }

    /**
     * Registering under an existing name replaces the source and restarts its feed, cancelling the
     * old poll first.
     */
    public synchronized void registerTableSource(String name, TableSource source, Runnable callback) {
        if (callback != null) callbacks.put(name, callback);
        sources.put(name, source);
        restartTimer(name);
    }

    /**
     * The name's stored callback is not removed here, so it survives until a later registration
     * loads data.
     */
    public synchronized void removeTableSource(String name) {
        sources.remove(name);
        // Without its source, restartTimer only cancels the poll.
        restartTimer(name);

        if (listeners.containsKey(name)) {
            de.syreren.firebase.Database.getInstance(context).unregisterListener(listeners.get(name));
            listeners.remove(name);
        }
    }

    /**
     * Cancels the name's poll, interrupting a running fetch, then schedules a new one only if the
     * source still exists and has a complete polling setup.
     */
    private synchronized void restartTimer(final String name) {
        if (tasks.containsKey(name)) {
            ScheduledFuture task = tasks.get(name);
            task.cancel(true);
            tasks.remove(name);
        }

        if (!sources.containsKey(name)) return;
        final TableSource source = sources.get(name);

        // type 3 is a Firebase-backed source
        if (source.getType() != null && source.getType() == 3) {
            getFirebaseSource(name, source);
            return;
        }

        final TableSource.SourceUpdate update = source.getUpdate();
        final TableSource.SourceRequest request = source.getRequest();

        if (update == null || request == null) return;

        final Map<String, Integer> durations = update.getDurations();
        String currentDuration = update.getCurrentDuration();
        String url = request.getUrl();
        final String query = source.getDataQuery();
        // dot-separated path to the array inside the response JSON
        final String[] ss;
        if (query != null) {
            ss = query.split("\\.");
        } else {
            ss = new String[0];
        }

        // Only update type 0 polls, and only when the current duration name is a key of durations
        // and the URL is non-empty; otherwise the source stays registered with no poll.
        if (update.getType() != 0 ||
                currentDuration == null ||
                durations == null ||
                !durations.containsKey(currentDuration) ||
                url == null ||
                url.length() <= 0)
                    return;


        // Example: durations {"short": 30, "long": 300} with current duration "long" polls every
        // 300 seconds.
        final Integer duration = durations.get(currentDuration);
        if (duration == null || duration <= 0) return;

        final NetworkOptions options = new NetworkOptions(url);
        options.addUpdateHeaders = false;
        options.ignoreCache = true;
        options.addMosHeaders = SystemHelper.getNullable(request.appendMosHeader, false);
        options.headers = request.getHeader();

        // Method codes other than 0, 1 and 2 leave options.method as NetworkOptions set it.
        switch (request.getMethod()) {
            case 0:
                options.method = "GET";
                break;
            case 1:
                options.method = "POST";
                break;
            case 2:
                options.method = "PUT";
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                networkManager.getData(options, new NetworkManager.DataCallback() {
                    @Override
                    public void gotData(byte[] data, String featName, String mime, Date date, int code) {
                        try {
                            String result = new String(data, "UTF-8");
                            JSON json = new JSON(result);

                            // The array reached by walking ss, e.g. "data.items" giving ["data",
                            // "items"], is inserted into the table named after the source.
                            database.insertIntoTable(name, json.getJSONArray(ss));
                            Runnable callback;
                            // The callback is taken out under the manager's lock, matching the
                            // synchronized register methods, and run outside it so it runs at most
                            // once.
                            synchronized (TableSourceManager.this) {
                                callback = TableSourceManager.callbacks.remove(name);
                            }
                            if (callback != null) callback.run();

                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    @Override
                    public void gotRedirect(String url) {
                    }
                });
            }

        };

        // Initial delay 0 fetches at once; each later run starts duration seconds after the
        // previous one ends.
        ScheduledFuture task = executor.scheduleWithFixedDelay(r, 0, duration, TimeUnit.SECONDS);
        tasks.put(name, task);
    }

    /**
     * Replaces any earlier listener for the name, then maps added, changed and removed values to
     * insert, update and delete on the table. Unlike polling, the callback runs right after
     * registration, not after data arrives.
     */
    private void getFirebaseSource(final String name, TableSource source) {

        final String path = source.getDataQuery();

        de.syreren.firebase.Database fbDB = de.syreren.firebase.Database.getInstance(context);

        if (listeners.containsKey(name)) {
            fbDB.unregisterListener(listeners.get(name));
        }

        de.syreren.firebase.Database.ValueListener listener = new de.syreren.firebase.Database.ValueListener() {
            @Override
            public void valueAdded(JSONObject jo) {
                database.insertIntoTable(name, jo);
            }

            @Override
            public void valueChanged(JSONObject jo) {
                database.updateInTable(name, jo);
            }

            @Override
            public void valueRemoved(JSONObject jo) {
                database.deleteFromTable(name, jo);
            }

            @Override
            public void valueCanceled() {
                Logger.w("Value updates cancelled " + path);
            }
        };

        fbDB.registerForValue(source, listener);
        // Stored so removeTableSource or a later restart can unregister it.
        listeners.put(name, listener);

        if (callbacks.containsKey(name)) {
            Runnable callback = callbacks.get(name);
            callbacks.remove(name);
            callback.run();
        }
    }

    /**
     * Stores the new duration name and reschedules the poll with it. Unknown names and sources
     * without an update are ignored.
     */
    public static synchronized void setDuration(String sourceName, String durationName) {
        if (!sources.containsKey(sourceName)) return;
        TableSource source = sources.get(sourceName);

        TableSource.SourceUpdate update = source.getUpdate();
        if (update == null) return;

        update.setCurrentDuration(durationName);
        // restartTimer reads the duration name just stored, cancelling the old poll and scheduling
        // with the new interval.
        current.restartTimer(sourceName);
    }

}
