package de.syreren.views.layer;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;

import de.syreren.custom.GridLayerAdapter;
import de.syreren.enums.LayerScroll;
import de.syreren.layers.Layer;
import de.syreren.layers.LayerConstraint;
import de.syreren.layers.enums.ScrollOnAppear;
import de.syreren.layers.subLayer.GridLayer;
import de.syreren.layers.subLayer.InsertLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.form.FormLayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the children of a GridLayer as cells in a RecyclerView (GridLayerAdapter). Each child layer
 * gets a cell container of its own, an insert child adds the containers of its InsertLayerView.
 * The grid has "columns" columns (12 when unset) across its scroll direction; one column width is
 * the unit. A cell spans colSpan columns and is rowSpan units long (both from the child's
 * constraints, defaults all columns and 1); inserted cells take columnSpan and aspectRatio from
 * their specs instead. Hidden cells are left out.
 */
public class GridLayerView extends LayerView implements LayerViewFinder {
    private static final int DEFAULT_COLUMNS = 12;

    /**
     * A child layer: either a cell of its own or an insert layer that adds its cells.
     */
    private static class Child {
        InsertLayerView.InsertSpecs cell;
        FutureTask<LayerView> insert;
    }

    private final List<Child> children = new CopyOnWriteArrayList<>();
    private List<Layer> childLayers = new ArrayList<>();
    private String childData;

    private final RecyclerView recyclerView;
    private final GridLayoutManager layoutManager;
    private final GridLayerAdapter adapter;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Cells and spans the adapter shows. Changed on the UI thread only.
     */
    private final List<ContainerView> shownCells = new ArrayList<>();
    private final List<Integer> shownSpans = new ArrayList<>();
    /**
     * What the last refresh posted, to tell whether the adapter has to be notified.
     */
    private final List<ContainerView> lastCells = new ArrayList<>();
    private final List<Integer> lastSpans = new ArrayList<>();

    private volatile int columns = DEFAULT_COLUMNS;
    private volatile boolean horizontal;
    private volatile boolean scrollable = true;
    private volatile int scrollOnAppear = -1;

    private final AtomicInteger changes = new AtomicInteger(0);
    private final AtomicBoolean refreshQueued = new AtomicBoolean(false);
    private final AtomicBoolean scrollPending = new AtomicBoolean(false);
    private final Object refreshLock = new Object();

    GridLayerView(LayerContext context, GridLayer layer) {
        super(context, layer);

        recyclerView = new RecyclerView(activity);
        layoutManager = new GridLayoutManager(activity, DEFAULT_COLUMNS) {
            @Override
            public boolean canScrollHorizontally() {
                return scrollable && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return scrollable && super.canScrollVertically();
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < shownSpans.size() ? shownSpans.get(position) : columns;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridLayerAdapter(activity, shownCells);
        recyclerView.setAdapter(adapter);
        view = recyclerView;

        init(layer);
        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if (layer instanceof GridLayer) {
            init((GridLayer) layer);
        }
    }

    /**
     * The cells are built again only when the children or the data differ from the last init.
     */
    private void init(GridLayer layer) {
        columns = Math.max(1, SystemHelper.getNullable(layer.getColumns(), DEFAULT_COLUMNS));
        horizontal = layer.getScrollDirection() == LayerScroll.horizontal;
        scrollable = layer.getScrollDirection() != LayerScroll.none;
        scrollOnAppear = SystemHelper.getNullable(layer.getScrollOnAppear(), -1);
        final boolean paging = SystemHelper.getNullable(layer.isPagingEnabled(), false);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutManager.setSpanCount(columns);
                layoutManager.setOrientation(horizontal ? GridLayoutManager.HORIZONTAL : GridLayoutManager.VERTICAL);
                snapHelper.attachToRecyclerView(paging ? recyclerView : null);
            }
        });

        List<Layer> layers = layer.getChildren();
        String dataString = data.toString();
        if (!layers.equals(childLayers) || !dataString.equals(childData)) {
            childLayers = layers;
            childData = dataString;

            final List<Child> oldChildren = new ArrayList<>(children);
            children.clear();

            LayerContext childContext = new LayerContext(activity, backendService, node, parentNode, data.toJSONObject(), parentView);
            childContext.setGrid(this);
            for (Layer child : layers) {
                Child entry = new Child();
                if (child instanceof InsertLayer) {
                    entry.insert = getLayerView(childContext, child);
                } else {
                    entry.cell = getSpecs(new ContainerView(childContext, Collections.singletonList(child)), child);
                }
                children.add(entry);
            }

            destroy(oldChildren);
        }

        queueRefresh();
    }

    /**
     * Destroys the cells and insert views of the given children on the executor.
     */
    private void destroy(final List<Child> oldChildren) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (InsertLayerView.InsertSpecs specs : getCells(oldChildren)) {
                    specs.container.onDestroy();
                }
                for (Child child : oldChildren) {
                    if (child.insert != null) {
                        try {
                            child.insert.get().onDestroy();
                        } catch (InterruptedException | ExecutionException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Span and length of a child's own cell come from colSpan and rowSpan of its constraints whose
     * conditions pass; later constraints overwrite earlier ones.
     */
    private InsertLayerView.InsertSpecs getSpecs(ContainerView cell, Layer child) {
        InsertLayerView.InsertSpecs specs = new InsertLayerView.InsertSpecs();
        specs.container = cell;
        for (LayerConstraint constraint : child.getConstraints()) {
            if (Layouter.checkConditions(constraint.getConditions(), activity, this)) {
                try {
                    if (constraint.getColSpan() != null) {
                        specs.columnSpan = Integer.valueOf(constraint.getColSpan());
                    }
                } catch (NumberFormatException e) {
                    // not a number, keep the default
                }
                try {
                    if (constraint.getRowSpan() != null) {
                        specs.aspectRatio = Double.valueOf(constraint.getRowSpan());
                    }
                } catch (NumberFormatException e) {
                    // not a number, keep the default
                }
            }
        }
        return specs;
    }

    /**
     * All cells in child order. Waits for insert views that are still being built.
     */
    private static List<InsertLayerView.InsertSpecs> getCells(List<Child> children) {
        List<InsertLayerView.InsertSpecs> cells = new ArrayList<>();
        for (Child child : children) {
            if (child.cell != null) {
                cells.add(child.cell);
            } else if (child.insert != null) {
                try {
                    LayerView view = child.insert.get();
                    if (view instanceof InsertLayerView) {
                        cells.addAll(((InsertLayerView) view).getSpecsList());
                    }
                } catch (InterruptedException | ExecutionException e) {
                }
            }
        }
        return cells;
    }

    /**
     * Refreshes run on the executor, so a caller inside a state switch or a view build never
     * waits for them. Calls while one is queued are folded into it.
     */
    private void queueRefresh() {
        if (refreshQueued.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    refreshQueued.set(false);
                    refresh();
                }
            });
        }
    }

    /**
     * Sizes the visible cells from the grid size and hands them to the adapter. Without a size
     * of its own (no size constraint) the grid takes the size of its container.
     */
    private void refresh() {
        synchronized (refreshLock) {
            Layouter layouter = getLayouter();
            if (layouter == null || activity == null) {
                return;
            }
            double size = horizontal ? layouter.getHeight() : layouter.getWidth();
            if (size < 0 && container != null && container.getLayouter() != null) {
                size = horizontal ? container.getLayouter().getHeight() : container.getLayouter().getWidth();
            }
            if (size <= 0) {
                return;
            }
            double unit = size / columns;

            final List<ContainerView> cells = new ArrayList<>();
            final List<Integer> spans = new ArrayList<>();
            boolean resized = false;
            for (InsertLayerView.InsertSpecs specs : getCells(children)) {
                ContainerView cell = specs.container;
                if (cell == null) {
                    continue;
                }
                if (!cell.isStateChecked()) {
                    cell.checkState();
                }
                if (cell.isHidden()) {
                    continue;
                }
                int span = Math.max(1, Math.min(columns, SystemHelper.getNullable(specs.columnSpan, columns)));
                // Whole pixels, so an unchanged size does not lay the cell out again.
                int across = (int) (unit * span);
                int along = (int) (unit * SystemHelper.getNullable(specs.aspectRatio, 1d));
                int width = horizontal ? along : across;
                int height = horizontal ? across : along;
                Layouter cellLayouter = cell.getLayouter();
                if (cellLayouter != null && ((int) cellLayouter.getWidth() != width || (int) cellLayouter.getHeight() != height)) {
                    resized = true;
                }
                cell.setWidthAndHeight(width, height);
                cells.add(cell);
                spans.add(span);
            }

            if (resized || !cells.equals(lastCells) || !spans.equals(lastSpans)) {
                lastCells.clear();
                lastCells.addAll(cells);
                lastSpans.clear();
                lastSpans.addAll(spans);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shownCells.clear();
                        shownCells.addAll(cells);
                        shownSpans.clear();
                        shownSpans.addAll(spans);
                        adapter.notifyDataSetChanged();
                        applyScrollOnAppear();
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread once the grid has appeared and shows cells.
     */
    private void applyScrollOnAppear() {
        int count = adapter.getItemCount();
        if (count > 0 && scrollPending.compareAndSet(true, false)) {
            recyclerView.scrollToPosition(scrollOnAppear == ScrollOnAppear.end.ordinal() ? count - 1 : 0);
        }
    }

    /**
     * State switches inside the grid are bracketed by beginChange and endChange; when the last one
     * ends, the cells are checked again, as one may have been hidden or shown.
     */
    void beginChange() {
        changes.incrementAndGet();
    }

    void endChange() {
        if (changes.decrementAndGet() == 0) {
            queueRefresh();
        }
    }

    /**
     * The cells of the insert layer have been built again.
     */
    void insertLayerChanged(InsertLayerView insertLayerView) {
        queueRefresh();
    }

    @Override
    protected void sizeChanged() {
        queueRefresh();
    }

    void getFormLayers(List<FormLayerView> forms) {
        for (InsertLayerView.InsertSpecs specs : getCells(children)) {
            addFormLayers(specs.container, forms);
        }
    }

    /**
     * The search order is: this view, the insert views, the cells, then the enclosing container
     * and grid. callee is skipped so that views do not ask each other in a loop.
     */
    @Override
    public LayerView getViewByName(String name, LayerViewFinder callee) {
        if (name == null) {
            return null;
        }
        if (name.equals(this.name)) {
            return this;
        }
        for (Child child : children) {
            if (child.insert != null) {
                try {
                    LayerView view = child.insert.get();
                    if (view != null && name.equals(view.name)) {
                        return view;
                    }
                } catch (InterruptedException | ExecutionException e) {
                }
            }
        }
        for (InsertLayerView.InsertSpecs specs : getCells(children)) {
            if (specs.container != callee) {
                LayerView view = specs.container.getViewByName(name, this);
                if (view != null) {
                    return view;
                }
            }
        }

        if (container != null && container != callee) {
            return container.getViewByName(name, this);
        }

        if (grid != null && grid != callee) {
            return grid.getViewByName(name, this);
        }

        return null;
    }

    /**
     * Resolves dotted paths like "outer.inner" step by step, as ContainerView does.
     */
    public LayerView getViewByName(String name) {
        if (name == null) {
            return null;
        }
        LayerView result = this;
        for (String part : name.split("\\.")) {
            if (result == null || !(result instanceof LayerViewFinder)) {
                break;
            }
            result = ((LayerViewFinder) result).getViewByName(part, this);
        }
        return result;
    }

    /**
     * On appearing the cells are bound again, which loads the visible ones, and the grid scrolls
     * as scrollOnAppear says.
     */
    @Override
    public void load(boolean force) {
        boolean appearing = !isLoaded.get();
        super.load(force);
        if (appearing && isLoaded.get()) {
            scrollPending.set(scrollOnAppear == ScrollOnAppear.start.ordinal() || scrollOnAppear == ScrollOnAppear.end.ordinal());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    applyScrollOnAppear();
                }
            });
        }
    }

    @Override
    public void unload() {
        if (isLoaded.get()) {
            super.unload();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (InsertLayerView.InsertSpecs specs : getCells(children)) {
                        specs.container.unload();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy(new ArrayList<>(children));
    }

    @Override
    public boolean onBackPressed() {
        for (InsertLayerView.InsertSpecs specs : getCells(children)) {
            if (specs.container.onBackPressed()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (InsertLayerView.InsertSpecs specs : getCells(children)) {
            specs.container.onActivityResult(requestCode, resultCode, data);
        }
    }
}
