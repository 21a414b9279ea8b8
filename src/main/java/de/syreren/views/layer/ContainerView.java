/*
 * Hosts a set of child layer views in a FrameLayout nested in horizontal and vertical scroll
 * views, with optional pinch and double-tap zoom configured from a ContainerLayer. Children come
 * from a ContainerLayer's children, a plain layer list, or a named layout in the backend's
 * LayoutStore, which then reports changes through layoutChanged. addLayers only starts each
 * child's creation as a FutureTask; layout() later blocks on those futures, attaches the views on
 * the UI thread, repeats the child layouters until they settle and applies their params on the
 * main thread. The ready, layouting and sizeChanged flags make layout passes run one at a time,
 * and a request that arrives mid-pass becomes a follow-up pass. Name lookups walk this container's
 * children, nested finders and then the enclosing container or grid.
 */
package de.syreren.views.layer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.custom.MultiScrollHorizontal;
import de.syreren.custom.MultiScrollListener;
import de.syreren.custom.MultiScrollVertical;
import de.syreren.enums.LayerScroll;
import de.syreren.layers.Layer;
import de.syreren.layers.Layout;
import de.syreren.layers.LayoutStore;
import de.syreren.layers.subLayer.ContainerLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.form.FormLayerView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ContainerView extends LayerView implements LayoutStore.LayoutListener, LayerViewFinder {
    /**
     * Static, so every container shares these five threads; layout() uses them only as the
     * subscribeOn scheduler before switching to the main thread to apply child layout params.
     */
    private static final ExecutorService layoutPool = Executors.newFixedThreadPool(5);

    /**
     * Child views still being created, keyed by their layer; updateLayers blocks on these and
     * moves the results into layerToView, and addLayers cancels whatever is still here.
     */
    private final Map<Layer, FutureTask<LayerView>> layerToViewFuture = new ConcurrentHashMap<>();
    private final Map<Layer, LayerView> layerToView = new ConcurrentHashMap<>();
    /**
     * Same futures as layerToViewFuture, but only for layers with a non-null name; a later layer
     * with a repeated name replaces the earlier entry. getViewByName moves a resolved entry into
     * nameToView.
     */
    private final Map<String, FutureTask<LayerView>> nameToViewFuture = new ConcurrentHashMap<>();
    private final Map<String, LayerView> nameToView = new ConcurrentHashMap<>();
    /**
     * Futures not yet attached to frameLayout; layout() blocks on each, moves the view into
     * layerViews and then empties this list.
     */
    private final CopyOnWriteArrayList<FutureTask<LayerView>> layersFuture = new CopyOnWriteArrayList<>();
    /**
     * Children already added to frameLayout by layout(); loading, unloading, back presses and
     * activity results are forwarded only to these.
     */
    private final CopyOnWriteArrayList<LayerView> layerViews = new CopyOnWriteArrayList<>();
    /**
     * Layers of the current children in insertion order, the reference isCompatible compares new
     * lists against.
     */
    private final CopyOnWriteArrayList<Layer> layers = new CopyOnWriteArrayList<>();
    private final MultiScrollHorizontal scrollHorizontal;
    private final MultiScrollVertical scrollVertical;
    private final FrameLayout frameLayout;
    /**
     * Fired by a confirmed single tap in zoom mode instead of the view's own click;
     * setParenClickListener also passes it down to nested containers.
     */
    private View.OnClickListener parenClickListener;
    private LayerContext context;
    private int id = -1;
    /**
     * False while addLayers rebuilds the children, and stays false if addLayers ran without an
     * activity; layout() does nothing until it is true.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Held true for a whole layout pass, from the compareAndSet in layout() until the completion
     * callback, so only one pass runs at a time.
     */
    private final AtomicBoolean layouting = new AtomicBoolean(false);
    /**
     * Marks that another layout pass is needed: set by size changes, by layout requests that hit a
     * running pass, and after 20 unsettled iterations; consumed where layout() decides whether to
     * run again.
     */
    private final AtomicBoolean sizeChanged = new AtomicBoolean(false);

    private Layout activeLayout;
    private String layoutName;

    /**
     * Current zoom of frameLayout; setup resets it to 1, the pinch handler clamps it to
     * minScale..maxScale, and a double tap sets it straight to doubleTapScale or initialScale.
     */
    private double innerScale = 1.0;
    private double initialScale = 1.0;
    private double minScale = 1.0;
    private double maxScale = 1.0;
    private double doubleTapScale = 1.0;
    private LayerScroll scroll = LayerScroll.none;
    private boolean inLayeredView;

    /**
     * Set when the layer's double-tap scale is the word tappedLayer; a double tap then changes
     * nothing and returns false.
     */
    private boolean scaleToLayer = false;
    private boolean zoomable = false;
    /**
     * scaleCalled is set by each pinch callback and scaled by each scale() call; either one makes
     * the next onScrolled skip scrolling and clear both flags.
     */
    private boolean scaleCalled;
    private boolean scaled;
    /**
     * lastX and lastY follow the frameLayout pivot during a pinch, and scaleX and scaleY hold the
     * content point that was under the fingers when the pinch anchor was recorded.
     */
    private double lastX, lastY, scaleX, scaleY;


    //region Constructor

    @SuppressLint("InflateParams")
    ContainerView(LayerContext context, Layer layer) {
        super(context, layer);
        this.context = context;
        // Each constructor inflates the same layout with a null root and looks up the three views
        // before calling update or init, because setup calls registerScrollListener, which uses
        // scrollVertical.
        view = activity.getLayoutInflater().inflate(R.layout.layernew_container, null);
        frameLayout = (FrameLayout) view.findViewById(R.id.content);
        scrollHorizontal = (MultiScrollHorizontal) view.findViewById(R.id.horizontalScrollView);
        scrollVertical = (MultiScrollVertical) view.findViewById(R.id.verticalScrollView);
        // Dispatches on the layer type: a ContainerLayer supplies children directly, while any
        // other layer's value is taken as a layout name.
        update(context, layer);
    }

    @SuppressLint("InflateParams")
    ContainerView(LayerContext context, ContainerLayer layer) {
        super(context, layer);
        this.context = context;
        view = activity.getLayoutInflater().inflate(R.layout.layernew_container, null);
        frameLayout = (FrameLayout) view.findViewById(R.id.content);
        scrollHorizontal = (MultiScrollHorizontal) view.findViewById(R.id.horizontalScrollView);
        scrollVertical = (MultiScrollVertical) view.findViewById(R.id.verticalScrollView);
        init(layer);
    }

    @SuppressLint("InflateParams")
    public ContainerView(LayerContext context, String layoutName) {
        // Builds its children from the named layout in the backend's LayoutStore rather than from
        // a layer's children.
        super(context, new Layer());
        this.context = context;
        view = activity.getLayoutInflater().inflate(R.layout.layernew_container, null);
        frameLayout = (FrameLayout) view.findViewById(R.id.content);
        scrollHorizontal = (MultiScrollHorizontal) view.findViewById(R.id.horizontalScrollView);
        scrollVertical = (MultiScrollVertical) view.findViewById(R.id.verticalScrollView);
        update(context, layoutName);
    }

    @SuppressLint("InflateParams")
    ContainerView(LayerContext context, List<Layer> layers) {
        // Children come straight from the given list through update(context, layers).
        super(context, new Layer());
        this.context = context;
        view = activity.getLayoutInflater().inflate(R.layout.layernew_container, null);
        frameLayout = (FrameLayout) view.findViewById(R.id.content);
        scrollHorizontal = (MultiScrollHorizontal) view.findViewById(R.id.horizontalScrollView);
        scrollVertical = (MultiScrollVertical) view.findViewById(R.id.verticalScrollView);
        update(context, layers);
    }
//endregion

    public View.OnClickListener getParenClickListener() {
        return parenClickListener;
    }

    //region setup
    private void registerScrollListener() {
        // findViewById gives null when the inflated layout lacks that view; then no scroll or zoom
        // handling is installed.
        if (scrollVertical == null) {
            return;
        }
        // With scroll none, both the scroll listener and the touch forwarding on the outer view
        // are removed.
        if (scroll != LayerScroll.none) {
            scrollVertical.setExternalTouch(true);
            scrollVertical.setListener(new MultiScrollListener() {
                @Override
                public boolean onScrolled(int x, int y) {
                    if (!scaleCalled && !scaled) {
                        scroll(x, y);
                        scaled = false;
                        return true;
                    }
                    scaleCalled = false;
                    scaled = false;
                    return false;
                }

                @Override
                public boolean isMostLeft() {
                    return (scroll == LayerScroll.horizontal || scroll == LayerScroll.both)
                            && scrollHorizontal.getScrollX() == 0
                            && (innerScale <= 1 || frameLayout.getPivotX() == 0);
                }

                @Override
                public boolean isMostRight() {
                    return (scroll == LayerScroll.horizontal || scroll == LayerScroll.both)
                            && scrollHorizontal.getScrollX() + scrollHorizontal.getWidth() == frameLayout.getRight()
                            && (innerScale <= 1 || frameLayout.getPivotX() >= frameLayout.getWidth());
                }

                @Override
                public boolean isMostTop() {
                    return (scroll == LayerScroll.vertical || scroll == LayerScroll.both)
                            && scrollVertical.getScrollY() == 0
                            && (innerScale <= 1 || frameLayout.getPivotY() == 0);
                }

                @Override
                public boolean isMostBottom() {
                    return (scroll == LayerScroll.vertical || scroll == LayerScroll.both)
                            && scrollVertical.getScrollY() + scrollVertical.getHeight() == frameLayout.getBottom()
                            && (innerScale <= 1 || frameLayout.getPivotY() >= frameLayout.getHeight());
                }
            });

            // Detectors are created on the UI thread; without zoom both are set to null.
            if (zoomable) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollVertical.setScaleGestureDetector(new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                            @Override
                            public boolean onScale(ScaleGestureDetector detector) {
                                scaleCalled = true;
                                float mScaleFactor = detector.getScaleFactor();
                                // A factor of exactly 1 returns false with nothing applied,
                                // although scaleCalled has already been set.
                                if (mScaleFactor == 1) {
                                    return false;
                                }

                                // Clamps the step to 0.1..5, then the running scale to
                                // minScale..maxScale; when the clamp hits, the step becomes 1 so
                                // scale() applies no further jump. Example: innerScale 2.8,
                                // maxScale 3, step 1.2 gives 3.36, so innerScale becomes 3 and the
                                // step 1.
                                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
                                float focusX = detector.getFocusX();
                                float focusY = detector.getFocusY();

                                innerScale *= mScaleFactor;

                                if (innerScale < minScale) {
                                    innerScale = minScale;
                                    mScaleFactor = 1f;
                                } else if (innerScale > maxScale) {
                                    innerScale = maxScale;
                                    mScaleFactor = 1f;
                                }
                                scale(mScaleFactor, focusX, focusY, false);
                                return true;
                            }
                        }));

                        scrollVertical.setGestureDetector(new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent e) {
                                return false;
                            }

                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                double old = innerScale;
                                float x = e.getX();
                                float y = e.getY();
                                if (scaleToLayer) {
                                    return false;
                                } else if (innerScale < doubleTapScale) {
                                    if (innerScale > 1) {
                                        x = (float) (x / innerScale + frameLayout.getPivotX());
                                        y = (float) (y / innerScale + frameLayout.getPivotY());
                                    }
                                    innerScale = doubleTapScale;
                                } else {
                                    innerScale = initialScale;
                                }
                                scale(innerScale / old, x, y, true);
                                return true;
                            }

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                // Turns the tap into a click on the container view, sent to the
                                // parent listener if one was handed down.
                                if (parenClickListener != null) {
                                    parenClickListener.onClick(getView());
                                } else {
                                    getView().callOnClick();
                                }
                                return super.onSingleTapUp(e);
                            }
                        }));
                    }
                });
            } else {
                scrollVertical.setGestureDetector(null);
                scrollVertical.setScaleGestureDetector(null);
            }
            // Every touch on the outer view is handed to scrollVertical.customOnTouch, and its
            // result is returned as the touch result.
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return scrollVertical.customOnTouch(event);
                }
            });
        } else {
            scrollVertical.setListener(null);
            getView().setOnTouchListener(null);
        }
    }
    //endregion

    //region native Updates
    @Override
    public void update(LayerContext context, Layer layer) {
        // Updates the base layer state first, then rebuilds or refreshes the children; the else
        // branch loads the layer's value as a layout name via loadLayout.
        super.update(context, layer);
        this.context = context;
        if (layer instanceof ContainerLayer) {
            init((ContainerLayer) layer);
        } else {
            update(context, layer.getValue());
        }
    }

    public void update(LayerContext context, String layout) {
        // Zoom and scroll are reset to their defaults before loading, since no ContainerLayer is
        // available on this path.
        setup(null);
        loadLayout(context, layout);
    }

    public void update(LayerContext context, List<Layer> layers) {
        this.context = context;
        setup(null);
        // The same layers in the same order keep the existing views and only refresh them; any
        // difference destroys and recreates every child.
        if (isCompatible(layers)) {
            updateLayers();
        } else {
            removeLayers();
            addLayers(layers);
        }
        // Runs a layout pass on the calling thread; if ready is false it returns at once, and if a
        // pass is already running it only sets sizeChanged so that pass runs again.
        layout();
    }

    private void init(ContainerLayer layer) {
        setup(layer);
        List<Layer> children = layer.getChildren();
        if (isCompatible(children)) {
            updateLayers();
        } else {
            removeLayers();
            addLayers(children);
        }
        layout();
    }

    private void setup(ContainerLayer layer) {
        // A null layer gives a fixed 1.0 scale with no scrolling and no zoom.
        if (layer == null) {
            innerScale = 1.0;
            initialScale = 1.0;
            minScale = 1.0;
            maxScale = 1.0;
            doubleTapScale = 1.0;
            scaleToLayer = false;
            scroll = LayerScroll.none;
            zoomable = false;
        } else {
            innerScale = 1.0;
            // Missing scale values default to 1.0 via SystemHelper.getNullable.
            initialScale = SystemHelper.getNullable(layer.getInitialScale(), 1.0);
            minScale = SystemHelper.getNullable(layer.getMinScale(), 1.0);
            maxScale = SystemHelper.getNullable(layer.getMaxScale(), 1.0);
            String doubleTapScaleString =SystemHelper.getNullable(layer.getDoubleTapScale(),"1.0");
            // The double-tap scale is either the word tappedLayer, which turns off double-tap
            // zoom, or a number; text that fails to parse falls back to 1.0.
            if ("tappedLayer".equals(doubleTapScaleString)) {
                scaleToLayer = true;
                doubleTapScale = 1.0;
            } else {
                scaleToLayer = false;
                try {
                    doubleTapScale = Double.parseDouble(doubleTapScaleString);
                } catch (NumberFormatException e) {
                    doubleTapScale = 1.0;
                }
            }
            // Zoom is on whenever minScale or maxScale differs from 1, and zoom forces scrolling
            // on both axes; e.g. min 1 and max 3 give zoomable with scroll both, whatever the
            // layer's scroll setting.
            zoomable = minScale != 1.0 || maxScale != 1.0;
            scroll = zoomable ? LayerScroll.both : SystemHelper.getNullable(layer.getScroll(),LayerScroll.none);
        }
        // Keeps whether this container sits in a layered view, which setWidthAndHeight uses to
        // size frameLayout, then clears the flag on the shared context.
        inLayeredView = context.isInLayeredView();
        context.setInLayeredView(false);

        // Must run after the fields above are set, because it branches on scroll and zoomable.
        registerScrollListener();
    }

    private void scroll(final int x, final int y) {
        // All view changes are posted to the UI thread; with no activity the call does nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (frameLayout != null) {

                        // Vertical movement first scrolls the scroll view; once that is no longer
                        // possible, a zoomed view shifts its pivot instead and an unzoomed one
                        // recenters the pivot.
                        if (scroll == LayerScroll.vertical || scroll == LayerScroll.both) {
                            if (scrollVertical.canScrollVertically(y)) {
                                scrollVertical.scrollBy(0, y);
                            } else if (innerScale > 1) {
                                // move the zoom pivot once the scroll view can't scroll any further
                                float pivot = (float) (frameLayout.getPivotY() - y / (1 - innerScale));
                                // Example: innerScale 2, pivotY 100 and y 10 give 100 - 10 / (1 -
                                // 2) = 110; the result is clamped to 0..height.
                                if (pivot < 0) {
                                    pivot = 0;
                                } else if (pivot > frameLayout.getHeight()) {
                                    pivot = frameLayout.getHeight();
                                }
                                frameLayout.setPivotY(pivot);
                            } else {
                                frameLayout.setPivotX(frameLayout.getWidth() / 2f);
                                frameLayout.setPivotY(frameLayout.getHeight() / 2f);
                            }
                        }
                        // Horizontal movement mirrors the vertical case, except that an unzoomed
                        // view leaves the pivot unchanged here.
                        if (scroll == LayerScroll.horizontal || scroll == LayerScroll.both) {
                            if (scrollHorizontal != null && scrollHorizontal.canScrollHorizontally(x)) {
                                scrollHorizontal.scrollBy(x, 0);
                            } else if (innerScale > 1) {
                                float pivot = (float) (frameLayout.getPivotX() - x / (1 - innerScale));
                                if (pivot < 0) {
                                    pivot = 0;
                                } else if (pivot > frameLayout.getWidth()) {
                                    pivot = frameLayout.getWidth();
                                }
                                frameLayout.setPivotX(pivot);
                            }
                        }
                    }
                }
            });
        }
    }

    private void scale(final double factor, final float scaleCenterX, final float scaleCenterY, boolean tap) {
        // Dereferences the layouter without a null check; its width and height give the view
        // centre used to map the focus point.
        Layouter layouter = getLayouter();
        // The anchor is recorded only while scaled is false, i.e. at the start of a pinch or after
        // onScrolled cleared the flag: it is the content point under the focus at the old scale.
        // Example: width 400, focusX 300, old scale 2 and pivotX 200 give (300 - 200) / 2 + 200 =
        // 250.
        if (!scaled) {
            double beforeScale = innerScale / factor;
            lastX = frameLayout.getPivotX();
            lastY = frameLayout.getPivotY();
            scaleX = (float) ((scaleCenterX - layouter.getWidth() / 2) / beforeScale + lastX);
            scaleY = (float) ((scaleCenterY - layouter.getHeight() / 2) / beforeScale + lastY);
        }
        if (tap) {
            final double init = innerScale / factor;
            // Only zooming in moves the pivot to the tapped point; zooming out keeps the current
            // pivot.
            if (factor > 1f) {
                frameLayout.setPivotX(scaleCenterX);
                frameLayout.setPivotY(scaleCenterY);
            }
            // animates the scale from the previous value to innerScale
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The last frame writes innerScale exactly; earlier frames interpolate
                    // linearly from init toward init * factor, e.g. init 1 and factor 3 give 1 *
                    // (1 + 2 * 0.5) = 2 halfway.
                    if (interpolatedTime == 1f) {
                        frameLayout.setScaleX((float)innerScale);
                        frameLayout.setScaleY((float)innerScale);
                    } else {
                        float innerFactor = (float) (init * (1f + (factor - 1f)
                                * interpolatedTime));
                        frameLayout.setScaleX(innerFactor);
                        frameLayout.setScaleY(innerFactor);
                    }
                }
            };
            a.setDuration(250);
            frameLayout.startAnimation(a);
        } else {
            // Pinch path: dx and dy are how far the anchored content point has drifted from the
            // focus at the new scale; scrolling by them keeps that point under the fingers, and
            // the scale is then set directly without animation.
            double dx = scaleX - ((scaleCenterX - layouter.getWidth() / 2) / innerScale + lastX);
            double dy = scaleY - ((scaleCenterY - layouter.getHeight() / 2) / innerScale + lastY);
            lastX += dx;
            lastY += dy;
            scaled = false;
            scroll((int) dx, (int) dy);
            frameLayout.setScaleX((float) innerScale);
            frameLayout.setScaleY((float) innerScale);
        }
        // scaled stays true until onScrolled clears it, so later onScale calls in the same gesture
        // reuse the first anchor instead of recording a new one.
        scaled = true;
    }
//endregion

    private boolean isCompatible(List<Layer> layers) {
        // Order matters and equality is Layer.equals; two empty lists count as compatible, so an
        // empty container is neither refreshed nor rebuilt with any children.
        if (layers.size() != this.layers.size()) {
            return false;
        }

        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            if (!layer.equals(this.layers.get(i))) {
                return false;
            }
        }

        return true;
    }

    public void loadLayout(final LayerContext context, final String layoutName) {

        // Data and node are taken from the given context even when the backend is not ready yet.
        data = new JSON(context.getData());
        node = context.getNode();

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                ContainerView.this.loadLayout(context, layoutName);
            }
        };
        // The runnable repeats this call with the same arguments; if no backend service is
        // returned, nothing else happens now.
        BackendService backendService = activity.getBackendService(callback);

        if (backendService != null) {
            // The same layout name as before only refreshes the existing children with the new
            // data.
            if (layoutName.equals(this.layoutName)) {
                updateLayers();
            } else {
                final LayoutStore layoutStore = backendService.getLayoutStore();

                // Switching layouts moves the store listener from the old name to the new one;
                // registration runs on the executor while the current layout is read
                // synchronously.
                if (this.layoutName != null) {
                    layoutStore.deregisterListener(this.layoutName, this);
                }
                this.layoutName = layoutName;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        layoutStore.registerListener(layoutName, ContainerView.this);
                    }
                });
                Layout newLayout = layoutStore.getLayout(layoutName);
                // A layout not yet in the store leaves the current children unchanged; a layout
                // equal to the active one keeps the views and refreshes them.
                if (newLayout != null) {
                    if (newLayout.equals(activeLayout)) {
                        updateLayers();
                    } else {
                        activeLayout = newLayout;
                        removeLayers();
                        addLayers(activeLayout.getLayers());
                    }

                }
                // The layout pass is requested on the executor, after whichever child rebuild ran
                // above.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        layout();
                    }
                });
            }
        }
    }

    private void updateLayers(){
        // Blocks until each pending child is created and moves it into layerToView; a failed or
        // interrupted creation is skipped, and the clear below drops its future.
        for (Layer layer : layerToViewFuture.keySet()) {
            try {
                FutureTask<LayerView> item = layerToViewFuture.get(layer);
                if (item != null) {
                    layerToView.put(layer, item.get());
                }
            } catch (ExecutionException | InterruptedException e) {
            }
        }
        layerToViewFuture.clear();
        // One fresh context, naming this container, is shared by every updated child; each child
        // gets its layer merged with the current data.
        LayerContext context = new LayerContext(activity, backendService, node, parentNode, data.toJSONObject(), parentView);
        context.setContainer(this);
        for (Layer layer : layerToView.keySet()) {
            LayerView view = layerToView.get(layer);
            if (view != null) {
                Layer mergeLayer = mergeLayer(data, layer);
                view.update(context, mergeLayer);
            }
        }

        // State checks run in a second loop, after all children have been updated.
        for (LayerView view : layerToView.values()) {
            view.checkState();
        }
    }
    /**
     * Collects form layers among both pending and attached children, blocking on the pending ones;
     * walking into each child is done by addFormLayers.
     */
    public List<FormLayerView> getFormLayers(){
        List<FormLayerView> result = new ArrayList<>();
        getFormLayers(result);
        return result;
    }

    void getFormLayers(List<FormLayerView> forms) {
        try {
            for (FutureTask<LayerView> child : layersFuture) {
                try {
                    LayerView view = child.get();
                    addFormLayers(view, forms);
                } catch (ExecutionException | InterruptedException e) {
                }
            }
            for (LayerView view : layerViews) {
                addFormLayers(view, forms);
            }
        } catch (ConcurrentModificationException e) {
            // If the lists change during the walk, the caller gets an empty result rather than a
            // partial one.
            forms.clear();
        }
    }

    private void removeLayers() {
        // Destroys attached children and empties all child bookkeeping; removing their views from
        // frameLayout is posted to the UI thread. The layers list is left for addLayers to
        // replace.
        for (LayerView view : layerViews) {
            view.onDestroy();
        }
        layerToViewFuture.clear();
        layerToView.clear();
        nameToViewFuture.clear();
        nameToView.clear();
        layersFuture.clear();
        layerViews.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameLayout.removeAllViews();
            }
        });
    }

    private void addLayers(List<Layer> layers) {
        // Cleared first so a concurrent layout() skips the half-built state; if activity is null
        // it stays false and layout() keeps returning early.
        ready.set(false);
        if (activity != null) {
            for (LayerView view : layerViews) {
                view.onDestroy();
            }
            layerViews.clear();
            nameToView.clear();
            // Pending creations are cancelled, with interruption, before their maps are reset.
            for (Layer layer : layerToViewFuture.keySet()) {
                layerToViewFuture.get(layer).cancel(true);
            }
            layerToViewFuture.clear();
            layerToView.clear();
            this.layers.clear();
            for (String name : nameToViewFuture.keySet()) {
                nameToViewFuture.get(name).cancel(true);
            }

            // Each child's creation starts as a FutureTask from LayerView.getLayerView with a
            // shared context naming this container; layout() later blocks on these futures.
            LayerContext context = new LayerContext(activity, backendService, node, parentNode, data.toJSONObject(), parentView);
            context.setContainer(this);
            for (Layer layer : layers) {
                FutureTask<LayerView> childView = LayerView.getLayerView(context, layer);
                layerToViewFuture.put(layer, childView);
                String name = layer.getName();
                if (name != null) {
                    nameToViewFuture.put(name, childView);
                }
                layersFuture.add(childView);
                this.layers.add(layer);
            }
            // Only from here may layout() proceed; a pass is scheduled on the executor to attach
            // the new children.
            ready.set(true);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    layout();
                }
            });
        }
    }

    @Override
    public LayerView getViewByName(String name, LayerViewFinder callee) {
        if (name != null && name.equals(this.name)) {
            return this;
        }
        if (nameToView.containsKey(name)) {
            return nameToView.get(name);
        }
        // Blocks until the named child is created; if creation failed, the search falls through to
        // the nested lookups.
        if (nameToViewFuture.containsKey(name)) {
            try {
                LayerView view = nameToViewFuture.get(name).get();
                nameToView.put(name, view);
                nameToViewFuture.remove(name);
                return view;
            } catch (InterruptedException | ExecutionException e) {
            }
        }
        for (FutureTask<LayerView> f : layersFuture) {
            try {
                LayerView view = f.get();
                if (view != callee && (view instanceof LayerViewFinder)) {
                    view = ((LayerViewFinder) view).getViewByName(name, this);
                    if (view != null) {
                        return view;
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        }
        for (LayerView view : layerViews) {
            if (view != callee && (view instanceof LayerViewFinder)) {
                view = ((LayerViewFinder) view).getViewByName(name, this);
                if (view != null) {
                    return view;
                }
            }
        }

        // Only one of container and grid is asked, container first, and its answer is returned as
        // it is.
        if (container != null && container != callee) {
            return container.getViewByName(name, this);
        }

        if (grid != null && grid != callee) {
            return grid.getViewByName(name, this);
        }

        return null;
    }

    public FutureTask<LayerView> getViewByName(final String name) {
        // A null name yields null instead of a future.
        if (name == null) {
            return null;
        }
        // resolves dotted paths like "outer.inner" step by step
        FutureTask<LayerView> result = new FutureTask<>(new Callable<LayerView>() {
            @Override
            public LayerView call() {

                // Each segment is looked up inside the view found for the previous one, starting
                // at this container; e.g. outer.inner finds outer, then asks outer for inner. The
                // walk stops at a view that is not a LayerViewFinder.
                String[] parts = name.split("\\.");
                LayerView result = ContainerView.this;
                for (String part : parts) {
                    if (result == null || !(result instanceof LayerViewFinder)) {
                        break;
                    }
                    result = ((LayerViewFinder) result).getViewByName(part, ContainerView.this);

                }

                return result;
            }
        });
        // Runs on the executor and returns at once; callers block on the future for the result.
        executor.execute(result);
        return result;
    }

    //region Layout
    public void setWidthAndHeight(final double width, final double height) {
        // With no layouter yet, the new size is ignored.
        Layouter layouter = getLayouter();
        if (layouter == null) {
            return;
        }
        // Compares against the current size truncated to int, so a current 300.7 against a new 300
        // counts as unchanged and triggers no layout.
        if ((int) layouter.getHeight() != height || (int) layouter.getWidth() != width) {
            layouter.setCalculatedWidth(width);
            layouter.setCalculatedHeight(height);
            sizeChanged.set(true);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    layout();
                }
            });

            // Inside a layered view, frameLayout also gets the new size as its minimum, set on the
            // UI thread.
            if(activity != null && inLayeredView){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(frameLayout != null) {
                            frameLayout.setMinimumHeight((int) height);
                            frameLayout.setMinimumWidth((int) width);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isHidden() {
        // With exactly one child, pending or attached, the container takes that child's hidden
        // state, running its state check first if it has not run; with none or several it counts
        // as visible unless hidden itself.
        if (super.isHidden()) {
            return true;
        }
        if (layerViews.size() + layersFuture.size() == 1) {
            LayerView view = null;
            if (layersFuture.size() == 1) {
                try {
                    // Blocks until the single pending child exists; if that creation failed, an
                    // attached child is used when it is the single one.
                    view = layersFuture.get(0).get();
                } catch (ExecutionException | InterruptedException e) {
                }
            }
            if (view == null && layerViews.size() == 1) {
                view = layerViews.get(0);
            }
            if (view != null) {
                if (!view.isStateChecked()) {
                    view.checkState();
                }
                return view.isHidden();
            }
        }
        return false;
    }

    public void layout() {
        // Does nothing before addLayers has finished registering children.
        if (!ready.get()) {
            return;
        }
        // A request during a running pass only marks sizeChanged; the running pass sees the flag
        // and runs again.
        if (!layouting.compareAndSet(false, true)) {
            sizeChanged.set(true);
            return;
        }
        Layouter layouter = getLayouter();
        if (layouter == null) {
            layouting.set(false);
            return;
        }
        // A zero width or height skips the pass; if a size change arrived meanwhile, another pass
        // is scheduled to try again.
        if (layouter.getHeight() * layouter.getWidth() == 0) {
            layouting.set(false);
            boolean again = sizeChanged.compareAndSet(true, false);
            if (again) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        layout();
                    }
                });
            }

            return;
        }
        if (layersFuture.size() > 0) {
            final AtomicInteger adding = new AtomicInteger(0);
            // Blocks on each pending child, adds it to layerViews, loads it if this container is
            // loaded or should load, and posts its view to frameLayout on the UI thread; a failed
            // creation is logged and skipped.
            for (FutureTask<LayerView> layerFuture : layersFuture) {
                try {
                    final LayerView layer = layerFuture.get();

                    if(alwaysClicked != null){
                        layer.setAlwaysClicked(alwaysClicked);
                    }

                    layerViews.add(layer);
                    if (shouldLoad || isLoaded.get()) {
                        layer.load();
                    }
                    // Counts views posted but not yet added; the UI-thread runnable decrements it
                    // once the view is in frameLayout.
                    adding.incrementAndGet();

                    final View view = layer.getView();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                frameLayout.addView(view);
                            }
                            adding.decrementAndGet();
                        }
                    });
                } catch (InterruptedException | ExecutionException e1) {
                    Logger.e(e1, "Error during get view");
                }
            }

            // The pending list is emptied once every future has been handed over, so the next pass
            // does not attach the same views again.
            layersFuture.clear();

            // wait until the UI thread has added all child views
            while (adding.get() > 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        boolean changed = true;
        // Layout params are read once per child; a child without params is left out of both the
        // iteration and the final apply step.
        final Map<LayerView, FrameLayout.LayoutParams> paramsMap = new HashMap<>();
        for (LayerView layer : layerViews) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getView().getLayoutParams();
            if (params != null) {
                paramsMap.put(layer, params);
            }
        }
        // repeat the child layout until nothing changes, at most 20 passes
        int run = 0;
        while (changed && run < 20) {
            run++;
            changed = false;
            for (LayerView layer : layerViews) {
                FrameLayout.LayoutParams params = paramsMap.get(layer);
                if (params == null) {
                    continue;
                }
                Layouter childLayouter = layer.getLayouter();
                // A child layouter returns true when it changed something, which forces another
                // iteration over all children.
                if (childLayouter != null && childLayouter.layout(params, activity.getSystemHelper())) {
                    changed = true;
                }
            }
            // A size change during the loop also forces another iteration.
            if (sizeChanged.compareAndSet(true, false)) {
                changed = true;
            }
        }

        // If 20 iterations did not settle, sizeChanged is set so the completion callback schedules
        // a whole new pass.
        if (run >= 20) {
            sizeChanged.set(true);
        }

        // Params are applied per child on the main thread, then layoutFinished runs for that child
        // on the executor; the emission itself starts on layoutPool.
        Observable.from(layerViews).subscribeOn(Schedulers.from(layoutPool)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LayerView>() {
                    @Override
                    public void call(final LayerView layerView) {
                        FrameLayout.LayoutParams params = paramsMap.get(layerView);
                        if (params != null) {
                            layerView.getView().setLayoutParams(params);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    layerView.layoutFinished();
                                }
                            });
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.e(throwable, "Error during layout");
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // On completion the layouting lock is released; a pending size change
                        // schedules another pass, otherwise a LayeredView parent is told this
                        // subtree is done.
                        boolean again = sizeChanged.compareAndSet(true, false);
                        ContainerView.this.layouting.set(false);
                        if (again) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    layout();
                                }
                            });

                        } else {

                            if (parentView != null && (parentView instanceof LayeredView)) {
                                ((LayeredView) parentView).subViewFinished();
                            }
                        }
                    }
                });
    }

    @Override
    public void layoutFinished() {
        // Once this container's own layout is done, its children are laid out again against the
        // new size.
        super.layoutFinished();
        layout();
    }

    //endregion

    //region loading

    private void loadChildren(boolean force) {
        // Only attached children are loaded here; pending ones are loaded by layout() when
        // attached, if this container is loaded or should load by then.
        for (LayerView view : layerViews) {
            view.load(force);
        }
    }

    @Override
    public void load(boolean force) {
        // Loads only when forced or not loaded yet, and passes force on to the children.
        if (force || !isLoaded.get()) {
            super.load(force);
            loadChildren(force);
        }
    }

    @Override
    public void unload() {
        // Children are unloaded on the executor, after this container's own unload.
        if (isLoaded.get()) {
            super.unload();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (LayerView view : layerViews) {
                        view.unload();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Store deregistration and child teardown run on the executor after the base teardown.
        super.onDestroy();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (layoutName != null && backendService != null) {
                    backendService.getLayoutStore().deregisterListener(layoutName, ContainerView.this);
                }
                for (LayerView view : layerViews) {
                    view.onDestroy();
                }
                layerToViewFuture.clear();
                layerToView.clear();
                nameToViewFuture.clear();
                nameToView.clear();
                layersFuture.clear();
                layerViews.clear();
            }
        });
    }

    //endregion

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    void beginChange() {
        // beginChange and endChange are passed to the grid when there is one and ignored
        // otherwise.
        if (grid != null) {
            grid.beginChange();
        }
    }

    void endChange() {
        if (grid != null) {
            grid.endChange();
        }
    }



    /**
     * Returns the live list, which addLayers clears and refills.
     */
    public List<Layer> getLayers() {
        return layers;
    }

    public LayerContext getContext() {
        return context;
    }

    void setParenClickListener(View.OnClickListener parenClickListener) {
        // Handed down only to attached children that are ContainerViews, and by them further down.
        this.parenClickListener = parenClickListener;
        for (LayerView view : layerViews) {
            if (view == null || !(view instanceof ContainerView)) {
                continue;
            }
            ((ContainerView) view).setParenClickListener(parenClickListener);
        }
    }

    @Override
    protected void registerActions() {
        // Base actions are registered only when zoom is off or the double-tap scale is 0;
        // otherwise single taps are handled by the gesture detector from registerScrollListener.
        if(!zoomable || doubleTapScale == 0){
            super.registerActions();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The first child that consumes the back press ends the search; otherwise the container
        // itself decides.
        for(LayerView layer : layerViews){
            if(layer.onBackPressed()){
                return true;
            }
        }
        return super.onBackPressed();
    }


    @Override
    public void layoutChanged(Layout layout) {
        if (layout != null) {
            update(this.context, layout.getLayers());
        }
    }

    @Override
    public void setAlwaysClicked(View alwaysClicked) {
        // Passed to attached children too; pending ones receive it in layout() when they are
        // attached.
        super.setAlwaysClicked(alwaysClicked);
        for(LayerView layerView : layerViews){
            layerView.setAlwaysClicked(alwaysClicked);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to every attached child after this container has handled it.
        super.onActivityResult(requestCode, resultCode, data);
        for (LayerView layerView : layerViews) {
            layerView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
