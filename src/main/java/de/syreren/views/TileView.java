/*
 * Shows a node's child nodes as a grid of items inside a scroll view with pull-to-refresh, and
 * gathers form layers from those items to fill, validate and post form data. When an update
 * completes, the children are optionally filtered by comma-separated tags, and each one becomes an
 * item created on the UI thread. Items are placed in the grid with parameters from a shared grid
 * layout manager, and surplus old items are trimmed. Scrolling and the first layout load items
 * within a margin around the visible area and unload the rest. Form data lives in the inherited
 * data object, is merged from a data URL fetched on a worker thread, and is posted back to that
 * URL by submitForm, whose reply drives actions or events.
 */
package de.syreren.views;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.GridLayoutManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.EventContext;
import de.syreren.views.layer.form.FormLayerView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileView extends AFView
{
    /**
     * Set once a layout pass finds at least one item in view; cleared by resetTileView so the next
     * layout loads the visible items again.
     */
    private boolean layouted = false;
    /**
     * Tags to show; null or empty shows every child node. Set by filter() and read on each update
     * run.
     */
    private String[] filter = null;
    /**
     * Form layers found in layered items of children; rebuilt after each update and used for data,
     * validation and dataUpdated.
     */
    private List<FormLayerView> formLayers = new ArrayList<>();
    /**
     * Created lazily on the UI thread in onUpdateComplete, reset between runs, and set to null on
     * orientation change so it is rebuilt for the new orientation.
     */
    protected GridLayoutManager mLayoutManager;
    private ScrollView scrollView;
    /**
     * Items in node order. Hidden form elements are kept here but never added to the grid, so list
     * index and grid position can differ. Stays null with the three pass-through constructors.
     */
    protected ArrayList<AFItem> children;
    private GridLayout mGrid;
    /**
     * Created after the scroll view's first global layout; also added and removed as this view is
     * attached and detached.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * These three constructors only pass through to the superclass; the AppContext constructor
     * below builds the layout.
     */
    public TileView(Context context) {
        super(context);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * mNode, mActivity and mStyle are read right after the superclass constructor, so they must be
     * set by then.
     */
    public TileView(final AppContext context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_tileview, this, true);

        this.scrollView = (ScrollView) this.findViewById(R.id.scrollview);
        // The listener removes itself on its first call, so the scroll listener is created once,
        // after the scroll view has a size.
        if (this.scrollView != null)
            this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    ViewTreeObserver observer = TileView.this.scrollView.getViewTreeObserver();

                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        observer.removeOnGlobalLayoutListener(this);
                    else
                        observer.removeGlobalOnLayoutListener(this);

                    TileView.this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            // Each scroll passes the scroll view's current offset and size;
                            // isVisible widens that window by a margin.
                            TileView.this.dynamicallyLoad(
                                    TileView.this.scrollView.getScrollX(),
                                    TileView.this.scrollView.getScrollY(),
                                    TileView.this.scrollView.getWidth(),
                                    TileView.this.scrollView.getHeight());
                        }
                    };
                    observer.addOnScrollChangedListener(TileView.this.scrollListener);
                }
            });

        // The capacity is only a hint; the list starts empty and fills as items are added.
        children = new ArrayList<>(mNode.getNodes().size());

        mGrid = (GridLayout) this.findViewById(R.id.tileGrid);

        setColorsAndImages();

        // A missing disable-refresh flag counts as false, so pull-to-refresh is on unless the node
        // turns it off.
        boolean disableRefresh = SystemHelper.getNullable(mNode.getExtras().getDisableRefresh(), false);
        SwipeRefreshLayout ptrsv = (SwipeRefreshLayout) this.findViewById(R.id.pullToRefresh);
        if(ptrsv!=null)
        {
            ptrsv.setMotionEventSplittingEnabled(true);
            ptrsv.setDistanceToTriggerSync(mActivity.getSystemHelper().getPullSize());
            // setNestedScrollingEnabled on a view is only available from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ptrsv.setNestedScrollingEnabled(true);
            if (disableRefresh)
                ptrsv.setEnabled(false);
            else
                setupPullToRefresh();
        }
    }

    /**
     * Posts to the UI thread because it touches views, and onUpdateComplete may call it from a
     * worker thread. The background color uses #FFFFFF as the fallback given to parseColor. The
     * image view is set only when the style names a non-empty image for the current orientation.
     */
    private void setColorsAndImages()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( mActivity!=null ) {
                    TileView.this.setBackgroundColor(SystemHelper.parseColor(TileView.this.mStyle.getContentBackgroundColor(Application.isLandscape(TileView.this.mActivity)), "#FFFFFF"));
                    String bgimg = TileView.this.mStyle.getContentBackgroundImage(Application.isLandscape(TileView.this.mActivity));
                    if (bgimg != null && !bgimg.isEmpty()) {
                        ImageView bgImage = (ImageView) TileView.this.findViewById(R.id.backgroundImage);
                        StyleHelper.setImage(TileView.this.mActivity, bgImage, bgimg, null);
                    }
                }
            }
        });
    }

    /**
     * Synchronized so two completions cannot interleave their queued UI work. Decides whether
     * items may be reused in place, appends children for loadMore, ensures a layout manager, adds
     * each shown child at its index, trims extras and then collects form layers. Every path, early
     * returns included, ends by passing mNode to the superclass.
     */
    @Override
    public synchronized void onUpdateComplete(AFNode node, AFDefaultAction action)
    {
        // True means an item already at the same index may be kept or replaced instead of the grid
        // being cleared first.
        boolean update = false;
        //skip the update if activity has been closed or node is null
        if(node == null || mActivity==null)
        {
            super.onUpdateComplete(mNode, action);
            return;
        }
        //update if updates are permitted
        if (!isUpdateInProgress)
        {
            //if a persistent node has been set and permitted, update
            if (mNode == null || !mNode.equals(node))
            {
                update = true;
            }
            //otherwise return without any update
            else
            {
                super.onUpdateComplete(mNode, action);
                return;
            }
        }

        //handle loadMore action
        if (mNode != null && action == AFDefaultAction.loadMore)
        {
            //remove dummy
            mNode.removeDummy();

            // The last grid child is the placeholder shown while loading more. Its style is
            // reverted in the layout manager before the view itself is removed. It leaves the
            // children at once, so the first appended child does not take its place.
            AFItem dummy = (AFItem) mGrid.getChildAt(mGrid.getChildCount() - 1);
            mLayoutManager.revert(dummy.mStyle);
            children.remove(dummy);
            mActivity.runOnUiThread(removeLastChildFromTileView());

            //append children
            mNode.appendChildren(node);
            update = true;
        }
        else //not loadMore
        {
            mNode = node;
            // Reached only when an update was in progress, so the grid is cleared and every child
            // is added anew.
            if (!update)
            {
                mActivity.runOnUiThread(removeAllChildsFromTileView());
            }
            setColorsAndImages();
        }

        //create layout manager
        if (mLayoutManager == null)
        {
            // The layout manager must be built on the UI thread. The one-element array and the
            // monitor let a worker thread block until the runnable has run. On the main thread
            // runOnUiThread runs the runnable at once, so no wait is needed.
            final Object lock = new Object();
            final boolean[] ready = {false};
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(TileView.this.mActivity!=null)
                    {
                        mLayoutManager = new GridLayoutManager(TileView.this.mActivity,
                                mGrid, TileView.this.mStyle,
                                Application.isLandscape(TileView.this.mActivity),
                                TileView.this.marginLeft,
                                TileView.this.marginRight,
                                TileView.this.isInMenu);

                        Logger.d("Tile margin left: " + TileView.this.marginLeft);
                    }
                    synchronized (lock) {
                        ready[0] = true;
                        // The flag is set whether or not the activity is still present, so the
                        // waiting thread is released either way.
                        lock.notify();
                    }
                }
            });
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                synchronized (lock) {
                    try {
                        // The loop guards against spurious wakeups. An interrupt ends the wait,
                        // and if mLayoutManager is still null then addChildToTileView adds
                        // nothing.
                        while (!ready[0])
                            lock.wait();
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        else
        {
            // An existing manager is reset before the children are placed again from the first
            // index.
            mLayoutManager.reset();
        }

        if(mNode.getNodes()!=null) {
            for (int i = 0; i < mNode.getNodes().size(); i++) {
                AFNode child = mNode.getNodes().get(i);
                // A child is shown when any of its comma-separated tags equals any filter string
                // exactly, without trimming. A child with no tags is hidden while a filter is set.
                // Example: filter {news, sport} and tags "video,sport" match on sport. The index
                // passed is the position in the full child list, so it can exceed the grid size,
                // and then the item is appended.
                if (filter != null && filter.length > 0) {
                    String tags = child.getTags();
                    if (tags != null) {
                        String[] tagsArray = tags.split(",");
                        boolean show = false;
                        for (String filterString : filter) {
                            for (String tag : tagsArray) {
                                if (filterString.equals(tag)) {
                                    addChildToTileView(child, i, update);
                                    show = true;
                                    break;
                                }
                            }
                            // Stops at the first match so the child is added only once.
                            if (show) break;
                        }
                    }
                } else {
                    addChildToTileView(child, i, update);
                }
            }

            //if it was an update-run, maybe there are old items that shall be removed
            if (update) {
                // Walks from the end so that removing item i does not shift the indices still to
                // be visited. Both the grid removal and the list removal run on the UI thread,
                // after the posted adds.
                final int nodeCount = mNode.getNodes().size();
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Example: the list holds 10 items and the node now has 7 children, so
                        // items 9, 8 and 7 are removed.
                        for (int i = TileView.this.children.size() - 1; i >= nodeCount; i--) {
                            Logger.d("TileViewItem remove : " + i);
                            mGrid.removeView(TileView.this.children.get(i));
                            TileView.this.children.remove(i);
                        }
                    }
                });
            }

            // Runs after the adds and trims queued above, because UI runnables run in posting
            // order.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getAllFormLayers();
                }
            });
        }

        super.onUpdateComplete(mNode, action);
    }

    /**
     * On the calling thread it only picks the old item and computes style and layout params;
     * creating and inserting the view is posted to the UI thread. Does nothing when the activity
     * or the layout manager is missing.
     */
    private void addChildToTileView(final AFNode child, final int index, final boolean update)
    {
        // The child's style is merged over this view's style, and the result drives both the
        // layout params and the item.
        final AFStyle mergedStyle = mergeStyles(mStyle, child.getStyle());

        if (mActivity != null && mLayoutManager != null)
        {
            final AFItem childView;
            // An old item is considered only during an update run, and only when one exists at the
            // same index.
            if(update && index < children.size())
                childView = children.get(index);
            else
                childView = null;

            // Params are requested for every child in order, including those kept unchanged below.
            final GridLayout.LayoutParams gridLayoutParam = mLayoutManager.getParameters(mergedStyle, new GridLayout.LayoutParams());
            // Nodes are compared without their child nodes, so a change only among a node's
            // children does not rebuild its item.
            if ( childView != null && childView.getNode() != null && childView.getNode().toNodeWithoutChildren().equals(child.toNodeWithoutChildren()) )
            {
                Logger.d("Same node, do nothing");
            }
            else
            {
                final boolean hasChildView = childView != null;

                // Children without their own data content share mData itself; otherwise their
                // content is merged with it through mergeJSONObject.
                JSONObject data = mData;
                JSON childData = child.getExtras().getDataContent();
                if (childData != null) {
                    data = SystemHelper.mergeJSONObject(data, childData.toJSONObject(), 1);
                }

                final JSONObject finalData = data;
                final boolean replace = hasChildView;
                final AFItem oldChildView = childView;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TileView.this.mActivity != null) {

                            AFItem newChildView = AFItem.getItem(TileView.this.mActivity, TileView.this, child, TileView.this.mNode, mergedStyle, finalData);

                            if (newChildView != null) {
                                newChildView.setVisibility(INVISIBLE);
                                // Replacement swaps the list entry and removes the old view. If
                                // the old item was loaded, the new one loads at once so an item
                                // that was in view stays loaded.
                                if (replace && TileView.this.children.size() > index) {
                                    TileView.this.children.set(index, newChildView);
                                    TileView.this.mGrid.removeView(oldChildView);
                                    if ( oldChildView.isLoaded )
                                    {
                                        newChildView.load();
                                    }
                                } else {
                                    Logger.d("TileViewItem adding " + index);
                                    TileView.this.children.add(newChildView);
                                }
                                // Hidden form elements stay in children but never enter the grid.
                                if (!(newChildView instanceof FormElement) || !((FormElement) newChildView).isHidden()) {
                                    // During a pull-to-refresh the item's preload skips the cache.
                                    if (TileView.this.isRefreshing)
                                        newChildView.ignoreCacheOnPreload();
                                    newChildView.setOnClickListener(TileView.this);
                                    newChildView.setVisibility(INVISIBLE);
                                    // Inserts at the node index when the grid already has that
                                    // many views, otherwise appends at the end.
                                    if (index < TileView.this.mGrid.getChildCount())
                                        TileView.this.mGrid.addView(newChildView, index, gridLayoutParam);
                                    else
                                        TileView.this.mGrid.addView(newChildView, gridLayoutParam);
                                    // New items at node positions below 12 load at once, before
                                    // any scroll or layout pass; the rest wait for
                                    // dynamicallyLoad.
                                    if(!replace && index < 12)
                                        newChildView.load();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Used by loadMore to drop the placeholder; an empty grid is left as it is.
     */
    private Runnable removeLastChildFromTileView()
    {
        return new Runnable() {
            @Override
            public void run() {
                // Removes the last grid view, and that same view from the list if it is still
                // there.
                int id = TileView.this.mGrid.getChildCount()-1;
                if (id >= 0)
                {
                    View last = TileView.this.mGrid.getChildAt(id);
                    TileView.this.mGrid.removeViewAt(id);
                    TileView.this.children.remove(last);
                }
            }
        };
    }

    /**
     * Empties grid and list together but, unlike resetTileView, does not destroy the items.
     */
    private Runnable removeAllChildsFromTileView()
    {
        return new Runnable() {
            @Override
            public void run() {
                TileView.this.mGrid.removeAllViews();
                TileView.this.children.clear();
            }
        };
    }

    /**
     * Only a reset request with an existing layout manager clears the grid here; any other begin
     * just calls the superclass.
     */
    @Override
    public void onUpdateBegin(boolean reset, AFDefaultAction action) {
        super.onUpdateBegin(reset, action);
        if (reset && mLayoutManager!=null) {
            mActivity.runOnUiThread(resetTileView(mLayoutManager));
        }
    }

    /**
     * Resets the given manager, hides every grid view, destroys each item, then empties list and
     * grid. Clearing layouted lets the next layout pass load the visible items again.
     */
    private Runnable resetTileView(final GridLayoutManager layoutManager)
    {
        return new Runnable() {
            @Override
            public void run() {
                layoutManager.reset();
                for (int i = 0; i < TileView.this.mGrid.getChildCount(); i++)
                    TileView.this.mGrid.getChildAt(i).setVisibility(INVISIBLE);
                for (AFItem child : TileView.this.children) {
                    if (child != null)
                        child.onDestroy();
                }
                TileView.this.children.clear();
                TileView.this.mGrid.removeAllViews();
                TileView.this.layouted = false;
            }
        };
    }

    /**
     * Loads every grid item inside the widened visible window and unloads those outside it.
     * Returns true when at least one item was in range, which onLayout uses to stop rechecking.
     */
    @Override
    protected boolean dynamicallyLoad(int x, int y, int w, int h)
    {
        boolean loaded = false;

        if (mActivity != null)
            for (int i = 0; i < mGrid.getChildCount(); i++) {

                AFItem v = (AFItem) mGrid.getChildAt(i);
                if (isVisible(v, x, y, w, h))
                {
                    loaded = true;
                    if (!v.isLoaded)
                    {
                        v.load();
                    }
                }
                else
                {
                    if (v.isLoaded)
                    {
                        v.unload();
                    }
                }
            }

        return loaded;
    }

    /**
     * A view counts as visible when its bounds overlap the window widened by 600dp on each side.
     * It is false while the window has zero width or height, or while the view's top and bottom
     * are both still zero. Example: y = 0, h = 1000 px and a margin of 1800 px (600dp at density
     * 3); a view with top 2700 is in range, one with top 2900 is not.
     */
    private boolean isVisible(View v, int x, int y, int w, int h)
    {
        boolean visible = false;
        if ((w != 0 && h != 0) && (v.getBottom() != 0 || v.getTop() != 0))
        {
            float margin = SystemHelper.DpToPx(mActivity, 600);
            if (v.getBottom() >= y - margin &&
                    v.getTop() <= y + h + margin &&
                    v.getRight() >= x - margin &&
                    v.getLeft() <= x + w + margin)
            {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * Children are resumed before the superclass; onPause keeps the same order.
     */
    @Override
    public void onResume() {
        for (AFItem child : children) {
            if (child != null)
                child.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        for (AFItem child : children) {
            if (child != null)
                child.onPause();
        }
        super.onPause();
    }

    /**
     * Each item is unloaded before it is destroyed. The null check covers the pass-through
     * constructors, which leave children null.
     */
    @Override
    public void onDestroy() {
        if (children != null) {
            for (AFItem child : children) {
                if (child != null) {
                    child.unload();
                    child.onDestroy();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Re-adds the scroll listener on reattach so scroll loading resumes; before the first global
     * layout it is still null and nothing is added.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrollListener != null)
            getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollListener != null)
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    /**
     * Tries to load visible items on each layout until one pass finds an item in view; after that,
     * loading follows scrolling.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if(!layouted)
        {
            if (scrollView != null)
                layouted = dynamicallyLoad(scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getWidth(), scrollView.getHeight());
        }
    }

    @Override
    public void filter(String[] filter) {
        // Stored before the reset and rerun so the rebuilt run reads the new filter.
        this.filter = filter;
        // Clears the grid, then re-runs the update with the current node and no action, marked in
        // progress as on an orientation change so onUpdateComplete does not skip the same node.
        mActivity.runOnUiThread(resetTileView(mLayoutManager));
        isUpdateInProgress = true;
        onUpdateComplete(mNode, null);
    }

    /**
     * Fetches the node's data URL on a new thread and copies the reply's top-level keys, or those
     * of its response object when present, into mData, overwriting equal keys. Then each form
     * layer is told. Without a data URL nothing happens.
     */
    private void updateData()
    {
        if(mNode!=null) {
            String dataUrl = mNode.getExtras().getDataUrl();
            if (dataUrl != null) {
                final String url = mActivity.getSystemHelper().prepareUrl(mActivity, dataUrl);
                Logger.d("Getting data from web: " + url);
                (new Thread(new Runnable() {
                    public void run() {
                        final BackendService backendService = TileView.this.mActivity.getBackendService(null);
                        if (backendService != null) {
                            backendService.getNetworkManager().getData(new NetworkOptions(url), new NetworkManager.DataCallback() {
                                @Override
                                public void gotData(byte[] data, String contentEncoding, String mime, Date expires, int pageTtl) {
                                    if (data != null) {
                                        Logger.d("Got data from web.");
                                        try {
                                            // A missing content encoding is read as UTF-8.
                                            String dataString = new String(data, SystemHelper.getNullable(contentEncoding, "UTF-8"));

                                            JSONObject jo = new JSONObject(dataString);
                                            if (jo.has("response")) {
                                                jo = jo.getJSONObject("response");
                                            }

                                            Iterator<String> keys = jo.keys();
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                TileView.this.mData.put(key, jo.get(key));
                                            }
                                        } catch (UnsupportedEncodingException | JSONException e) {
                                            Logger.e("Error while parsing data", e);
                                        }
                                        // Form layers are told even when parsing failed, as long
                                        // as some bytes arrived.
                                        TileView.this.dataUpdated();
                                    }
                                }

                                @Override
                                public void gotRedirect(String redirectUrl) {
                                    RedirectHandler.redirect(redirectUrl);
                                }
                            });
                        }
                    }
                })).start();
            }
        }
    }

    private void dataUpdated()
    {
        for(FormLayerView view : formLayers)
        {
            view.dataUpdated();
        }
    }

    /**
     * Runs on the UI thread after each update. Rebuilds the list from layered items, gives every
     * layer the same JSON wrapper of mData, and fetches remote data only when at least one layer
     * exists.
     */
    private void getAllFormLayers()
    {
        formLayers.clear();
        for (AFItem item : children)
        {
            if (item instanceof LayeredItem)
                formLayers.addAll(((LayeredItem)item).getFormElements());
        }
        // Becomes true once any form layer is found.
        boolean stupidlyConfigured = false;
        JSON data = new JSON(mData);
        for(FormLayerView view : formLayers)
        {
            view.setData(data);
            stupidlyConfigured = true;
        }

        if(stupidlyConfigured)
            updateData();
    }

    /**
     * Uses &= rather than && so validateField runs on every layer even after a failure. Returns
     * true only when all layers pass, and also when there are none.
     */
    public boolean validateForm()
    {
        boolean result = true;
        for(FormLayerView view : formLayers)
        {
            result &= view.validateField();
        }
        return result;
    }

    /**
     * Posts mData as the data parameter to the node's data URL on a worker thread, after
     * validation, and does nothing without a data URL. parameter names the events to fire, either
     * as a JSON array [success, failure] or as an object with success and error keys; any other
     * text, or text that does not parse, leaves both null.
     */
    public void submitForm(final String parameter)
    {
        if (mNode.getExtras().getDataUrl() != null)
        {
            showLoading();
            (new Thread(new Runnable()
            {
                public void run()
                {
                    String success = null;
                    String failure = null;

                    try {
                        if (parameter.startsWith("[") && parameter.endsWith("]")) {
                            JSONArray json = new JSONArray(parameter);
                            if (json.length() > 0) {
                                success = json.getString(0);
                                if (json.length() > 1) {
                                    failure = json.getString(1);
                                }
                            }
                        } else if (parameter.startsWith("{") && parameter.endsWith("}")) {
                            JSONObject json = new JSONObject(parameter);
                            if (json.has("success")) {
                                success = json.getString("success");
                            }
                            if (json.has("error")) {
                                failure = json.getString("error");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    BaseActivity ctx = Application.getContext();

                    final String url = TileView.this.mActivity.getSystemHelper().prepareUrl(ctx, TileView.this.mNode.getExtras().getDataUrl());

                    HashMap<String, String> postParams = new HashMap<>();
                    HashMap<String, File> postBinaries = new HashMap<>();

                    postParams.put("data", TileView.this.mData.toString());

                    // Validation runs after the loading indicator is shown, so a failed check must
                    // hide it here.
                    if( !validateForm() ) {
                        TileView.this.hideLoading();
                    }
                    else {
                        final String finalSuccess = success;
                        final String finalFailure = failure;
                        final BackendService backendService = TileView.this.mActivity.getBackendService(null);
                        if (backendService != null) {
                            backendService.getNetworkManager().getData(new NetworkOptions(url, true, postParams, postBinaries, true), new NetworkManager.DataCallback() {
                                @Override
                                public void gotData(byte[] data, String contentEncoding, String mime, Date expires, int pageTtl) {
                                    try {
                                        String result = new String(data, "UTF-8");
                                        Logger.d("Result: " + result);
                                        JSONObject json = new JSONObject(result);
                                        // The status is compared to ok without regard to case; any
                                        // other status fires the failure event.
                                        if (json.has("status") && json.getString("status").toLowerCase(Locale.ENGLISH).equals("ok")) {
                                            boolean handled = false;
                                            if (json.has("response")) {
                                                String response = json.getString("response");
                                                try {
                                                    // The response may be one object or an array of
                                                    // objects, and a single object is wrapped in an
                                                    // array. Only the first key of each object is used,
                                                    // as an AFDefaultAction name with its string value.
                                                    // Example: [{"loadMore":"next"}] handles loadMore
                                                    // with the argument next.
                                                    JSON jo = new JSON(response);
                                                    JSONArray array = jo.toJSONArray();
                                                    if (array == null) {
                                                        array = new JSONArray();
                                                        array.put(jo.toJSONObject());
                                                    }

                                                    for (int i = 0; i < array.length(); i++) {
                                                        JSONObject item = array.getJSONObject(i);
                                                        Iterator<String> keys = item.keys();
                                                        if (keys.hasNext()) {
                                                            String key = keys.next();
                                                            AFDefaultAction action = AFDefaultAction.valueOf(key);
                                                            AFEventHandling.handleAction(new EventContext(action, item.getString(key), TileView.this.mActivity, TileView.this, TileView.this.mNode, null));
                                                            handled = true;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    Logger.e(e.getMessage(), e);
                                                }
                                            }
                                            // The success event fires only when no action was
                                            // handled.
                                            if (!handled && finalSuccess != null)
                                                AFEventManager.fireEvent(finalSuccess, TileView.this.mActivity, TileView.this, TileView.this.mNode, null, new AFJSONObject(json));
                                        } else {
                                            if (finalFailure != null) {
                                                AFEventManager.fireEvent(finalFailure, TileView.this.mActivity, TileView.this, TileView.this.mNode, null, new AFJSONObject(json));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (finalFailure != null)
                                            AFEventManager.fireEvent(finalFailure, TileView.this.mActivity, TileView.this, TileView.this.mNode, null);
                                    }
                                    if (TileView.this.mActivity != null)
                                        TileView.this.hideLoading();
                                }

                                @Override
                                public void gotRedirect(String redirectUrl) {
                                    if (TileView.this.mActivity != null)
                                        TileView.this.hideLoading();
                                }
                            });
                        } else {
                            TileView.this.hideLoading();
                        }
                    }
                }
            })).start();
        }
    }/*submitForm*/

    /**
     * Clears through the superclass, then queues a full reset of grid and items.
     */
    @Override
    protected void clearView()
    {
        super.clearView();
        mActivity.runOnUiThread(resetTileView(mLayoutManager));
    }

    /**
     * Dropping the manager makes the next run build one for the new orientation. The in-progress
     * flag makes onUpdateComplete clear the grid and re-add every item for the same node.
     */
    @Override
    public void orientationChanged(boolean isLandscape) {
        super.orientationChanged(isLandscape);
        isUpdateInProgress = true;
        mLayoutManager = null;
        onUpdateComplete(mNode, null);
    }

}
