package de.syreren.utils;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.NodeActivity;
import de.syreren.tasks.PreloadItem;
import de.syreren.tasks.PreloadTask;
import de.syreren.tasks.PreloadTaskHandler;
import de.syreren.tasks.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preloads the nodes a preload node lists in its content, {"instantly": [url, ...], "delayed":
 * [url, ...]}, through PreloadTask, bypassing the cache so that changed content is fetched anew.
 * Both load methods block until every node of their list has completed, failed or been cancelled,
 * so they must run off the UI thread.
 */
public class PreloadManager implements PreloadTaskHandler {

    private final NodeActivity activity;
    private final List<String> instantly = new ArrayList<>();
    private final List<String> delayed = new ArrayList<>();
    private final List<PreloadItem> items = new ArrayList<>();

    private int pending = 0;
    private boolean cancelled = false;
    private Runnable onItemDone;

    public PreloadManager(String content, NodeActivity activity) {
        this.activity = activity;
        try {
            JSONObject json = new JSONObject(content);
            addUrls(json.optJSONArray("instantly"), instantly);
            addUrls(json.optJSONArray("delayed"), delayed);
        } catch (JSONException e) {
            Logger.e(e, "Invalid preload content");
        }
    }

    private static void addUrls(JSONArray array, List<String> urls) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        }
    }

    public int getInstantlyCount() {
        return instantly.size();
    }

    /**
     * Loads the instant list; callback runs once per finished node, on a worker thread.
     *
     * @return false when cancelled before all instant nodes were finished
     */
    public boolean loadInstantly(Runnable callback) {
        return load(instantly, callback);
    }

    public void loadDelayed() {
        load(delayed, null);
    }

    private synchronized boolean load(List<String> urls, Runnable callback) {
        onItemDone = callback;
        for (String url : urls) {
            if (cancelled) {
                break;
            }
            PreloadItem item = new PreloadItem(url, this, false, true);
            items.add(item);
            pending++;
            new PreloadTask(item, activity).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        }
        while (pending > 0 && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        onItemDone = null;
        return pending == 0 && !cancelled;
    }

    /**
     * Cancels all running items and lets a waiting load return at once.
     */
    public synchronized void cancel() {
        cancelled = true;
        for (PreloadItem item : items) {
            item.cancel();
        }
        notifyAll();
    }

    private void itemDone(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUrl().equals(url)) {
                items.remove(i);
                break;
            }
        }
        pending--;
        if (onItemDone != null) {
            onItemDone.run();
        }
        notifyAll();
    }

    @Override
    public synchronized void onPreloadComplete(AFNode node, String url, boolean replaceNode) {
        itemDone(url);
    }

    @Override
    public synchronized void onPreloadFailed(String url) {
        itemDone(url);
    }

    @Override
    public synchronized void onPreloadCancelled(String url) {
        itemDone(url);
    }
}
