/*
 * Wraps one layer's content view in a FrameLayout that also holds an optional border and a
 * clickable overlay, and shows or hides that frame according to the layer's named states. The
 * static getLayerView merges data-bound fields into a layer, picks the matching subclass by layer
 * type, and builds it on the shared executor when called from the main thread. The expected order
 * is: construct (which runs init), getView to build the frame once, layoutFinished to mark layout
 * done and replay any deferred load, then load/unload. checkState evaluates the layer's
 * conditions, some of which read other layers' states, app state or form values, and switchState
 * applies the result. switchState serialises changes through stateChanging and then re-checks
 * every layer that registered itself as a listener of this one.
 */
package de.syreren.views.layer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AppState;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.EventCondition;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.LayerCondition;
import de.syreren.layers.LayerConditionParameter;
import de.syreren.layers.LayerState;
import de.syreren.layers.enums.LayerConditionType;
import de.syreren.layers.enums.LayerType;
import de.syreren.layers.subLayer.AgendaLayer;
import de.syreren.layers.subLayer.ColorLayer;
import de.syreren.layers.subLayer.ContainerLayer;
import de.syreren.layers.subLayer.GalleryLayer;
import de.syreren.layers.subLayer.GridLayer;
import de.syreren.layers.subLayer.ImageLayer;
import de.syreren.layers.subLayer.InsertLayer;
import de.syreren.layers.subLayer.LevelLayer;
import de.syreren.layers.subLayer.MapLayer;
import de.syreren.layers.subLayer.PaginationLayer;
import de.syreren.layers.subLayer.RulerLayer;
import de.syreren.layers.subLayer.TextLayer;
import de.syreren.layers.subLayer.VideoLayer;
import de.syreren.layers.subLayer.WebLayer;
import de.syreren.layers.subLayer.form.BarcodeLayer;
import de.syreren.layers.subLayer.form.CheckBoxLayer;
import de.syreren.layers.subLayer.form.DatePickerLayer;
import de.syreren.layers.subLayer.form.FormLayer;
import de.syreren.layers.subLayer.form.PickerLayer;
import de.syreren.layers.subLayer.form.SegmentedLayer;
import de.syreren.layers.subLayer.form.SelectBoxLayer;
import de.syreren.layers.subLayer.form.SliderLayer;
import de.syreren.layers.subLayer.form.TextBoxLayer;
import de.syreren.layers.subLayer.form.TouchLayer;
import de.syreren.net.AFJSONObject;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.ReplaceHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.AFItem;
import de.syreren.views.AFView;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.form.BarcodeLayerView;
import de.syreren.views.layer.form.CameraLayerView;
import de.syreren.views.layer.form.CheckBoxLayerView;
import de.syreren.views.layer.form.DatePickerLayerView;
import de.syreren.views.layer.form.FormLayerView;
import de.syreren.views.layer.form.SegmentedLayerView;
import de.syreren.views.layer.form.SelectBoxLayerView;
import de.syreren.views.layer.form.SliderLayerView;
import de.syreren.views.layer.form.TextBoxLayerView;
import de.syreren.views.layer.form.TouchLayerView;
import de.syreren.views.layer.form.picker.PickerLayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base layer view; subclasses assign view and override the no-op hooks setValue, sizeChanged,
 * onBackPressed and onActivityResult, and a plain LayerView is used as fallback when no subclass
 * matches.
 */
public class LayerView {

    /**
     * When set, the overlay click handler calls callOnClick on this view before dispatching this
     * layer's own actions.
     */
    protected View alwaysClicked;
    protected ContainerView container;
    GridLayerView grid;

    /**
     * One cached pool shared by every LayerView; it builds LayerViews requested on the main
     * thread, runs click actions and re-checks state listeners, so tasks from different layers may
     * run concurrently.
     */
    protected static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The view handed out by getView; children are stacked content view, then border, then
     * overlay, so the overlay is drawn on top and receives touches.
     */
    private final FrameLayout frameLayout;
    protected final NodeActivity activity;
    protected final BackendService backendService;
    /**
     * Full-size top view that takes clicks and shows touch feedback; setVisibility shows it only
     * when the layer has actions.
     */
    protected final View overlay;
    protected JSON data;
    protected View view;
    /**
     * Set when load is called before the first layout; layoutFinished reads it and replays the
     * load, using shouldLoadForce for the force flag.
     */
    boolean shouldLoad;
    private boolean shouldLoadForce;
    protected String name;
    private Layer layer;
    protected AFNode node;
    protected AFNode parentNode;
    protected AFView parentView;
    protected AtomicBoolean isLoaded = new AtomicBoolean(false);
    /**
     * Guards getView so the frame's children are added exactly once, however often getView is
     * called.
     */
    private final AtomicBoolean added = new AtomicBoolean(false);
    /**
     * Becomes true in layoutFinished; until then load only records the request and setVisibility
     * keeps the frame GONE.
     */
    private final AtomicBoolean initiallyLayouted = new AtomicBoolean(false);

    private Layouter layouter;
    /**
     * Base opacity and hidden flag from the layer; currentOpacity and currentlyHidden hold the
     * values after the active state is applied.
     */
    private double opacity;
    private boolean hidden;
    /**
     * Fallback state name used by checkState when no condition matches; init sets it to "default"
     * when the layer gives none.
     */
    private String state;
    private Map<String, LayerState> states;
    private List<LayerCondition> conditions;
    protected List<Action> actions;

    /**
     * Stays null until switchState first applies a state; init treats a non-null value as "already
     * switched" and then does not switch again on update.
     */
    private String currentState;
    /**
     * Callback handed to AppState by appState conditions; load turns it on and unload turns it
     * off, and while active each new value re-runs checkState.
     */
    private final AtomicBoolean stateCallbackActive = new AtomicBoolean(true);
    private final AppState.StateCallback stateCallback = new AppState.StateCallback() {
        @Override
        public boolean isActive() {
            return stateCallbackActive.get();
        }

        @Override
        public void newState(String value) {
            checkState();
        }
    };
    /**
     * Layers whose conditions read this layer's state, added through checkField or getState; each
     * is re-checked after every state switch. Access is synchronised on the list itself.
     */
    private final List<LayerView> stateListeners = new ArrayList<>();
    /**
     * Used as a lock for switchState: a thread claims it with compareAndSet and waits on its
     * monitor while another thread holds it.
     */
    private final AtomicBoolean stateChanging = new AtomicBoolean(false);
    /**
     * Boxed so null marks "not yet initialised"; init fills them on the first run, and isHidden
     * unboxes them.
     */
    private Double currentOpacity;
    private Boolean currentlyHidden;
    private boolean feedbackEnabled;
    private View borderView;
    /**
     * False until checkState has run once; isHidden reports true until then, so nothing is shown
     * before the first state evaluation.
     */
    private boolean stateChecked = false;
    /**
     * Subclasses set this to have the content view wrap its height and sit vertically centred
     * instead of filling the frame.
     */
    protected boolean centerVertical = false;

    public NodeActivity getActivity() {
        return activity;
    }

    public AFView getParentView() {
        return parentView;
    }

    /**
     * create a LayerView for a certain type
     *
     * @param context LayerContext
     * @param layer   Layer
     */
    public LayerView(LayerContext context, Layer layer) {
        // The overlay and frame are created before init runs, because init may register actions
        // that configure the overlay.
        activity = context.getActivity();
        backendService = context.getBackendService();

        parentView = context.getView();

        frameLayout = new FrameLayout(activity);

        overlay = new View(activity);

        init(context, layer);
    }

    /**
     * set a view which should be clicked if this one is clicked
     *
     * @param alwaysClicked View
     */
    public void setAlwaysClicked(View alwaysClicked) {
        this.alwaysClicked = alwaysClicked;
    }

    /**
     * set the container containing this LayerView
     *
     * @param container ContainerView
     */
    public void setContainer(ContainerView container) {
        this.container = container;
    }

    /**
     * set the grid containing this LayerView
     *
     * @param grid GridLayerView
     */
    public void setGrid(GridLayerView grid) {
        this.grid = grid;
    }

    public boolean isStateChecked() {
        return stateChecked;
    }

    /**
     * reinitiallize this LayerView
     *
     * @param context LayerContext
     * @param layer   Layer
     */
    public void update(LayerContext context, Layer layer) {
        // Re-runs init with the new layer; an equal layer keeps its Layouter, and an already
        // applied state is kept rather than switched again.
        init(context, layer);
    }

    /**
     * get the view of this LayerView
     *
     * @return View (can also be a layouted container view)
     */
    public View getView() {
        // The frame is returned at once while children are added later on the UI thread, so a
        // caller may briefly hold an empty frame.
        if (added.compareAndSet(false, true)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Subclasses that never set view get an empty placeholder, so the frame always
                    // has a content child for layout.
                    if (view == null) {
                        if (activity != null) {
                            view = new View(activity);
                            //if no view was provided we just add a dummy a empty view (we need something to display)
                            Logger.w("Dummy view used");
                        }
                    }

                    if (view != null) {
                        // Content starts invisible; setVisibility reveals it only after the
                        // initial layout and a state check.
                        view.setVisibility(View.INVISIBLE); //set the view invisible initially
                    }

                    // Centred mode: full width, height wrapping the content, gravity
                    // CENTER_VERTICAL; otherwise the content fills the frame with zero margins.
                    if (centerVertical) {
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = 0;
                        layoutParams.leftMargin = 0;

                        layoutParams.gravity = Gravity.CENTER_VERTICAL;

                        frameLayout.addView(view, layoutParams);
                    } else {
                        final FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        flayoutParams.bottomMargin = 0;
                        flayoutParams.rightMargin = 0;
                        flayoutParams.topMargin = 0;
                        flayoutParams.leftMargin = 0;

                        frameLayout.addView(view, flayoutParams);
                    }

                    // A border is drawn only for a positive width: a stroked rectangle whose width
                    // is converted from pt to px and whose colour is parsed with "#000000" passed
                    // alongside the layer's colour. It stays invisible until setVisibility shows
                    // it.
                    if (layer.getBorderWidth() > 0) {
                        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
                        drawable.getPaint().setColor(SystemHelper.parseColor(layer.getBorderColor(), "#000000"));
                        drawable.getPaint().setStyle(Paint.Style.STROKE);
                        drawable.getPaint().setStrokeWidth(SystemHelper.PtToPx(activity, (float) layer.getBorderWidth()));

                        borderView = new View(activity);
                        borderView.setVisibility(View.INVISIBLE);
                        borderView.setBackgroundDrawable(drawable);

                        frameLayout.addView(borderView);
                    }

                    // Added last so it lies above the content and border and catches clicks across
                    // the whole frame.
                    final FrameLayout.LayoutParams olayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    olayoutParams.bottomMargin = 0;
                    olayoutParams.rightMargin = 0;
                    olayoutParams.topMargin = 0;
                    olayoutParams.leftMargin = 0;

                    frameLayout.addView(overlay, olayoutParams);
                }
            });
        }

        return frameLayout;
    }

    public Layouter getLayouter() {
        return layouter;
    }

    public boolean isHidden() {
        // Hidden while the state is unchecked, while currentlyHidden is set, or when opacity is
        // zero or below; for example, a state giving opacity 0 makes setVisibility set the frame
        // to GONE.
        return (!stateChecked) || (currentlyHidden || currentOpacity <= 0);
    }

    /**
     * create the matching LayerView for the given layer
     *
     * @param context   LayerContext
     * @param baseLayer Layer
     * @return FutureTask<LayerView>
     */
    static FutureTask<LayerView> getLayerView(final LayerContext context, final Layer baseLayer) {
        // The returned task resolves to the view; callers use get(), which blocks until
        // construction has finished.
        FutureTask<LayerView> layerViewTask = new FutureTask<>(new Callable<LayerView>() {
            @Override
            public LayerView call() {
                // Data-bound fields are merged first (from a copy of the context data), so the
                // type switch and the subclass see the merged layer.
                Layer layer = mergeLayer(new JSON(context.getData()), baseLayer);

                NodeActivity activity = context.getActivity();

                String value;
                LayerType type;

                type = layer.getType();

                value = layer.getValue();
                // The value text is passed through ReplaceHelper, with the activity and parent
                // view, before it is written back into the layer.
                value = ReplaceHelper.replaceInString(activity, value, true, context.getView());
                layer.setValue(value);

                LayerView layerView = null;

                // Each case builds its subclass only when baseLayer is of the matching Layer
                // class; otherwise layerView stays null and the plain LayerView fallback below is
                // used. camera accepts any FormLayer, layout needs no subclass, and picker goes
                // through PickerLayerView.getLayer.
                switch (type) {
                    case map:
                        if (baseLayer instanceof MapLayer) {
                            layerView = new MapLayerView(context, (MapLayer) layer);
                        }
                        break;
                    case agenda:
                        if (baseLayer instanceof AgendaLayer) {
                            layerView = new AgendaLayerView(context, (AgendaLayer) layer);
                        }
                        break;
                    case container:
                        if (baseLayer instanceof ContainerLayer) {
                            layerView = new ContainerView(context, (ContainerLayer) layer);
                        }
                        break;
                    case grid:
                        if (baseLayer instanceof GridLayer) {
                            layerView = new GridLayerView(context, (GridLayer) layer);
                        }
                        break;
                    case color:
                        if (baseLayer instanceof ColorLayer) {
                            layerView = new ColorLayerView(context, (ColorLayer) layer);
                        }
                        break;
                    case image:
                        if (baseLayer instanceof ImageLayer) {
                            layerView = new ImageLayerView(context, (ImageLayer) layer);
                        }
                        break;
                    case text:
                        if (baseLayer instanceof TextLayer) {
                            layerView = new TextLayerView(context, (TextLayer) layer);
                        }
                        break;
                    case picker:
                        if (baseLayer instanceof PickerLayer) {
                            layerView = PickerLayerView.getLayer(context, (PickerLayer) layer);
                        }
                        break;
                    case segmented:
                        if (baseLayer instanceof SegmentedLayer) {
                            layerView = new SegmentedLayerView(context, (SegmentedLayer) layer);
                        }
                        break;
                    case video:
                        if (baseLayer instanceof VideoLayer) {
                            layerView = new VideoLayerView(context, (VideoLayer) layer);
                        }
                        break;
                    case ruler:
                        if (baseLayer instanceof RulerLayer) {
                            layerView = new RulerLayerView(context, (RulerLayer) layer);
                        }
                        break;
                    case level:
                        if (baseLayer instanceof LevelLayer) {
                            layerView = new LevelLayerView(context, (LevelLayer) layer);
                        }
                        break;
                    case touch:
                        if (baseLayer instanceof TouchLayer) {
                            layerView = new TouchLayerView(context, (TouchLayer) layer);
                        }
                        break;
                    case textBox:
                        if (baseLayer instanceof TextBoxLayer) {
                            layerView = new TextBoxLayerView(context, (TextBoxLayer) layer);
                        }
                        break;
                    case camera:
                        if (baseLayer instanceof FormLayer) {

                            layerView = new CameraLayerView(context, (FormLayer) layer);
                        }
                        break;
                    case web:
                        if (baseLayer instanceof WebLayer) {
                            layerView = new WebLayerView(context, (WebLayer) layer);
                        }
                        break;
                    case checkBox:
                        if (baseLayer instanceof CheckBoxLayer) {
                            layerView = new CheckBoxLayerView(context, (CheckBoxLayer) layer);
                        }
                        break;
                    case selectBox:
                        if (baseLayer instanceof SelectBoxLayer) {
                            layerView = new SelectBoxLayerView(context, (SelectBoxLayer) layer);
                        }
                        break;
                    case datePicker:
                        if (baseLayer instanceof DatePickerLayer) {
                            layerView = new DatePickerLayerView(context, (DatePickerLayer) layer);
                        }
                        break;
                    case slider:
                        if (baseLayer instanceof SliderLayer) {
                            layerView = new SliderLayerView(context, (SliderLayer) layer);
                        }
                        break;
                    case pagination:
                        if (baseLayer instanceof PaginationLayer) {
                            layerView = new PaginationLayerView(context, (PaginationLayer) layer);
                        }
                        break;
                    case layout:
                        layerView = new ContainerView(context, layer);
                        break;
                    case gallery:
                        if (baseLayer instanceof GalleryLayer) {
                            layerView = new GalleryLayerView(context, (GalleryLayer) layer);
                        }
                        break;
                    case insert:
                        if (baseLayer instanceof InsertLayer) {
                            layerView = new InsertLayerView(context, (InsertLayer) layer);
                        }
                        break;
                    case barcode:
                        if (baseLayer instanceof BarcodeLayer) {
                            layerView = new BarcodeLayerView(context, (BarcodeLayer) layer);
                        }
                        break;
                    case unvisited:
                        // A container is built only when the shared preference "lastVisited_" plus
                        // the prepared node URL is absent or 0; a recorded visit leaves layerView
                        // null, which yields a plain LayerView.
                        String url = context.getActivity().getSystemHelper().prepareUrl(context.getActivity(), context.getNode().getUrl());
                        long lastVisited = SystemHelper.GetSharedPrefLong(context.getActivity(), "lastVisited_" + url, 0);

                        if (lastVisited == 0)
                            layerView = new ContainerView(context, layer);
                        break;
                    default:
                        break;
                }

                if (layerView == null) {
                    //fallback for e.g., layers with no type or no suitable LayerView found
                    layerView = new LayerView(context, layer);
                }

                return layerView;
            }
        }
        );

        // On the main thread construction is handed to the executor so the UI thread is not
        // blocked; on any other thread the task runs inline, so get() returns at once. Before API
        // 23 Looper.isCurrentThread is not available, so the thread objects are compared instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Looper.getMainLooper().isCurrentThread()) {
                executor.execute(layerViewTask);
            } else {
                layerViewTask.run();
            }
        } else {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                executor.execute(layerViewTask);
            } else {
                layerViewTask.run();
            }
        }

        return layerViewTask;
    }

    /**
     * Shared by the constructor and update; it refreshes references and properties and, unless the
     * layer is hidden for empty data, applies the initial state and registers actions.
     */
    private void init(final LayerContext context, final Layer layer) {
        boolean similarLayer = false;

        if (this.layer != null) {
            // An equal layer keeps the existing Layouter; any other layer, or the first init, gets
            // a new one.
            similarLayer = this.layer.equals(layer);
        }

        this.layer = layer;
        container = context.getContainer();
        grid = context.getGrid();
        data = new JSON(context.getData());
        node = context.getNode();
        parentNode = context.getParentNode();

        name = layer.getName();

        if (!similarLayer) {
            layouter = new Layouter(this, container, layer);
        }

        //opacity
        opacity = layer.getOpacity();
        // currentOpacity is seeded only once, so an update keeps any opacity set by a state;
        // currentlyHidden is reset whenever the layer's hidden flag changes, e.g. an update
        // turning hidden from false to true forces currentlyHidden true.
        if (currentOpacity == null)
            currentOpacity = opacity;

        //hidden
        final boolean oldHidden = hidden;
        hidden = layer.isHidden();
        if ((currentlyHidden == null) || hidden != oldHidden)
            currentlyHidden = hidden;

        boolean switched = false;
        if (null != currentState)
            switched = true;

        state = SystemHelper.getNullable(layer.getState(), "default");
        states = layer.getStates();
        conditions = layer.getConditions();
        actions = layer.getAction();
        // Touch feedback defaults to enabled when the layer leaves it unset.
        feedbackEnabled = SystemHelper.getNullable(layer.isTouchFeedback(), true);

        // The key is extended with ".value" and split on dots as a path; for "user.name" the path
        // is user → name → value. A missing or empty value hides the layer, drops its states,
        // resets state to "default", and skips the state switch and action registration.
        String hideIfDataKeyEmpty = layer.getHideIfDataKeyEmpty();
        boolean hideInit = false;
        if (hideIfDataKeyEmpty != null) {
            hideIfDataKeyEmpty += ".value";
            String value = data.getString(hideIfDataKeyEmpty.split("\\."));
            if ((value == null) || (value.length() == 0)) {
                hidden = true;
                currentlyHidden = true;
                hideInit = true;

                state = "default";
                states = new HashMap<>();
            }
        }

        if (!hideInit) {
            if (!switched) {
                // Only the first init applies the base state; later updates keep whatever
                // currentState holds.
                switchState(state);
            }

            // registerActions posts its own UI-thread runnable, so the actual overlay setup runs
            // one UI-loop turn later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registerActions();
                }
            });
        }
    }

    /**
     * register the actions belonging to this layer
     */
    protected void registerActions() {
        // Without actions the overlay is left unconfigured, and setVisibility keeps it GONE. With
        // actions, the feedback flag chooses between the touch background with haptics and a
        // transparent background without haptics.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((actions != null) && (actions.size() > 0)) {
                        if (feedbackEnabled) {
                            //touch events (feedback)
                            overlay.setBackgroundResource(R.drawable.touch_bg);
                            overlay.setHapticFeedbackEnabled(true);
                        } else {
                            overlay.setBackgroundResource(R.color.transparent);
                            overlay.setHapticFeedbackEnabled(false);
                        }

                        overlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (feedbackEnabled) {
                                    overlay.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                }

                                if (alwaysClicked != null) {
                                    alwaysClicked.callOnClick();
                                }

                                // Each action is submitted to the executor as its own task, so
                                // actions can run concurrently and in no guaranteed order. The
                                // event node is parentNode when present, otherwise node.
                                for (final Action action : actions) {
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            AFEventHandling.handleAction(new EventContext(action.getAction(), action.getParam(), activity, parentView, (parentNode == null) ? node : parentNode, LayerView.this));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * called when the size of this view changed
     */
    protected void sizeChanged() {
    }

    /**
     * called when the initial layout is done
     * performs a load which was requested before
     */
    public void layoutFinished() {
        // Synchronised with the first block of load so a request made during layout is either seen
        // here or runs after the flag is set, and is never lost. A forced request runs load() and
        // then load(true).
        synchronized (this) {
            initiallyLayouted.set(true);

            if (shouldLoad) {
                load();
                if (shouldLoadForce)
                    load(true);
            }
        }
    }

    public ContainerView getContainer() {
        return container;
    }

    public GridLayerView getGrid() {
        return grid;
    }

    static void addFormLayers(final LayerView layerView, final List<FormLayerView> formLayerViews) {
        if (layerView instanceof FormLayerView) {
            if (!formLayerViews.contains(layerView))
                formLayerViews.add((FormLayerView) layerView);
        } else if (layerView instanceof ContainerView) {
            final ContainerView containerView = (ContainerView) layerView;
            containerView.getFormLayers(formLayerViews);
        } else if (layerView instanceof GridLayerView) {
            final GridLayerView gridLayerView = (GridLayerView) layerView;
            gridLayerView.getFormLayers(formLayerViews);
        }
    }

    /**
     * Before the first layout the request is only recorded for layoutFinished. After that, force
     * re-runs the body every time, while an unforced call runs it only on the first transition of
     * isLoaded from false to true.
     */
    public void load(boolean force) {
        synchronized (this) {
            if (!initiallyLayouted.get()) {
                shouldLoad = true;
                shouldLoadForce = force;

                return;
            } else {
                shouldLoad = false;
            }
        }

        if ((force) || isLoaded.compareAndSet(false, true)) {
            isLoaded.set(true);

            // The first load evaluates conditions; later changes arrive through the AppState
            // callback and state-listener re-checks.
            if (!stateChecked) {
                checkState();
            }

            setVisibility();

            stateCallbackActive.set(true);
        }
    }

    public final void load() {
        load(false);
    }

    /**
     * Runs only when the layer was loaded; it re-applies visibility and switches off the AppState
     * callback, so app state changes stop triggering checkState.
     */
    public void unload() {
        if (isLoaded.compareAndSet(true, false)) {
            setVisibility();

            stateCallbackActive.set(false);
        }
    }

    /**
     * setVisibility and the state code check view and container for null, so runnables posted
     * after this do nothing with the dropped references.
     */
    public void onDestroy() {
        container = null;
        view = null;
        layouter = null;
    }

    /**
     * set the visibility of the view according to the current state
     */
    protected void setVisibility() {
        // Applied on the UI thread: alpha is always set from currentOpacity, and the frame is
        // shown only after the initial layout and while not hidden. The overlay is shown only when
        // actions exist, and otherwise the whole frame goes GONE, which also hides the content and
        // border.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((view != null) && (overlay != null)) {
                    //opacity
                    view.setAlpha((float) (double) currentOpacity);
                    if ((initiallyLayouted.get()) && (!isHidden())) {
                        frameLayout.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);
                        if (borderView != null)
                            borderView.setVisibility(View.VISIBLE);

                        if ((actions != null) && (actions.size() > 0))
                            overlay.setVisibility(View.VISIBLE);
                        else
                            overlay.setVisibility(View.GONE);
                    } else {
                        frameLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * "simple" way to check whether a formField has a predefined value
     *
     * @param field  String formField
     * @param value  String which the field has to match
     * @param caller LayerView who calls this
     * @return boolean true if field == value
     */
    protected boolean checkField(final String field, final String value, final LayerView caller) {
        // Only the field "state" is understood. The caller is registered as a listener even when
        // the value does not match, so it is re-checked after this layer's next switch. For
        // example, value "open" returns true only while currentState is "open".
        if ("state".equals(field)) {
            synchronized (stateListeners) {
                if (!stateListeners.contains(caller)) {
                    stateListeners.add(caller);
                }
            }

            if ((currentState != null) && (currentState.equals(value))) {
                return true;
            }
        }

        return false;
    }

    /**
     * get the value of the current state of this view
     *
     * @return current state
     */
    public String getState(final LayerView caller) {
        // Reading the state also registers the caller, so it is re-checked whenever this layer
        // switches.
        synchronized (stateListeners) {
            if (!stateListeners.contains(caller)) {
                stateListeners.add(caller);
            }
        }

        return currentState;
    }

    /**
     * check and recalculate the current state of the LayerView
     */
    public void checkState() {
        // Without conditions the current state is simply re-applied; if currentState is still
        // null, switchState ignores it.
        String checkedState = currentState;

        if ((conditions != null) && (conditions.size() > 0)) {
            // The scan starts from the base state. A condition given as a JSON string stops the
            // scan at its first match and is never also checked as a typed condition. Among typed
            // conditions every match overwrites checkedState, so the last match wins: if the
            // second and fourth both match, the fourth one's state is used.
            checkedState = state;
            EventContext eventContext = new EventContext(null, null, activity, parentView, node, this);
            for (LayerCondition condition : conditions) {
                LayerConditionType type = condition.getType();
                LayerConditionParameter params = condition.getParams();
                String newState = condition.getState();

                final String conditionsString = condition.getConditions();

                if (conditionsString != null) {
                    EventCondition eventCondition = new EventCondition(new JSON(conditionsString));

                    if (eventCondition.evaluate(eventContext)) {
                        checkedState = newState;
                        break;
                    }

                    continue;
                }

                if (type == null)
                    continue;

                switch (type) {
                    case layerStatus:
                        final String field = params.getField();
                        final String value = params.getValue();
                        final String layerName = params.getLayer();

                        // Looks up the named sibling through the container (blocking on its
                        // future) or else the grid; checkField also registers this layer as a
                        // listener of that sibling. A lookup that throws leaves checkedState
                        // unchanged.
                        if ((layerName != null) && (field != null) && ((container != null) || (grid != null))) {
                            try {
                                LayerView layerView;

                                if (container != null)
                                    layerView = container.getViewByName(layerName).get();
                                else
                                    layerView = grid.getViewByName(layerName);

                                if ((layerView != null) && layerView.checkField(field, value, this)) {
                                    checkedState = newState;
                                }
                            } catch (ExecutionException | InterruptedException e) {
                            }
                        }
                        break;
                    case appState:
                        final String component = params.getComponent();
                        final String field1 = params.getField();
                        final String value1 = params.getValue();

                        if ((component != null) && (field1 != null)) {
                            // The callback is passed so AppState can report later changes. A null
                            // app value matches a null expected value; otherwise the values must
                            // be equal.
                            String appValue = AppState.getAppState(component, field1, stateCallback);

                            if (((appValue == null) && (value1 == null)) || ((appValue != null) && (appValue.equals(value1)))) {
                                checkedState = newState;
                            }
                        }
                        break;
                    case formData:
                        if ((parentView != null) && (parentView instanceof LayeredView)) {
                            final String key = params.getFormDataKey();
                            final String validation = params.getValidationExpression();

                            if ((key != null) && (validation != null)) {
                                String formValue = ((LayeredView) parentView).getFormValueWithUpdates(key, this);
                                // String.matches requires the whole value to match the expression;
                                // for example "\\d+" matches "42" but not "42a".
                                if ((formValue != null) && (formValue.matches(validation))) {
                                    checkedState = newState;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Marking the state as checked before switching lets setVisibility, which runs during the
        // switch, already treat the layer as visible.
        stateChecked = true;
        switchState(checkedState);
    }

    /**
     * switch to the state following the current one in a list of states
     *
     * @param otherStates List<String>
     * @param duration    long duration of the switch (for animations)
     */
    public void switchStates(List<String> otherStates, long duration) {
        // Moves to the next state after the current one, wrapping around; a current state not in
        // the list gives index -1 and so selects the first entry. For example, ["a","b","c"] with
        // current "c" gives (2 + 1) % 3 = 0, so "a".
        if ((otherStates != null) && (otherStates.size() > 0)) {
            int index = otherStates.indexOf(currentState);
            index = (index + 1) % otherStates.size();
            switchState(otherStates.get(index), duration);
        }
    }

    /**
     * switch the LayerView to another state
     *
     * @param to String state
     */
    private void switchState(String to) {
        // Without a duration the opacity animation completes immediately.
        switchState(to, 0);
    }

    /**
     * switch the LayerView to another state
     *
     * @param to       String state
     * @param duration long
     */
    private void switchState(final String to, final long duration) {
        if (to != null) {
            // Claims the lock with compareAndSet; a thread that loses waits on the monitor until a
            // release calls notify, then retries. An interrupt during the wait abandons the switch
            // without changing anything.
            while (!stateChanging.compareAndSet(false, true)) {
                synchronized (stateChanging) {
                    if (stateChanging.get()) {
                        try {
                            stateChanging.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }

            // Container and grid are told about the change; each exit path below calls endChange
            // on both, keeping the begin/end pairs balanced.
            if (container != null) {
                container.beginChange();
            }

            if (grid != null) {
                grid.beginChange();
            }

            // A state not found in states keeps the base values. A state that omits hidden or
            // opacity falls back to the current value rather than the base one; for example, a
            // state with only opacity 0.5 gives to_opacity 0.5 and keeps currentlyHidden.
            boolean to_hidden = hidden;
            double to_opacity = opacity;

            if (states.containsKey(to)) {
                LayerState toState = states.get(to);
                to_hidden = SystemHelper.getNullable(toState.getHidden(), currentlyHidden);
                to_opacity = SystemHelper.getNullable(toState.getOpacity(), currentOpacity);
            }

            // When nothing would change and the state name is the same, the lock and the change
            // brackets are released and no listeners are notified.
            if ((to_hidden == currentlyHidden) && (to_opacity == currentOpacity) && (currentState != null) && (currentState.equals(to))) {
                stateChanging.set(false);
                synchronized (stateChanging) {
                    stateChanging.notify();
                }

                if (container != null)
                    container.endChange();
                if (grid != null)
                    grid.endChange();

                return;
            }

            // currentOpacity is updated before setVisibility is posted. The next posted runnable
            // then resets alpha to the old value and animates to the new one; both run on the UI
            // thread in that order. For example, going from 1.0 to 0.5 with duration 300 fades
            // from 1.0 down to 0.5 over 300 ms.
            if (to_opacity != currentOpacity) {
                final double from_opacity = currentOpacity;
                currentOpacity = to_opacity;
                setVisibility();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.setAlpha((float) from_opacity);
                            view.animate().setDuration(duration).alpha((float) (double) currentOpacity);
                        }
                    }
                });
            }

            if (to_hidden != currentlyHidden) {
                currentlyHidden = to_hidden;

                setVisibility();
            }

            // Set before listeners are re-checked, so their checkField or getState calls see the
            // new state.
            currentState = to;

            // Listeners are re-checked on the executor. The list's lock is held for the whole
            // pass, so new registrations to this layer wait until the pass finishes.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateListeners) {
                        for (LayerView layerView : stateListeners) {
                            layerView.checkState();
                        }
                    }
                }
            });

            // The lock is released only after the listener pass has been scheduled; notify wakes
            // one waiting switchState call.
            stateChanging.set(false);
            synchronized (stateChanging) {
                stateChanging.notify();
            }

            if (container != null)
                container.endChange();
            if (grid != null)
                grid.endChange();
        }
    }

    /**
     * Hook for the "setLayerValue" command in layerAction; the base class ignores the value.
     */
    protected void setValue(String value) {
    }

    /**
     * Falls back to the application's activity when this view has none, and returns if neither
     * exists. The activity must be a BaseActivity; a Runnable that re-invokes this method with the
     * same url is passed to getBackendService before the image cache is told the url is no longer
     * used.
     */
    protected void unregisterImageUsage(final String url) {
        Activity activity = this.activity;
        if (activity == null) {
            activity = Application.getContext();

            if (activity == null)
                return;
        }

        final BaseActivity baseActivity = (BaseActivity) activity;
        BackendService backendService = baseActivity.getBackendService(new Runnable() {
            @Override
            public void run() {
                unregisterImageUsage(url);
            }
        });

        backendService.getImageCache().unregisterUsage(url);
    }

    /**
     * Returning false means the back press is not consumed here; subclasses override this to
     * handle it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * perform the layer actions described by the given data (e.g. "setLayerValue")
     *
     * @param data JSON
     */
    public void layerAction(JSON data) {
        // Each command names its kind under "type" or, failing that, "action"; only
        // "setLayerValue" is acted on. For example,
        // {"type":"setLayerValue","params":{"value":"42"}} leads to setValue("42"), and other
        // kinds are ignored.
        for (JSON command : data.toListJSON()) {
            String type = command.getString("type");
            if (type == null) {
                type = command.getString("action");
            }

            if (type != null) {
                switch (type) {
                    case "setLayerValue":
                        final String value = command.getString("params", "value");
                        setValue(value);
                        break;
                }
            }
        }
    }

    /**
     * When the layer has a data key and the data holds an element there, that element is parsed as
     * a layer of the same type and merged over the base layer. In every other case, including a
     * JSONException, the base layer is returned unchanged.
     */
    static Layer mergeLayer(final JSON data, final Layer baseLayer) {
        Layer layer = baseLayer;
        LayerType type = layer.getType();

        String dataKey = layer.getDataKey();
        if (dataKey != null) {
            JSON element = data.getJSON(dataKey);

            if (element != null) {
                try {
                    JSONObject elementObject = element.toJSONObject();

                    if (elementObject != null) {
                        // The base layer's type overrides any "type" in the data element, so
                        // Layer.getLayer builds a matching layer class for the merge.
                        elementObject.put("type", type.toString());
                        AFJSONObject afjsonObject = new AFJSONObject(elementObject);
                        Layer temp = Layer.getLayer(afjsonObject);

                        layer = layer.merge(temp);
                    }
                } catch (JSONException e) {
                }
            }
        }

        return layer;
    }


    /**
     * get the layer (+ merged dataLayer) belonging to this layer view
     *
     * @return layer
     */
    public Layer getLayer() {
        return layer;
    }


    /**
     * The container containing this view should react on this event
     *
     * @param callback NodeTaskHandler to update new items
     * @param item     Potential new item
     */
    public void containerHandlesTouch(final NodeTaskHandler callback, final AFItem item) {
        // The layer's actions are replaced by a single noAction entry so setVisibility keeps the
        // overlay visible. A click then calls item.click with the callback instead of running the
        // layer's actions.
        if (activity != null) {
            if (actions == null)
                actions = new ArrayList<>();
            actions.clear();
            actions.add(new Action(AFDefaultAction.noAction, ""));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlay.setVisibility(View.VISIBLE);
                }
            });

            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.click(callback);
                }
            });
        }
    }

    /**
     * Hook for activity results; subclasses that start activities override it, and the base class
     * does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
