/*
 * Shows a node's JSON content as a ContainerView of layers and keeps the shared form data object
 * mData for the form layers inside it. onUpdateComplete drives a refresh: buildLayout parses the
 * content on a background thread, replaces each "_query" object with templated database rows
 * (registering a listener that rebuilds the layout when those rows change), registers the
 * "_events", and then creates or reloads the container. updateData merges remote data into mData,
 * and dataUpdated passes every change to the form layers and to views that asked for updates.
 * submitForm posts mData and the layers' files to the data URL and fires the success or failure
 * event. onPause unloads the container after one second unless onResume cancels it.
 */
package de.syreren.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.custom.LockableScrollView;
import de.syreren.database.Database;
import de.syreren.database.QueryListener;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.Mail;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TemplateManager;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.LayerView;
import de.syreren.views.layer.form.DataChangedListener;
import de.syreren.views.layer.form.FormLayerView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayeredView extends AFView {

    /**
     * Last size accepted by onSizeChanged, swapped by orientationChanged and read by
     * sizeContainer. Both start at 0, so the first onSizeChanged with any positive height is
     * always accepted.
     */
    private volatile int width;
    private volatile int height;
    /**
     * Delayed-unload thread started by onPause; onResume interrupts and clears it.
     */
    private Thread pauseThread;

    public ContainerView getContainerView() {
        return containerView;
    }

    /**
     * Created lazily by buildLayout on a background thread; volatile so UI and lifecycle callbacks
     * see the assignment.
     */
    private volatile ContainerView containerView;
    /**
     * Registered for every "_query" in replaceQuery; a change to those rows triggers a full
     * buildLayout unless it is reported while replaceQuery is running its own query.
     */
    private final QueryListener queryListener = new QueryListener() {
        @Override
        public void queryChanged(List<JSONObject> result) {
            if (!replacing.get())
                buildLayout();
        }
    };
    /**
     * True only around the database query in replaceQuery, so a queryChanged callback during that
     * query does not start a nested buildLayout.
     */
    private final AtomicBoolean replacing = new AtomicBoolean(false);
    /**
     * True between onResume and onPause; buildLayout loads the container only when set, and the
     * delayed unload in onPause is skipped when it has become true again.
     */
    private final AtomicBoolean visible = new AtomicBoolean(false);

    public LayeredView(Context context) {
        super(context);
    }

    public LayeredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The exact table, query and parameters a listener was registered with, kept so the same
     * triple can be handed to unregisterQueryListener later.
     */
    private static class QueryConfiguration {
        String table;
        String query;
        String[] queryParams;
    }

    /**
     * Filled by replaceQuery and emptied after unregistering, both at the start of each
     * buildLayout and in onDestroy.
     */
    private final List<QueryConfiguration> queryConfigurations = new ArrayList<>();
    private FrameLayout contentView;
    private LockableScrollView scrollView;
    /**
     * Reassigned to the container's list by getAllFormLayers; dataUpdated, validateForm and the
     * file getters iterate whichever list is current.
     */
    private List<FormLayerView> formLayers = new CopyOnWriteArrayList<>();
    /**
     * The "_events" of the content, registered again whenever this view comes back to the front.
     */
    private volatile List<AFEvent> contentEvents;
    /**
     * Given to every form layer, so an edit in one layer reaches all layers and listeners through
     * dataUpdated.
     */
    private DataChangedListener dataChangedListener = new DataChangedListener() {
        @Override
        public void dataChanged() {
            dataUpdated();
        }
    };

    public LayeredView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies the content background colour for the current orientation (black when it cannot be
     * parsed), inflates view_layered into this view and caches the content frame and scroll view.
     * The other constructors skip this, so contentView and scrollView stay null with them.
     */
    public LayeredView(AppContext context) {
        super(context);

        String bgColor = mStyle.getContentBackgroundColor(Application.isLandscape(mActivity));
        if (bgColor != null) {
            this.setBackgroundColor(SystemHelper.parseColor(bgColor, "#000000"));
        }
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_layered, this, true);

        contentView = (FrameLayout) findViewById(R.id.content);
        scrollView = (LockableScrollView) findViewById(R.id.scrollview);
    }

    @Override
    public void onUpdateComplete(AFNode node, AFDefaultAction action) {
        // A completion is ignored when no update is running and the node is unchanged; otherwise
        // super runs first, then colours, layout, refresh end and the remote data fetch.
        if (isUpdateInProgress || !sameNode) {
            super.onUpdateComplete(node, action);
            setColorsAndImages();
            buildLayout();
            finishRefresh();
            updateData();
        }
    }

    private void setColorsAndImages() {
        // Work is posted to the UI thread, and mActivity is checked again inside because it can be
        // cleared before the runnable runs. Here the colour fallback is white, and the background
        // image is set only when a non-empty name is configured, leaving any earlier image in
        // place otherwise.
        if (mActivity != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        LayeredView.this.setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(Application.isLandscape(mActivity)), "#FFFFFF"));
                        String bgimg = mStyle.getContentBackgroundImage(Application.isLandscape(mActivity));
                        if (bgimg != null && !bgimg.isEmpty()) {
                            ImageView bgImage = ((ImageView) LayeredView.this.findViewById(R.id.backgroundImage));
                            StyleHelper.setImage(mActivity, bgImage, bgimg, null);
                        }
                    }
                }
            });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height below 70% of the stored one is not adopted: the stored size is kept and
        // scrolling is enabled. Otherwise the size is stored, the container resized and scrolling
        // locked. Example: stored 1000, new 600 is below 700 so scrolling turns on; new 800 is
        // adopted.
        if (h > 0.7 * height) {
            width = w;
            height = h;
            if (containerView != null) {
                sizeContainer();
            }
            if (scrollView != null)
                scrollView.setScrollable(false);
        } else {
            if (scrollView != null)
                scrollView.setScrollable(true);
        }
    }

    private void buildLayout() {
        if (mNode != null) {
            // The callback repeats buildLayout; this call continues only when a service is
            // returned right away.
            final BackendService backendService = mActivity.getBackendService(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                }
            });
            if (backendService != null)
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Held for the whole rebuild so two rebuilds, onResume's reload and
                        // onDestroy's unregistering cannot interleave over queryConfigurations and
                        // containerView.
                        synchronized (LayeredView.this) {
                            if (mActivity != null) {
                                // Listeners from the previous build are removed first;
                                // replaceQueries below registers anew for each "_query" still
                                // present.
                                for (QueryConfiguration configuration : queryConfigurations) {
                                    Database.unregisterQueryListener(configuration.table, configuration.query, configuration.queryParams, queryListener);
                                }
                                queryConfigurations.clear();

                                boolean isLandscape = Application.isLandscape(mActivity);
                                String layoutName = StyleHelper.getContentLayoutName(mActivity, mStyle, isLandscape);

                                String content = mNode.getContent();
                                JSONObject data = new JSONObject();
                                // Missing or unparseable content leaves data as an empty object.
                                if (content != null) {
                                    try {
                                        data = new JSONObject(content);
                                    } catch (JSONException ignored) {
                                    }
                                }

                                //Replace all _query occurrence
                                Object dataObject = replaceQueries(data);
                                // When the top-level object itself holds "_query" the result can
                                // be an array or null; then data stays the original object.
                                if (dataObject instanceof JSONObject) {
                                    data = (JSONObject) dataObject;
                                }

                                //Register events
                                ArrayList<AFEvent> events = new ArrayList<>();
                                // A malformed "_events" entry stops parsing, but the events read
                                // before it are still registered.
                                if (data.has("_events")) {
                                    try {
                                        JSONArray eventsJson = data.getJSONArray("_events");
                                        for (int i = 0; i < eventsJson.length(); i++) {
                                            events.add(new AFEvent(new AFJSONObject(eventsJson.getJSONObject(i))));
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                                // Kept so onResume can register the same events again without a
                                // rebuild.
                                contentEvents = events;
                                AFEventManager.registerContentEvents(events);

                                final LayerContext context = new LayerContext(mActivity, backendService, mNode, null, data, LayeredView.this);
                                context.setInLayeredView(true);

                                // The first build creates the container and posts addView to the
                                // UI thread, since this runs on a background thread; later builds
                                // reload the layout into the existing container.
                                if (containerView == null) {
                                    if (contentView != null) {
                                        containerView = new ContainerView(context, layoutName);
                                        final View containerChildView = containerView.getView();
                                        if (containerChildView != null) {
                                            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        contentView.addView(containerChildView, params);
                                                    }
                                                });
                                            }
                                        }
                                        // width stays 0 until onSizeChanged has run.
                                        if (width != 0)
                                        {
                                            sizeContainer();
                                        }
                                    }
                                } else {
                                    containerView.loadLayout(context, layoutName);
                                }
                                // layoutFinished runs on every build, but loading happens only
                                // while visible; otherwise onResume loads it.
                                if (containerView != null) {
                                    containerView.layoutFinished();
                                    if (visible.get()) {
                                        containerView.load();
                                    }
                                }
                                // Fired after the container is ready, then form layers are
                                // collected so they get the listener and current mData.
                                AFEventManager.fireEvent("layoutShown", mActivity, LayeredView.this, mNode, null);
                                getAllFormLayers();
                            }
                        }
                    }
                });
        }
    }

    /**
     * Fetches the node's data URL on a new thread and merges the top-level keys of the reply, or
     * of its "response" object when present, into mData, overwriting keys with the same name. A
     * parse error is logged and dataUpdated still runs; a null reply does nothing.
     */
    private void updateData() {
        if (mNode != null) {
            String dataUrl = mNode.getExtras().getDataUrl();
            if (dataUrl != null) {
                final String url = mActivity.getSystemHelper().prepareUrl(mActivity, dataUrl);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            BackendService backendService = mActivity.getBackendService(null);
                            if (backendService != null) {
                                backendService.getNetworkManager().getData(new NetworkOptions(url), new NetworkManager.DataCallback() {
                                    @Override
                                    public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                        if (data != null) {
                                            try {
                                                // A missing encoding falls back to UTF-8.
                                                String dataString = new String(data, SystemHelper.getNullable(encoding, "UTF-8"));
                                                JSONObject jo = new JSONObject(dataString);
                                                if (jo.has("response"))
                                                    jo = jo.getJSONObject("response");
                                                Iterator<String> keys = jo.keys();
                                                while (keys.hasNext()) {
                                                    String key = keys.next();
                                                    mData.put(key, jo.get(key));
                                                }
                                            } catch (UnsupportedEncodingException | JSONException e) {
                                                Logger.e(e, "Error while parsing data");
                                            }
                                            dataUpdated();
                                        }
                                    }

                                    @Override
                                    public void gotRedirect(String url) {
                                        RedirectHandler.redirect(url);
                                    }
                                });
                            }
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Takes the container's form layers and gives each the shared change listener and a JSON
     * wrapper of mData. Synchronized with dataUpdated so notifications do not run while the list
     * is swapped.
     */
    public synchronized void getAllFormLayers() {
        formLayers.clear();
        if (containerView != null) {
            formLayers = containerView.getFormLayers();
            JSON data = new JSON(mData);
            for (FormLayerView view : formLayers) {
                view.setDataChangedListener(dataChangedListener);
                view.setData(data);
            }
        }
    }

    /**
     * Notifies form layers first, then views registered through getFormValueWithUpdates, so those
     * views check their state after the layers have updated.
     */
    private synchronized void dataUpdated() {
        for (FormLayerView view : formLayers) {
            view.dataUpdated();
        }
        for (LayerView view : formListener) {
            view.checkState();
        }
    }

    /**
     * The path is written at once, but the notification runs on a background thread and may come
     * after this method returns.
     */
    public void setFormValue(String key, String value) {
        SystemHelper.putToJsonByPath(mData, key, value);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                dataUpdated();
            }
        });
    }

    /**
     * Views that asked for a value with updates; a set, so repeated requests from one view add it
     * once.
     */
    Set<LayerView> formListener = new CopyOnWriteArraySet<>();

    public String getFormValueWithUpdates(String key, LayerView view) {
        if (view != null)
            formListener.add(view);
        return getFormValue(key);
    }

    public String getFormValue(String key) {
        // A missing path or null value yields "".
        return SystemHelper.getNullable(SystemHelper.getStringOfJsonByPath(mData, key), "");
    }

    /**
     * The non-short-circuit &= makes every layer's validateField run even after one fails; with no
     * layers the form is valid.
     */
    public boolean validateForm() {
        boolean result = true;
        for (FormLayerView view : formLayers) {
            result &= view.validateField();
        }
        return result;
    }

    /**
     * Files are keyed by name, so a later layer's file replaces an earlier one with the same name.
     */
    private HashMap<String, File> getPostBinaries() {
        HashMap<String, File> result = new HashMap<>();
        for (FormLayerView view : formLayers) {
            for (FormLayerView.FormFile file : view.getFiles()) {
                result.put(file.name, file.file);
            }
        }
        return result;
    }

    /**
     * Unlike getPostBinaries, every file's uri is kept, duplicates included.
     */
    private ArrayList<Uri> getAttachements() {
        ArrayList<Uri> result = new ArrayList<>();
        for (FormLayerView view : formLayers) {
            for (FormLayerView.FormFile file : view.getFiles()) {
                result.add(file.uri);
            }
        }
        return result;
    }

    /**
     * parameter is either "[success, failure]" or {"success":..., "error":...}; any other form or
     * bad JSON leaves both event names null. Example: ["done"] gives success "done" and no failure
     * event.
     */
    public void submitForm(String parameter) {
        if (parameter != null) {
            String success = null;
            String failure = null;
            try {
                if (parameter.startsWith("[") && parameter.endsWith("]")) {
                    JSONArray json = new JSONArray(parameter);
                    if (json.length() > 0) {
                        success = json.getString(0);
                        if (json.length() > 1)
                            failure = json.getString(1);
                    }
                } else if (parameter.startsWith("{") && parameter.endsWith("}")) {
                    JSONObject json = new JSONObject(parameter);
                    if (json.has("success"))
                        success = json.getString("success");
                    if (json.has("error"))
                        failure = json.getString("error");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            final String finalSuccess = success;
            final String finalFailure = failure;
            // Without a data URL nothing is sent and only the failure event, if named, fires.
            if (mNode.getExtras().getDataUrl() == null) {
                if (finalFailure != null)
                    AFEventManager.fireEvent(finalFailure, mActivity, this, mNode, null);
            } else {
                // The loading indicator is shown before the thread starts; the paths inside hide
                // it again.
                showLoading();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            final String url = mActivity.getSystemHelper().prepareUrl(mActivity, mNode.getExtras().getDataUrl());
                            HashMap<String, String> postParams = new HashMap<>();
                            HashMap<String, File> postBinaries = getPostBinaries();
                            postParams.put("data", mData.toString());
                            // Validation runs on the worker thread after the parameters are built;
                            // an invalid form just hides the loading indicator and fires no event.
                            if (!validateForm()) {
                                hideLoading();
                            } else {
                                BackendService backendService = mActivity.getBackendService(null);
                                if (backendService != null) {
                                    backendService.getNetworkManager().getData(new NetworkOptions(url, true, postParams, postBinaries, true), new NetworkManager.DataCallback() {
                                        @Override
                                        public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                            boolean handled = false;
                                            if (data != null) {
                                                try {
                                                    String string = new String(data, "UTF-8");
                                                    JSONObject json = new JSONObject(string);
                                                    // A "status" of "ok" in any case fires success with
                                                    // the reply as payload, any other status fires
                                                    // failure. Without a status or with an unparseable
                                                    // body the HTTP code decides: 200 fires success
                                                    // without payload. Example: {"status":"OK"} gives
                                                    // success; {"status":"error"} gives failure.
                                                    if (json.has("status")) {
                                                        String status = json.getString("status");
                                                        if (status != null) {
                                                            if (status.toLowerCase().equals("ok")) {
                                                                if (finalSuccess != null) {
                                                                    AFEventManager.fireEvent(finalSuccess, mActivity, LayeredView.this, mNode, null, new AFJSONObject(json));
                                                                }
                                                            } else {
                                                                if (finalFailure != null) {
                                                                    AFEventManager.fireEvent(finalFailure, mActivity, LayeredView.this, mNode, null, new AFJSONObject(json));
                                                                }
                                                            }
                                                            handled = true;
                                                        }
                                                    }
                                                } catch (UnsupportedEncodingException | JSONException ignored) {
                                                }
                                            }
                                            if (!handled) {
                                                if (statusCode == 200) {
                                                    if (finalSuccess != null)
                                                        AFEventManager.fireEvent(finalSuccess, mActivity, LayeredView.this, mNode, null);
                                                } else {
                                                    if (finalFailure != null) {
                                                        AFEventManager.fireEvent(finalFailure, mActivity, LayeredView.this, mNode, null);
                                                    }
                                                }
                                            }
                                            if (mActivity != null)
                                                hideLoading();
                                        }

                                        @Override
                                        public void gotRedirect(String url) {
                                            if (mActivity != null)
                                                hideLoading();
                                        }
                                    });
                                } else {
                                    hideLoading();
                                }
                            }
                        }
                    }
                });
                thread.start();
            }
        }
    }

    public Mail getMail(String to[], String cc[], String bcc[], String subject, String body) {
        String content = mNode.getContent();
        if (content == null)
            content = "";
        if (body != null)
            content = body;
        String c;
        ArrayList<Uri> assets = getAttachements();
        Pattern pattern = Pattern.compile("@@to:.*?@@");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            c = matcher.group();
            content = matcher.replaceFirst("");
            // Drops the five characters of "@@to:" and the closing "@@".
            c = c.substring(5, c.length() - 2);
            if (mData.has(c)) {
                try {
                    c = mData.getString(c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The passed-in recipients are replaced only when a directive exists.
            to = c.split(",");
        }
        pattern = Pattern.compile("@@cc:.*?@@");
        matcher = pattern.matcher(content);
        if (matcher.find()) {
            c = matcher.group();
            content = matcher.replaceFirst("");
            c = c.substring(5, c.length() - 2);
            if (mData.has(c)) {
                try {
                    c = mData.getString(c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cc = c.split(",");
        }
        pattern = Pattern.compile("@@bcc:.*?@@");
        matcher = pattern.matcher(content);
        if (matcher.find()) {
            c = matcher.group();
            content = matcher.replaceFirst("");
            // "@@bcc:" is six characters, one more than the to and cc prefixes.
            c = c.substring(6, c.length() - 2);
            if (mData.has(c)) {
                try {
                    c = mData.getString(c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bcc = c.split(",");
        }
        pattern = Pattern.compile("@@subject:.*?@@");
        matcher = pattern.matcher(content);
        if (matcher.find()) {
            subject = matcher.group();
            content = matcher.replaceFirst("");
            // "@@subject:" is ten characters.
            subject = subject.substring(10, subject.length() - 2);
            if (mData.has(subject)) {
                try {
                    subject = mData.getString(subject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        pattern = Pattern.compile("@@.*?@@");
        matcher = pattern.matcher(content);
        // After each replacement or removal the matcher restarts from the start of the changed
        // text.
        while (matcher.find()) {
            String key = matcher.group();
            key = key.substring(2, key.length() - 2);
            if (mData.has(key)) {
                try {
                    content = content.substring(0, matcher.start()) + mData.getString(key) + content.substring(matcher.end());
                    matcher.reset(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                content = content.substring(0, matcher.start()) + content.substring(matcher.end());
                matcher.reset(content);
            }
        }

        Mail mail = new Mail(to, cc, bcc, subject, content, assets);
        return mail;
    }

    /**
     * Unlike setFormValue, the notification runs synchronously on the calling thread.
     */
    public void clearFormValue(String key) {
        SystemHelper.removeFromJsonByPath(mData, key);
        dataUpdated();
    }

    @Override
    protected void clearView() {
        super.clearView();
        // Also detaches the container's views from the content frame.
        contentView.removeAllViews();
    }

    @Override
    public void orientationChanged(boolean isLandscape) {
        super.orientationChanged(isLandscape);
        if (isLandscape) {
            if (width < height) {
                int temp = width;
                width = height;
                height = temp;
            }
        } else {
            if (width > height) {
                int temp = width;
                width = height;
                height = temp;
            }
        }
        if (containerView != null) {
            sizeContainer();
        }
    }

    /**
     * Gives the container the view's width and its height less the navbar's, which is in dp.
     */
    private void sizeContainer() {
        int innerHeight = height;
        if (navbar != null)
            innerHeight -= SystemHelper.DpToPx(mActivity, navbar.getNavbarHeight());
        containerView.setWidthAndHeight(width, innerHeight);
    }

    /**
     * Forwards to the listeners inherited from the base view.
     */
    public void subViewFinished() {
        informOnViewFinishListeners();
    }

    /**
     * Needs table, query, template and a backend service, else returns null, which makes the
     * caller drop the key. The listener is registered before querying and recorded for later
     * unregistering. Non-single queries give an array of templated rows, empty when there are
     * none; single gives the first templated row, or null when none match.
     */
    private Object replaceQuery(final JSONObject queryRaw) {
        JSON queryJson = new JSON(queryRaw);
        String table = queryJson.getString("table");
        String query = queryJson.getString("query");
        String template = queryJson.getString("template");
        List<String> queryParams = queryJson.getListString("queryParams");
        boolean single = SystemHelper.getNullable(queryJson.getBoolean("single"), false);
        final BackendService backendService = getActivity().getBackendService(new Runnable() {
            @Override
            public void run() {
                replaceQuery(queryRaw);
            }
        });
        if (table != null && query != null && template != null && backendService != null) {
            JSONObject templateObject = backendService.getTemplateStore().getTemplate(template);
            String[] queryParamsArray = null;
            if (queryParams != null)
                queryParamsArray = queryParams.toArray(new String[queryParams.size()]);
            Database.registerQueryListener(table, query, queryParamsArray, queryListener);
            replacing.set(true);
            List<JSONObject> result = backendService.getDatabase().query(table, query, queryParamsArray);
            replacing.set(false);
            QueryConfiguration queryConfiguration = new QueryConfiguration();
            queryConfiguration.table = table;
            queryConfiguration.query = query;
            queryConfiguration.queryParams = queryParamsArray;
            queryConfigurations.add(queryConfiguration);
            if (!single) {
                JSONArray array = new JSONArray();
                for (JSONObject object : result) {
                    array.put(TemplateManager.applyTemplateJson(templateObject, object));
                }
                return array;
            } else if (result.size() > 0) {
                return (TemplateManager.applyTemplateJson(templateObject, result.get(0)));
            }
        }
        return null;
    }

    /**
     * Works in place, recursing into nested objects and arrays; an element object holding "_query"
     * is replaced by that query's result.
     */
    private JSONArray replaceQueries(JSONArray content) {
        for (int i = 0; i < content.length(); i++) {
            try {
                Object value = content.get(i);
                if (value instanceof JSONObject) {
                    content.put(i, replaceQueries((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    content.put(i, replaceQueries((JSONArray) value));
                }
            } catch (JSONException ignored) {
            }
        }
        return content;
    }

    /**
     * When a "_query" object is met, the whole object is replaced by the query's result and
     * remaining keys are skipped; keys seen before it were already changed in place. Example:
     * {"items":{"_query":{...}}} makes "items" the array of templated rows.
     */
    private Object replaceQueries(JSONObject object) {
        Object result = object;
        // A null result removes its key, so the keys are read from a copy.
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        Iterator<String> keys = names.iterator();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof JSONObject) {
                    if ("_query".equals(key)) {
                        result = replaceQuery((JSONObject) value);
                        break;
                    }
                    object.put(key, replaceQueries((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    object.put(key, replaceQueries((JSONArray) value));
                }
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (containerView != null) {
            // The result is passed to the container on a background thread, after this method
            // returns.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    containerView.onActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The container is unloaded one second later unless onResume sets visible again or
        // interrupts the thread first.
        visible.set(false);
        if (containerView != null) {
            pauseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!visible.get() && containerView != null) {
                        // Catches an interrupt that arrives after the sleep has already ended.
                        if (!Thread.interrupted()) {
                            containerView.unload();
                        }
                    }
                    pauseThread = null;
                }
            });
            pauseThread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible.set(true);
        // Content events are registered again because another view may have registered its own
        // meanwhile.
        if (contentEvents != null) {
            AFEventManager.registerContentEvents(contentEvents);
        }
        if (pauseThread != null) {
            pauseThread.interrupt();
            pauseThread = null;
        }
        // Reloading and collecting form layers happen off the UI thread under the view's lock, so
        // they wait for a running buildLayout.
        new Thread() {
            @Override
            public void run() {
                synchronized (LayeredView.this) {
                    if (containerView != null) {
                        containerView.load(true);
                    }
                    getAllFormLayers();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Unregistering under the lock keeps it from racing a running buildLayout; the container
        // is destroyed before super.
        synchronized (this) {
            for (QueryConfiguration configuration : queryConfigurations) {
                Database.unregisterQueryListener(configuration.table, configuration.query, configuration.queryParams, queryListener);
            }
            queryConfigurations.clear();
        }
        if (containerView != null)
            containerView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when a container exists and handles it.
        return containerView != null && containerView.onBackPressed();
    }

    @Override
    public void resetData() {
        super.resetData();
        // After super resets the data, form layers are collected again so they receive the current
        // mData.
        getAllFormLayers();
    }
}
