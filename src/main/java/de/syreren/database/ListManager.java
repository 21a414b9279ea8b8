/*
 * Polls a server for the hashes of cached lists and database tables, and brings the local copies
 * up to date. A timer task fetches the update URL, passes the reply to checkResult, then compares
 * each listed hash with the one stored in Database. A changed list only sets a flag, which
 * addHeaders turns into a request header the next time it is called for a connection. A stale
 * database table is downloaded at once. Each poll schedules the next one on the timer that started
 * it, so startCheckingForUpdates and wasActive restart the chain by replacing the timer.
 */
package de.syreren.database;

import de.syreren.layers.LayoutStore;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListManager {

    private final NetworkManager networkManager;
    private final Database database;
    private final LayoutStore layoutStore;
    private final TemplateStore templateStore;
    private final LayerStyleStore layerStyleStore;
    private final BeaconStore beaconStore;
    /**
     * Polled URL. While it is null no request is made, and a running chain stops because nothing
     * reschedules.
     */
    private String updateUrl;
    /**
     * Replaced on each restart. Tasks keep the timer that created them, so a cancelled timer's
     * chain ends when its next schedule call fails.
     */
    private Timer timer;
    /**
     * Minimum delay between polls in milliseconds: 60 seconds by default.
     */
    private long updateInterval = 60000L;
    /**
     * URLs of database downloads in flight, guarded by the ListManager.class lock so the same
     * table is not fetched twice at once.
     */
    private final List<String> updatingUrls = new ArrayList<>();
    /**
     * True until setUpdateUrl or the first addHeaders call. While it is true, addHeaders seeds the
     * flags below from which lists have no stored hash.
     */
    private boolean firstNode = true;
    /**
     * One-shot flags: each set flag makes the next addHeaders call send the matching header, and
     * that call clears it.
     */
    private boolean shouldAppendLayout;
    private boolean shouldAppendTemplate;
    private boolean shouldAppendBeacon;
    private boolean shouldAppendLayerStyles;
    private boolean shouldAppendLayerStyleConditions;
    /**
     * True when the last reschedule waited for the idle time rather than the interval; wasActive
     * then restarts polling.
     */
    private boolean usedDelta;
    /**
     * Time of the last wasActive call, in epoch milliseconds.
     */
    private long lastActive = 0;

    public ListManager(NetworkManager networkManager, Database database, LayoutStore layoutStore, TemplateStore templateStore, LayerStyleStore layerStyleStore, BeaconStore beaconStore) {
        this.networkManager = networkManager;
        this.database = database;
        this.layoutStore = layoutStore;
        this.templateStore = templateStore;
        this.layerStyleStore = layerStyleStore;
        this.beaconStore = beaconStore;
    }

    /**
     * Also clears firstNode, so from then on the header flags come only from poll results, not
     * from missing stored hashes.
     */
    public void setUpdateUrl(final String updateUrl) {
        this.updateUrl = updateUrl;
        firstNode = false;
    }

    /**
     * Takes seconds, so 30 becomes 30000 ms. Only delays computed after the call use the new
     * value.
     */
    public void setUpdateInterval(int interval) {
        updateInterval = interval * 1000;
    }

    /**
     * Cancelling the old timer discards its pending task, and its in-flight callback's reschedule
     * then throws, so only one chain keeps running. The first poll on the new timer runs
     * immediately.
     */
    public void startCheckingForUpdates() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        if (updateUrl != null) {
            timer.schedule(ListManager.this.updateRunnable(), 0);
        }
    }

    /**
     * Captures the timer current at creation, so the follow-up poll stays on the same chain even
     * if the timer field is replaced meanwhile.
     */
    private TimerTask updateRunnable() {
        final Timer taskTimer = timer;
        return new TimerTask() {
            @Override
            public void run() {
                // Checked again at run time: if the URL was cleared, no request is made and
                // nothing reschedules, which ends the chain.
                if (ListManager.this.updateUrl != null) {
                    final NetworkOptions options = new NetworkOptions(ListManager.this.updateUrl);
                    options.addUpdateHeaders = true;
                    networkManager.getData(options, new NetworkManager.DataCallback() {
                        @Override
                        public void gotData(final byte[] data, final String encoding, final String mime, final Date expires, final int statusCode) {
                            try {
                                // A null body, as passed by gotRedirect, skips parsing but still
                                // reaches the reschedule in finally.
                                if(data != null) {
                                    final String dataText = new String(data, "UTF-8");
                                    AFJSONObject result = new AFJSONObject(dataText);
                                    // checkResult stores any lists embedded in the reply before
                                    // the update entries are compared.
                                    checkResult(result);
                                    UpdateList list = new UpdateList(result);
                                    for (UpdateEntry entry : list.entries) {
                                        switch (entry.type) {
                                            case UpdateEntry.LAYOUT_TYPE:
                                                final String layoutHash = database.getListHash(Database.TYPE_LAYOUT);
                                                // A missing stored hash, or one that differs from
                                                // the server's, sets the flag. For example, stored
                                                // abc against server abd asks for the layout list on
                                                // the next headered request.
                                                shouldAppendLayout = layoutHash != null ? !layoutHash.equals(entry.hash) : true;
                                                break;
                                            case UpdateEntry.DATABASE_TYPE:
                                                // Database entries are not deferred: a stale table
                                                // is downloaded now.
                                                checkDatabase(entry);
                                                break;
                                            case UpdateEntry.TEMPLATE_TYPE:
                                                final String templateHash = database.getListHash(Database.TYPE_TEMPLATE);
                                                shouldAppendTemplate = templateHash != null ? !templateHash.equals(entry.hash) : true;
                                                break;
                                            case UpdateEntry.BEACON_TYPE:
                                                final String beaconHash = database.getListHash(Database.TYPE_BEACON);
                                                shouldAppendBeacon = beaconHash != null ? !beaconHash.equals(entry.hash) : true;
                                                break;
                                            case UpdateEntry.LAYER_STYLE_TYPE:
                                                final String layerStyleHash = database.getListHash(Database.TYPE_LAYER_STYLE);
                                                shouldAppendLayerStyles = layerStyleHash != null ? !layerStyleHash.equals(entry.hash) : true;
                                                break;
                                            case UpdateEntry.LAYER_STYLE_CONDITION_TYPE:
                                                final String layerStyleConditionHash = database.getListHash(Database.TYPE_LAYER_STYLE_CONDITION);
                                                shouldAppendLayerStyleConditions = layerStyleConditionHash != null ? !layerStyleConditionHash.equals(entry.hash) : true;
                                                break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                // The delay is the larger of the interval and the time since the
                                // last activity. With a 60000 ms interval, activity 10 s ago gives
                                // 60000. Five idle minutes give 300000 and set usedDelta.
                                final long currentTime = new Date().getTime();
                                final long delta = currentTime - lastActive;
                                final long next = delta > updateInterval ? delta : updateInterval;
                                usedDelta = delta > updateInterval;
                                try {
                                    taskTimer.schedule(ListManager.this.updateRunnable(), next);
                                } catch (IllegalStateException e) {
                                    // This timer was cancelled by a restart; the new timer's chain continues.
                                }
                            }
                        }

                        @Override
                        public void gotRedirect(final String url) {
                            // still schedules the next poll
                            gotData(null, null, null, null, 0);
                        }
                    });
                }
            }
        };
    }

    /**
     * Entries that fail to parse are dropped, so one bad entry does not discard the rest.
     */
    private static class UpdateList {

        List<UpdateEntry> entries = new ArrayList<>();

        /**
         * A null update array yields an empty list.
         */
        UpdateList(AFJSONObject data) {
            JSONArray array = data.getJSONArray("update");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        entries.add(new UpdateEntry(array.getJSONObject(i)));
                    } catch (JSONException e) {}
                }
            }
        }
    }

    /**
     * One server-side list or table with its current hash. url is read only for database tables.
     */
    private static class UpdateEntry {

        final static int LAYOUT_TYPE = 0;
        final static int TEMPLATE_TYPE = 2;
        final static int BEACON_TYPE = 1;
        final static int DATABASE_TYPE = 3;
        final static int LAYER_STYLE_TYPE = 4;
        final static int LAYER_STYLE_CONDITION_TYPE = 5;

        String url;
        String hash;
        int type;

        /**
         * Throws JSONException when type or hash is missing, and callers catch it to skip the
         * entry.
         */
        UpdateEntry(JSONObject json) throws JSONException {
            String typeString = json.getString("type");
            switch (typeString)
            {
                case "layout":
                    type = UpdateEntry.LAYOUT_TYPE;
                    break;
                case "template":
                    type = UpdateEntry.TEMPLATE_TYPE;
                    break;
                case "database":
                    type = UpdateEntry.DATABASE_TYPE;
                    break;
                case "beacon":
                    type = UpdateEntry.BEACON_TYPE;
                    break;
                case "layer_style":
                    type = UpdateEntry.LAYER_STYLE_TYPE;
                    break;
                case "layer_style_condition":
                    type = UpdateEntry.LAYER_STYLE_CONDITION_TYPE;
                    break;
            }
            hash = json.getString("hash");
            if (type == UpdateEntry.DATABASE_TYPE) {
                url = json.getString("url");
            }
        }
    }

    /**
     * Both hash and url must be present. Database.isUpToDate decides whether a download is needed.
     */
    private void checkDatabase(UpdateEntry entry) {
        if (entry.hash != null && entry.url != null) {
            if (!database.isUpToDate(entry.url, entry.hash)) {
                updateDatabase(entry.url);
            }
        }
    }

    /**
     * The check and the add run under one lock, so two polls reporting the same stale table start
     * only one download. The URL is released in finally or on redirect, so a later poll can retry.
     */
    private void updateDatabase(final String url) {
        synchronized (ListManager.class) {
            if (updatingUrls.contains(url)) {
                return;
            }
            updatingUrls.add(url);
        }
        networkManager.getData(new NetworkOptions(url), new NetworkManager.DataCallback() {
            @Override
            public void gotData(final byte[] data, String encoding, String mime, Date expires, int statusCode) {
                try {
                    // A null body throws here. The catch swallows it, and finally still releases
                    // the URL.
                    final String dataString = new String(data, "UTF-8");
                    final AFJSONObject json = new AFJSONObject(dataString);
                    database.insertData(url, json);
                } catch (Exception e) {
                } finally {
                    synchronized (ListManager.class) {
                        updatingUrls.remove(url);
                    }
                }
            }

            @Override
            public void gotRedirect(final String ignored) {
                synchronized (ListManager.class) {
                    updatingUrls.remove(url);
                }
            }
        });
    }


    /**
     * Synchronized with checkResult on this instance. Returns true if at least one header was set.
     * For example, when only the template hash is missing on the first call, just X-MOS-TEMPLATE:
     * 1 is sent and the result is true.
     */
    public synchronized boolean addHeaders(final HttpURLConnection urlConnection) {
        boolean headerAdded = false;

        // Seeding happens once: every list type without a stored hash gets requested.
        if (firstNode) {
            firstNode = false;
            shouldAppendLayout = database.getListHash(Database.TYPE_LAYOUT) == null;
            shouldAppendTemplate = database.getListHash(Database.TYPE_TEMPLATE) == null;
            shouldAppendBeacon = database.getListHash(Database.TYPE_BEACON) == null;
            shouldAppendLayerStyles = database.getListHash(Database.TYPE_LAYER_STYLE) == null;
            shouldAppendLayerStyleConditions = database.getListHash(Database.TYPE_LAYER_STYLE_CONDITION) == null;
        }

        // Each flag is cleared as its header is set, so a change is requested on one connection
        // only; nothing here sets the flag again.
        if (shouldAppendLayout) {
            headerAdded = true;
            shouldAppendLayout = false;
            urlConnection.setRequestProperty("X-MOS-LAYOUT", "1");
        }

        if (shouldAppendTemplate) {
            headerAdded = true;
            shouldAppendTemplate = false;
            urlConnection.setRequestProperty("X-MOS-TEMPLATE", "1");
        }

        if (shouldAppendBeacon) {
            headerAdded = true;
            shouldAppendBeacon = false;
            urlConnection.setRequestProperty("X-MOS-BEACON", "1");
        }

        if (shouldAppendLayerStyles) {
            headerAdded = true;
            shouldAppendLayerStyles = false;
            urlConnection.setRequestProperty("X-MOS-LAYER-STYLE", "1");
        }

        if (shouldAppendLayerStyleConditions) {
            headerAdded = true;
            shouldAppendLayerStyleConditions = false;
            urlConnection.setRequestProperty("X-MOS-LAYER-STYLE-CONDITION", "1");
        }
        return headerAdded;
    }

    /**
     * Stores any embedded lists with their hashes and checks the listed database tables. It then
     * strips those keys from the reply object in place, leaving only the rest of the payload in
     * the object the caller holds.
     */
    public synchronized void checkResult(final AFJSONObject result) {
        //some mos answers have the data one level deeper...
        AFJSONObject response = result.getJSONObject("response");
        if (response == null) {
            response = result;
        }

        // The hash is read even when its list is absent, but only a present list is passed to its
        // store.
        AFJSONObject layouts = response.getJSONObject("layouts");
        String hash = response.getString("layoutHash");
        if (layouts != null) {
            layoutStore.addLayouts(layouts, hash);
        }

        AFJSONObject templates = response.getJSONObject("templates");
        hash = response.getString("templateHash");
        if (templates != null) {
            templateStore.addTemplate(templates, hash);
        }

        AFJSONObject layerStyles = response.getJSONObject("layerStyles");
        hash = response.getString("layerStyleHash");
        if (layerStyles != null) {
            layerStyleStore.addLayerStyles(layerStyles, hash);
        }

        AFJSONObject layerStyleConditions = response.getJSONObject("layerStyleConditions");
        hash = response.getString("layerStyleConditionHash");
        if (layerStyleConditions != null) {
            layerStyleStore.addLayerStyleConditions(layerStyleConditions, hash);
        }

        AFJSONObject beacons = response.getJSONObject("beacons");
        hash = response.getString("beaconHash");
        if (beacons != null) {
            beaconStore.addBeacons(beacons, hash);
        }

        // These entries are parsed like update entries, and one that fails to parse is skipped.
        JSONArray dbTables = response.getJSONArray("databaseTables");
        if (dbTables != null) {
            for (int i = 0; i < dbTables.length(); ++i) {
                try {
                    final UpdateEntry entry = new UpdateEntry(dbTables.getJSONObject(i));
                    checkDatabase(entry);
                }
                catch (final JSONException e) {
                }
            }
        }

        response.remove("layouts");
        response.remove("layoutHash");
        response.remove("beacons");
        response.remove("beaconHash");
        response.remove("templates");
        response.remove("templateHash");
        response.remove("layerStyles");
        response.remove("layerStyleHash");
        response.remove("layerStyleConditions");
        response.remove("layerStyleConditionHash");
        response.remove("databaseTables");
    }

    /**
     * If the last delay was stretched by idle time, polling restarts at once instead of waiting
     * that delay out.
     */
    public void wasActive() {
        lastActive = new Date().getTime();
        if(usedDelta) {
            startCheckingForUpdates();
        }
    }
}
