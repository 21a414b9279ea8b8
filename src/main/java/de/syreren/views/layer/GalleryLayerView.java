/*
 * Shows a layer's gallery items as swipeable pages in a CustomViewPager, with optional circular
 * scrolling, narrower pages and a timed auto-advance. init gathers items from the layer and from a
 * JSON array in the layer data, then filters them. When circular, it pads them with two copies at
 * each end and builds ContainerViews on a computation thread, handing each view to the pager on
 * the UI thread. enqueue runs after every page selection, load and build: it loads the current
 * page and its neighbours, unloads the rest, restarts the timer and re-checks index listeners.
 * Items backed by a node that is not yet complete get placeholder containers, which updateNode
 * fills once the node is fetched.
 */
package de.syreren.views.layer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.AFNode;
import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.adapter.EndlessPageAdapter;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.GalleryItem;
import de.syreren.layers.subLayer.GalleryLayer;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.UnitSize;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Extends LayerView and uses its view, activity, node, data, actions, executor and isLoaded
 * members; view holds the CustomViewPager created in the constructor.
 */
class GalleryLayerView extends LayerView {

    /**
     * Page views in pager order, the list handed to pagerAdapter; outside the constructor it is
     * changed only inside runnables passed to onUiThread or runOnUiThread.
     */
    private final List<View> children = new ArrayList<>();
    /**
     * Containers parallel to children and indexed by pager position; addGalleryItem reuses the
     * container at the same position on a later init, and the completion handler trims any beyond
     * the new item count.
     */
    private final List<ContainerView> childContainer = new ArrayList<>();
    private final EndlessPageAdapter pagerAdapter = new EndlessPageAdapter(children);
    /**
     * Layer views that asked checkField about the index field; enqueue calls checkState on each
     * after a page change, and init clears the set.
     */
    private final Set<LayerView> indexListener = new HashSet<>();

    /**
     * Placeholder containers waiting for a child node, each mapped to the child index it should
     * show; layoutNames keeps the layout for each, and gotNode reloads both maps and clears them.
     */
    private final Map<ContainerView, Integer> waitingForNode = new HashMap<>();
    private final Map<ContainerView, String> layoutNames = new HashMap<>();
    /**
     * Set while a node fetch is being started, so several placeholders in one build start only one
     * request.
     */
    private boolean updating = false;
    /**
     * True only when the layer allows circular scrolling and more than one item was gathered;
     * every position mapping below shifts by the two padding pages while it is set.
     */
    private boolean scrollCircular = false;
    /**
     * Seconds between automatic advances; 0 turns the timer off.
     */
    private double timerInterval = 0;
    /**
     * Pending auto-advance thread; it is interrupted before a new one starts and on unload or
     * destroy.
     */
    private Thread switchThread;

    /**
     * Optional page width and left offset; when pageWidth is set the pages are narrower than the
     * pager and neighbours show through its padding, and pageOffset is only read then.
     */
    private UnitSize pageOffset;
    private UnitSize pageWidth;

    GalleryLayerView(LayerContext context, GalleryLayer layer) {
        super(context, layer);

        // The pager keeps one page on each side alive, matching the three-page window that enqueue
        // loads.
        view = new CustomViewPager(activity);
        ((CustomViewPager) view).setAdapter(pagerAdapter);
        ((CustomViewPager) view).setOffscreenPageLimit(1);
        ((CustomViewPager) view).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Once a scroll has settled on a padding copy, jump without animation to the real
                // page it mirrors. With three real items the adapter has seven positions: position
                // 1, a copy of the last item, maps to 7 - 4 + 1 = 4, and position 5, a copy of the
                // first, maps to 5 + 4 - 7 = 2.
                if (GalleryLayerView.this.view != null && scrollCircular) {
                    if (positionOffsetPixels == 0) {
                        int c = -1;
                        if (position < 2) {
                            c = pagerAdapter.getCount() - 4 + position;
                        } else if (position > pagerAdapter.getCount() - 3) {
                            c = position + 4 - pagerAdapter.getCount();
                        }
                        if (c >= 0 && c < children.size()) {
                            ((CustomViewPager) view).setCurrentItem(c, false);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page reloads the visible window and restarts the timer.
                enqueue();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // init needs the pager to exist already, since it sets clipping on it and posts adapter
        // updates.
        init(layer);
        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        // A GalleryLayer rebuilds the gallery and reuses existing containers by position; a layer
        // of another type only updates the base and visibility.
        super.update(context, layer);
        if (layer instanceof GalleryLayer) {
            init((GalleryLayer) layer);
        }
        setVisibility();
    }

    /**
     * Rebuilds the whole gallery for the layer; it returns before the pages exist, because
     * containers are created on the computation scheduler and reach the pager later.
     */
    private void init(GalleryLayer layer) {
        // Listeners register again through checkField, so those from the previous layer are
        // dropped.
        indexListener.clear();
        String w = layer.getGalleryPageWidth();
        if (w != null) {
            // With a page width, clipping is turned off so the neighbouring pages drawn in the
            // padding stay visible.
            pageWidth = new UnitSize(w, activity.getSystemHelper());
            ((CustomViewPager) view).setClipToPadding(false);
            w = layer.getGalleryPageOffset();
            if (w != null) {
                pageOffset = new UnitSize(w, activity.getSystemHelper());
            } else {
                pageOffset = null;
            }
        } else {
            pageWidth = null;
            pageOffset = null;
            ((CustomViewPager) view).setClipToPadding(true);
        }

        // A missing interval becomes 0, which means no automatic advance.
        timerInterval = SystemHelper.getNullable(layer.getTimerInterval(), 0D);

        String path = layer.getPath();
        // Copied, so adding items from the data array leaves the layer's own list untouched.
        ArrayList<GalleryItem> galleryItems = new ArrayList<>(layer.getGalleryItems());
        if (path != null) {
            String layoutName = layer.getLayout();
            // The dotted path walks the layer data; an array of three elements yields items with
            // sources path.0, path.1 and path.2, each shown with the layer's layout.
            JSONArray ja = data.getJSONArray(path.split("\\."));
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    GalleryItem gi = new GalleryItem(layoutName, path + "." + i, "data");
                    galleryItems.add(gi);
                }
            }
        }

        // Circular scrolling defaults to on, and the item count it tests is taken before
        // filtering.
        scrollCircular = SystemHelper.getNullable(layer.getScrollCircular(), true) && (galleryItems.size() > 1);
        pagerAdapter.setCircular(scrollCircular);

        // The filter runs synchronously through toBlocking, so result is complete before padding.
        List<GalleryItem> result = Observable.from(galleryItems)
                .filter(new Func1<GalleryItem, Boolean>() {
                    @Override
                    public Boolean call(GalleryItem galleryItem) {
                        // Only data and child items are kept; a missing type counts as url, which
                        // is dropped. A child index must parse as a non-negative number and needs
                        // a node; once the node is complete the index must also lie within its
                        // children, while an incomplete node keeps it for updateNode.
                        String dataSourceType = SystemHelper.getNullable(galleryItem.getDataSourceType(), "url");
                        switch (dataSourceType) {
                            case "data":
                                return true;
                            case "child":
                                try {
                                    int index = Integer.parseInt(galleryItem.getDataSource());
                                    return index >= 0 && node != null && (!node.getIsComplete() || index < node.getNodes().size());
                                } catch (NumberFormatException ex) {
                                    return false;
                                }
                            default:
                                return false;
                        }
                    }
                })
                .toList().toBlocking().single();

        // Wrap the list with the last two items in front and the first two behind: items A, B, C
        // become B, C, A, B, C, A, B, so real item k sits at position k + 2.
        if (scrollCircular && result.size() > 1) {
            List<GalleryItem> newGalleryItems = new ArrayList<>();
            newGalleryItems.add(result.get(result.size() - 2));
            newGalleryItems.add(result.get(result.size() - 1));
            newGalleryItems.addAll(result);
            newGalleryItems.add(result.get(0));
            newGalleryItems.add(result.get(1));
            result = newGalleryItems;
        }

        // Effectively final copy needed by the callbacks, which compare its size with
        // childContainer to trim leftovers.
        final List<GalleryItem> toAdd = result;

        // Containers are created off the UI thread; each view reaches the pager through the UI
        // thread inside addGalleryItem.
        Observable.from(toAdd)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe(new Action1<GalleryItem>() {
                    // Running position of the next item, starting at 0 for each init call.
                    int index = 0;

                    @Override
                    public void call(GalleryItem galleryItem) {
                        // A container reused from an earlier build is already in childContainer,
                        // so addGalleryItem returns null for it and the steps below are skipped
                        // for that item.
                        ContainerView view = addGalleryItem(galleryItem, index++);
                        if (view != null) {
                            // With layer actions, both a tap on the page and taps passed up from
                            // inside it run the layer's actions.
                            if ((actions != null) && (actions.size() > 0)) {
                                view.getView().setOnClickListener(childClickListener);
                                view.setParenClickListener(childClickListener);
                            } else {
                                final ContainerView container = view;
                                LayerContext context = container.getContext();
                                final AFNode node = context.getNode();
                                // Without actions, a container whose node says it handles touch
                                // gets a click listener only if the node has an onPreviewTouched
                                // event; the loop stops at the first such event, so one listener
                                // is set.
                                if ((node != null) && SystemHelper.getNullable(node.getExtras().getContainerHandlesTouch(), false)) {
                                    for (AFEvent event : node.getEvents()) {
                                        String eventtype = event.getEventType();
                                        if ("onPreviewTouched".equals(eventtype)) {
                                            container.getView().setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    LayerContext context = container.getContext();
                                                    AFEventManager.fireEvent("onPreviewTouched", context.getActivity(), context.getView(), context.getParentNode(), node.getEvents());
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            }
                            // index has already been incremented, so from the third added item on,
                            // the adapter is notified here as well and the start page may be set.
                            // The start page is set once, after enough pages exist around it:
                            // index 5 in circular mode, where real item 0 sits at position 2, and
                            // index 3 otherwise, for position 0.
                            if (index > 2) {
                                boolean setCurrent = (scrollCircular ? index == 5 : index == 3);
                                if (activity != null) {
                                    // The flag is captured for the UI runnable because index keeps
                                    // changing on the computation thread.
                                    final boolean shouldSetCurrentItem = setCurrent;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (GalleryLayerView.this.view != null && GalleryLayerView.this.view instanceof CustomViewPager) {
                                                pagerAdapter.notifyDataSetChanged();
                                                if (shouldSetCurrentItem) {
                                                    if (scrollCircular) {
                                                        ((CustomViewPager) GalleryLayerView.this.view).setCurrentItem(2, false);
                                                    } else {
                                                        ((CustomViewPager) GalleryLayerView.this.view).setCurrentItem(0, false);
                                                    }
                                                    // Loads the start page and its neighbours once it is
                                                    // shown.
                                                    enqueue();
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (GalleryLayerView.this.view != null && GalleryLayerView.this.view instanceof CustomViewPager) {
                                                pagerAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error ends the stream, so the completion step, with its trimming and
                        // final enqueue, does not run.
                        Logger.e(throwable, "Error during adding gallery item");
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // When the new layer has fewer pages than before, trailing containers and
                        // views are dropped so both lists match toAdd; 7 old positions and 5 new
                        // ones remove positions 6 and 5.
                        if (childContainer.size() > toAdd.size()) {
                            synchronized (GalleryLayerView.this) {
                                for (int i = childContainer.size() - 1; i >= toAdd.size(); i--) {
                                    childContainer.remove(i);
                                }
                            }
                            onUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = children.size() - 1; i >= toAdd.size(); i--) {
                                        children.remove(i);
                                    }
                                    pagerAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // The start page may have been selected before the last pages were
                        // added, so the pages and index conditions are checked again on all,
                        // after the adds posted to the UI thread.
                        onUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enqueue();
                            }
                        });
                    }
                });
    }

    /**
     * Runs the runnable on the UI thread, or at once without an activity.
     */
    private void onUiThread(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Applies the current page to all containers by position, so it must see childContainer in its
     * final order.
     */
    private void enqueue() {
        if ((view != null) && (childContainer != null)) {
            int current = ((CustomViewPager) view).getCurrentItem();
            int length = childContainer.size();
            for (int i = 0; i < length; i++) {
                ContainerView view = childContainer.get(i);
                if (view != null) {
                    // Set again on each call, so reused containers follow the current layer's
                    // actions.
                    if ((actions != null) && (actions.size() > 0)) {
                        view.setParenClickListener(childClickListener);
                    } else {
                        view.setParenClickListener(null);
                    }
                    // The window is the current page and one on each side. In circular mode,
                    // sitting on a padding copy also loads the real pages the scroll handler is
                    // about to jump to: with seven positions, current 5 adds 1, 2 and 3, and
                    // current 1 adds 4, 5 and 6.
                    boolean visible = (i >= current - 1) && (i <= current + 1);
                    if (!visible && scrollCircular) {
                        if (current == length - 2) {
                            if ((i == 1) || (i == 2) || (i == 3)) {
                                visible = true;
                            }
                        } else if (current == 1) {
                            if ((i == length - 1) || (i == length - 2) || (i == length - 3)) {
                                visible = true;
                            }
                        }
                    }
                    // Loading runs on the executor; a visible page is first sized, using pageWidth
                    // against the layouter width when set, before layoutFinished and load.
                    if (isLoaded.get() && visible) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Layouter layouter = getLayouter();
                                if (layouter != null) {
                                    double w = layouter.getWidth();
                                    if (GalleryLayerView.this.pageWidth != null) {
                                        w = GalleryLayerView.this.pageWidth.getSize(w);
                                    }
                                    view.setWidthAndHeight(w, layouter.getHeight());
                                    view.layoutFinished();
                                    view.load();
                                }
                            }
                        });
                    } else {
                        // Each page outside the window, and each page while this layer is not
                        // loaded, is unloaded.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                view.unload();
                            }
                        });
                    }
                }
            }

            //check for auto page change
            if ((timerInterval > 0) && isLoaded.get()) {
                // A countdown already running is interrupted, so each page change starts a full
                // new interval.
                if (switchThread != null) {
                    switchThread.interrupt();
                }
                switchThread = autoSwitch();
                switchThread.start();
            }

            // Index listeners are re-checked on a new thread after each pass, so conditions on the
            // index follow the current page.
            if (indexListener.size() > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        for (LayerView view : indexListener) {
                            view.checkState();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Builds, without starting, a one-shot timer thread: it sleeps timerInterval seconds (2.5
     * gives 2500 ms), returns quietly when interrupted, and otherwise advances one page if the
     * layer is still loaded. The page change fires onPageSelected, whose enqueue starts the next
     * timer.
     */
    private Thread autoSwitch() {
        return new Thread() {
            @Override
            public void run() {
                try {
                    sleep((long) (timerInterval * 1000));
                } catch (InterruptedException e) {
                    return;
                }
                if (isLoaded.get()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goDelta(1, true);
                        }
                    });
                }
            }
        };
    }

    /**
     * Moves by delta pages, wrapping past the end: with 7 pages at position 6, +1 gives 0. In
     * circular mode, a landing on a padding copy is then corrected by the scroll handler.
     */
    private void goDelta(int delta, boolean smooth) {
        if ((activity != null) && (view != null) && (((CustomViewPager) view).getCurrentItem() >= 0) && (children.size() > 1)) {
            int count = children.size();
            int current = ((CustomViewPager) view).getCurrentItem();
            final int target = (current + delta) % count;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((CustomViewPager) view).setCurrentItem(target, smooth);
                }
            });
        }
    }

    /**
     * Turns a real item index into a pager position and scrolls there with animation; in circular
     * mode index 0 becomes position 2.
     */
    private void goToIndex(int index) {
        if ((activity != null) && (view != null) && (children.size() > 0)) {
            final int finalIndex;
            // A negative index counts back from children.size(). Without circular scrolling and
            // with 5 children, -1 becomes 4. In circular mode the two padding pages at each end
            // are skipped.
            if (index < 0) {
                if (scrollCircular && children.size() > 1) {
                    index -= 2;
                }
                // With seven positions in circular mode, -1 becomes -3 + 7 = 4, the last of three
                // real items.
                finalIndex = index + children.size();
            } else {
                if (scrollCircular && children.size() > 1) {
                    finalIndex = index + 2;
                } else {
                    finalIndex = index;
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((CustomViewPager) view).setCurrentItem(finalIndex, true);
                }
            });
        }
    }

    /**
     * Creates or reuses the container at position count and fills it from the item's source. It
     * returns the container only when it is newly added to childContainer; it returns null for
     * reused containers, a missing layout or source, unmatched types and when no layouter exists
     * yet.
     */
    private ContainerView addGalleryItem(GalleryItem item, int count) {
        String layoutName = item.getLayoutName();
        String dataSource = item.getDataSource();
        if ((layoutName != null) && (dataSource != null)) {
            String dataSourceType = SystemHelper.getNullable(item.getDataSourceType(), "url");

            ContainerView container = null;
            // Reuse keeps pages by position across rebuilds; the container then only gets a new
            // layout and context.
            if ((count >= 0) && (count < childContainer.size())) {
                container = childContainer.get(count);
            }
            switch (dataSourceType) {
                case "data":
                    // The dotted source, such as path.2, selects one object in the layer data as
                    // the page's data.
                    LayerContext context = new LayerContext(activity, backendService, node, parentNode, data.getJSONObject(dataSource.split("\\.")), parentView);

                    if (container == null) {
                        container = new ContainerView(context, layoutName);
                    } else {
                        container.loadLayout(context, layoutName);
                    }
                    break;
                case "child":
                    if (node != null) {
                        try {
                            final int index = Integer.parseInt(dataSource);
                            synchronized (this) {
                                // Locked against gotNode, which replaces node and drains
                                // waitingForNode under the same monitor.
                                if (node.getIsComplete()) {
                                    List<AFNode> nodes = node.getNodes();
                                    if ((index >= 0) && (index < nodes.size())) {
                                        AFNode childNode = nodes.get(index);
                                        // A complete node gives the child at the index, shown with
                                        // its preview data and with the node as parent.
                                        context = new LayerContext(activity, backendService, childNode, node, childNode.getPreviewData().toJSONObject(), parentView);
                                        if (container == null) {
                                            container = new ContainerView(context, layoutName);
                                        } else {
                                            container.loadLayout(context, layoutName);
                                        }
                                    }
                                } else {
                                    // An incomplete node gets an empty placeholder, recorded with
                                    // its index and layout so gotNode can load it later.
                                    context = new LayerContext(activity, backendService, null, node, new JSONObject(), parentView);
                                    if (container == null) {
                                        container = new ContainerView(context, layoutName);
                                    } else {
                                        container.loadLayout(context, layoutName);
                                    }
                                    waitingForNode.put(container, index);
                                    layoutNames.put(container, layoutName);
                                    updateNode();
                                }
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                    break;
            }
            if (container != null) {
                Layouter layouter = getLayouter();
                if (layouter != null) {
                    // New containers start at the full layouter width; enqueue and layoutFinished
                    // apply pageWidth later.
                    container.setWidthAndHeight(layouter.getWidth(), layouter.getHeight());
                    synchronized (this) {
                        // A container already present was reused, so only new ones are appended
                        // and have their views posted to the pager.
                        if (!childContainer.contains(container)) {
                            childContainer.add(container);
                            final View view = container.getView();
                            onUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    children.add(view);
                                    pagerAdapter.notifyDataSetChanged();
                                }
                            });
                            return container;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts one fetch of the current node by its URL and, when it arrives, loads each waiting
     * placeholder with its child's preview data.
     */
    private void updateNode() {
        synchronized (this) {
            // If a fetch is already being started, this returns at once.
            if (updating) {
                return;
            }
            updating = true;
        }
        if (node != null) {
            BackendService backendService = activity.getBackendService(null);
            if (backendService != null) {
                backendService.getNodeManager().getNode(new NetworkOptions(node.getUrl()), new NodeManager.NodeCallback() {
                    @Override
                    public void gotNode(AFNode newNode) {
                        synchronized (GalleryLayerView.this) {
                            node = newNode;
                            List<AFNode> nodes = newNode.getNodes();
                            // Placeholders whose index is beyond the fetched children keep their
                            // empty content; both maps are cleared either way.
                            for (ContainerView view : waitingForNode.keySet()) {
                                int index = waitingForNode.get(view);
                                String layout = layoutNames.get(view);
                                if ((index >= 0) && (index < nodes.size())) {
                                    if ((index >= 0) && (index < nodes.size())) {
                                        AFNode childNode = nodes.get(index);
                                        LayerContext context = new LayerContext(activity, backendService, childNode, newNode, childNode.getPreviewData().toJSONObject(), parentView);
                                        view.loadLayout(context, layout);
                                    }
                                }
                            }
                            waitingForNode.clear();
                            layoutNames.clear();
                            updating = false;
                        }
                    }

                    @Override
                    public void gotRedirect(String url) {
                        // A redirect answer goes to RedirectHandler, and no placeholder is filled.
                        RedirectHandler.redirect(url);
                    }
                });
            }
        }
        synchronized (this) {
            updating = false;
        }
    }

    /**
     * Exposes the pager to other classes in this package.
     */
    ViewPager getViewPager() {
        return (ViewPager) view;
    }

    /**
     * Recomputes the pager padding and the page sizes once the layout size is known.
     */
    @Override
    public void layoutFinished() {
        super.layoutFinished();
        final Layouter layouter = getLayouter();
        if ((layouter != null) && (activity != null)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        final double height = layouter.getHeight();
                        double f = layouter.getWidth();
                        double w = f;
                        if (GalleryLayerView.this.pageWidth != null) {
                            double left = 0;
                            if (GalleryLayerView.this.pageOffset != null) {
                                // Padding narrows each page: with width 400, a page width
                                // resolving to 300 and an offset resolving to 50, the padding is
                                // 50 on the left and 400 - 50 - 300 = 50 on the right. Without an
                                // offset all of the spare width goes to the right.
                                left = GalleryLayerView.this.pageOffset.getSize(f);
                            }
                            w = GalleryLayerView.this.pageWidth.getSize(f);
                            double right = f - left - w;
                            view.setPadding((int) left, 0, (int) right, 0);
                        } else {
                            view.setPadding(0, 0, 0, 0);
                        }
                        final double finalWidth = w;
                        // Containers are resized on a background thread under the lock that guards
                        // childContainer.
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (GalleryLayerView.this) {
                                    for (ContainerView view : childContainer) {
                                        view.setWidthAndHeight(finalWidth, height);
                                    }
                                }
                            }
                        }.start();
                    }
                }

            });
        }
    }

    @Override
    public void load(boolean force) {
        // Loads only once unless forced; enqueue then loads just the visible window.
        if (force || !isLoaded.get()) {
            super.load(force);
            enqueue();
        }
    }

    @Override
    public void unload() {
        // Every container is unloaded, not only the visible ones, and the pending timer is
        // interrupted.
        super.unload();
        for (int i = 0; i < childContainer.size(); i++) {
            final ContainerView view = childContainer.get(i);
            if (view != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        view.unload();
                    }
                });
            }
        }
        if (switchThread != null) {
            switchThread.interrupt();
            switchThread = null;
        }
    }

    @Override
    public void onDestroy() {
        // Destroys every container and stops the timer.
        super.onDestroy();
        for (int i = 0; i < childContainer.size(); i++) {
            ContainerView view = childContainer.get(i);
            view.onDestroy();
        }
        if (switchThread != null) {
            switchThread.interrupt();
            switchThread = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The first page that consumes back wins; otherwise the base class decides.
        for (LayerView view : childContainer) {
            if (view.onBackPressed()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void layerAction(JSON action) {
        // An action may hold several entries; each is matched by its type key, falling back to the
        // action key, and unknown types are ignored here. The whole action still goes to the base
        // class afterwards.
        List<JSON> list = action.toListJSON();
        for (JSON json : list) {
            String actionType = json.getString("type");
            if (actionType == null) {
                actionType = json.getString("action");
            }
            if (actionType != null) {
                switch (actionType) {
                    case "goLeft":
                        goDelta(-1, true);
                        break;
                    case "goRight":
                        goDelta(1, true);
                        break;
                    case "goToStart":
                        goToIndex(0);
                        break;
                    case "goToEnd":
                        goToIndex(-1);
                        break;
                    case "goToIndex":
                        // The target comes from params.index; a missing index does nothing.
                        Integer index = json.getInteger("params", "index");
                        if (index != null) {
                            goToIndex(index);
                        }
                        break;
                }
            }
        }
        super.layerAction(action);
    }

    /**
     * Runs every layer action in turn, with this view as the source.
     */
    private final View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Action action : actions) {
                AFEventHandling.handleAction(new EventContext(action.getAction(), action.getParam(), activity, parentView, node, GalleryLayerView.this));
            }
        }
    };

    /**
     * Registers nothing; gallery navigation is handled in layerAction.
     */
    @Override
    protected void registerActions() {
    }

    /**
     * Answers whether the current page matches a real index given as text, and registers the
     * caller so that enqueue re-checks it later; other fields go to the base class.
     */
    @Override
    protected boolean checkField(String field, String value, LayerView caller) {
        if (view != null) {
            if ("index".equals(field)) {
                indexListener.add(caller);
                try {
                    int index = ((CustomViewPager) view).getCurrentItem();
                    int i = Integer.parseInt(value);
                    int l = children.size();
                    // Padding pages are removed from both the position and the count: with seven
                    // positions, position 4 is real index 2 of 3.
                    if (scrollCircular && l > 1) {
                        index -= 2;
                        l -= 4;
                    }
                    // A negative value counts from the end: real index 2 of 3 also matches -1,
                    // since 2 - 3 = -1.
                    if (i < 0) {
                        index -= l;
                    }
                    return index == i;
                } catch (NumberFormatException ex) {
                    // A non-numeric value is logged and falls through to the base class.
                    Logger.e(ex, "Wrong index value: " + value);
                }
            }
        }
        return super.checkField(field, value, caller);
    }
}
