/*
 * Builds a list of child ContainerViews, each with a column span and aspect ratio, for a grid to
 * place in this layer's position. init chooses the source: the node's child nodes, a JSON list in
 * the layer's data, rows of a database query, or file info from a named picker view; a missing or
 * unknown source falls back to nodes. Node fetching, picker lookup and query callbacks can run on
 * other threads, so every change to specsList locks the list, and getSpecsList hands out copies.
 * The node, query and picker paths call grid.insertLayerChanged after rebuilding; the data path
 * does not. A query source stays registered as a listener until the next init.
 */
package de.syreren.views.layer;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.database.Database;
import de.syreren.database.QueryListener;
import de.syreren.layers.Layer;
import de.syreren.layers.SourceParams;
import de.syreren.layers.subLayer.InsertLayer;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TemplateManager;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.form.picker.PickerLayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * View for inserting views (containers)
 *
 */
public class InsertLayerView extends LayerView implements QueryListener {

    /**
     * Constant names must match the layer's source string exactly, since Source.valueOf parses it.
     */
    enum Source {
        nodes,
        picker,
        data,
        query
    }

    /**
     * columnSpan and aspectRatio can be null, for example aspectRatio for a query source that
     * gives none.
     */
    static class InsertSpecs {
        public ContainerView container;
        Integer columnSpan;
        Double aspectRatio;
    }

    /**
     * Replaced as a whole on every init, query change or picker update. Writers lock on the list
     * itself.
     */
    private final List<InsertSpecs> specsList = new ArrayList<>();

    /**
     * tableName and queryName both non-null means this view is registered as a query listener;
     * init uses that to unregister.
     */
    private String tableName;
    private String queryName;
    private String template;
    private String pickerName;
    private String layout;

    /**
     * Found asynchronously by name; null until the lookup succeeds.
     */
    private PickerLayerView picker;

    /**
     * Kept as fields for the query and picker sources, whose specs are rebuilt later in
     * queryChanged or pickerUpdated.
     */
    private Integer columnSpan;
    private Double aspectRatio;

    InsertLayerView(LayerContext context, InsertLayer insertLayer) {
        super(context, insertLayer);
        init(insertLayer);
    }

    @Override
    public void update(LayerContext context, Layer newLayer) {
        super.update(context, newLayer);
        if (newLayer instanceof InsertLayer) {
            init((InsertLayer)newLayer);
        }
    }

    private void init(InsertLayer insertLayer) {
        synchronized (this.specsList) {
            this.specsList.clear();
        }
        // Unregisters with the same empty argument array used in beginUpdatingQuery before
        // switching to a new source.
        if (this.tableName != null && this.queryName != null) {
            Database.unregisterQueryListener(this.tableName, this.queryName, new String[]{}, this);
            this.tableName = null;
            this.queryName = null;
        }
        this.picker = null;

        Source source = Source.nodes;
        String sourceString = insertLayer.getSource();
        if (sourceString != null) {
            try {
                // valueOf throws for unknown names, which leaves the nodes default in place.
                source = Source.valueOf(sourceString);
            } catch (IllegalArgumentException e) {
                // Unknown source, ignore
            }
        }

        // Final so the anonymous node callback can capture them.
        final Integer startIndex = insertLayer.getStartIndex();
        final Integer endIndex = insertLayer.getEndIndex();
        final SourceParams sourceParams = insertLayer.getSourceParams();
        switch (source) {
            case nodes:
                if (this.node != null) {
                    // An incomplete node is fetched first; the callback replaces this.node, then
                    // builds the specs and notifies the grid. A redirect produces nothing.
                    if (!this.node.getIsComplete()) {
                        BackendService backendService = this.activity.getBackendService(null);
                        if (backendService != null) {
                            backendService.getNodeManager().getNode(new NetworkOptions(this.node.getUrl()), new NodeManager.NodeCallback() {
                                @Override
                                public void gotNode(AFNode node) {
                                    InsertLayerView.this.node = node;
                                    InsertLayerView.this.addFromNode(startIndex, endIndex);
                                    if (InsertLayerView.this.grid != null) {
                                        InsertLayerView.this.grid.insertLayerChanged(InsertLayerView.this);
                                    }
                                }

                                @Override
                                public void gotRedirect(String url) {
                                }
                            });
                        }
                    } else {
                        addFromNode(startIndex, endIndex);
                        if (this.grid != null) {
                            this.grid.insertLayerChanged(this);
                        }
                    }
                }
                break;
            case data:
                if (this.data != null) {
                    String path = sourceParams.getPath();
                    String layout = sourceParams.getLayout();
                    // 12 columns and ratio 1 are passed as the fallbacks.
                    int columnSpan = SystemHelper.getNullable(sourceParams.getColumnSpan(), 12);
                    double aspectRatio = SystemHelper.getNullable(sourceParams.getAspectRatio(), 1d);
                    if (path != null) {
                        // The path is dot-separated, so "a.b" becomes the keys ["a", "b"].
                        List<JSON> jsonList = this.data.getListJSON(path.split("\\."));
                        // Get insert range and check the values
                        int start = SystemHelper.getNullable(startIndex, 0);
                        // Example with 5 items: start -2 becomes 3, and start -9 becomes -4, which
                        // is clamped to 0.
                        if (start < 0) {
                            // Value smaller than 0 means from the end of the list
                            start = start + jsonList.size();
                            if (start < 0) {
                                start = 0;
                            }
                        }
                        // end is inclusive and defaults to -1, the last item: with 5 items it
                        // becomes 4. An empty list gives end -1, so no child is built; an end past
                        // the list is stopped by the size check.
                        int end = SystemHelper.getNullable(endIndex, -1);
                        if (end < 0) {
                            // Value smaller than 0 means from the end of the list
                            end = end + jsonList.size();
                        }

                        for (int index = start; index <= end; ++index) {
                            if (index >= jsonList.size()) {
                                break;
                            }
                            JSON json = jsonList.get(index);
                            // Each list item becomes the child's data, while the child shares this
                            // view's node and parent node.
                            LayerContext childContext = new LayerContext(this.activity, this.backendService, this.node, this.parentNode, json.toJSONObject(), this.parentView);
                            childContext.setGrid(this.grid);
                            ContainerView containerView = new ContainerView(childContext, layout);
                            InsertSpecs specs = new InsertSpecs();
                            specs.container = containerView;
                            specs.columnSpan = columnSpan;
                            specs.aspectRatio = aspectRatio;
                            synchronized (this.specsList) {
                                this.specsList.add(specs);
                            }
                        }
                    }
                }
                break;
            case picker:
                // Stored in fields because pickerUpdated rebuilds from them when the picker
                // changes.
                this.pickerName = sourceParams.getName();
                this.layout = sourceParams.getLayout();
                this.columnSpan = SystemHelper.getNullable(sourceParams.getColumnSpan(), 12);
                this.aspectRatio = SystemHelper.getNullable(sourceParams.getAspectRatio(), 1d);
                // Try to get picker
                if (this.pickerName != null && this.grid != null) {
                    // The picker may not be registered with the grid yet, so a separate thread
                    // looks it up, waits one second and tries once more. A view with that name
                    // that is not a PickerLayerView is ignored.
                    new Thread() {
                        @Override
                        public void run() {
                            LayerView view = InsertLayerView.this.grid.getViewByName(InsertLayerView.this.pickerName, null);
                            if (view != null) {
                                if (view instanceof PickerLayerView) {
                                    InsertLayerView.this.picker = (PickerLayerView)view;
                                    pickerUpdated();
                                }
                            } else {
                                try {
                                    // Wait a second if the view is still unavailable
                                    sleep(1000);
                                } catch (InterruptedException ignored) {
                                    // An interrupt ends the lookup with the picker unresolved.
                                    return; // Terminated because it is no longer needed
                                }
                                view = InsertLayerView.this.grid.getViewByName(InsertLayerView.this.pickerName, null);
                                if (view != null) {
                                    if (view instanceof PickerLayerView) {
                                        InsertLayerView.this.picker = (PickerLayerView)view;
                                        pickerUpdated();
                                    }
                                }
                            }
                        }
                    }.start();
                }
                break;
            case query:
                this.tableName = sourceParams.getTable();
                this.queryName = sourceParams.getQuery();
                this.template = sourceParams.getTemplate();
                this.layout = sourceParams.getLayout();
                this.columnSpan = SystemHelper.getNullable(sourceParams.getColumnSpan(), 12);
                // No fallback here, unlike the other sources; a null value leaves each spec's
                // aspect ratio null.
                this.aspectRatio = sourceParams.getAspectRatio();
                beginUpdatingQuery();
                break;
        }
    }

    private void addFromNode(Integer startIndex, Integer endIndex) {
        // Uses the same negative-index and inclusive-end rules as the data source.
        List<AFNode> nodes = this.node.getNodes();
        // Get insert range and check the values
        int start = SystemHelper.getNullable(startIndex, 0);
        if (start < 0) {
            // Value smaller than 0 means from the end of the list
            start = start + nodes.size();
            if (start < 0) {
                start = 0;
            }
        }
        int end = SystemHelper.getNullable(endIndex, -1);
        if (end < 0) {
            // Value smaller than 0 means from the end of the list
            end = end + nodes.size();
        }
        // Orientation selects the preview layout, column spans and aspect ratio for each child.
        boolean isLandscape = Application.isLandscape(this.activity);
        for (int index = start; index <= end; ++index) {
            if (index >= nodes.size()) {
                break;
            }
            AFNode childNode = nodes.get(index);
            AFStyle style = childNode.getStyle();
            String layout = StyleHelper.getPreviewLayoutName(this.activity, style, isLandscape);
            // Children without a preview layout are skipped, so list positions need not match node
            // indexes.
            if (layout != null) {
                // The child gets its own node, with this node as parent, and its preview data as
                // data.
                LayerContext childContext = new LayerContext(this.activity, this.backendService, childNode, this.node, childNode.getPreviewData().toJSONObject(), this.parentView);
                childContext.setGrid(this.grid);
                ContainerView containerView = new ContainerView(childContext, layout);
                InsertSpecs specs = new InsertSpecs();
                specs.container = containerView;
                specs.columnSpan = StyleHelper.getPreviewColSpans(this.activity, style, isLandscape);
                specs.aspectRatio = StyleHelper.getPreviewAspectRatios(this.activity, style, isLandscape);
                synchronized (this.specsList) {
                    this.specsList.add(specs);
                }
            }
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate without holding it and without
     * seeing a rebuild halfway through.
     */
    List<InsertSpecs> getSpecsList() {
        synchronized (this.specsList) {
            return new ArrayList<>(this.specsList);
        }
    }

    private void beginUpdatingQuery() {
        if (this.tableName != null && this.queryName != null) {
            // Runs the query once to fill the list now, then registers for later changes.
            List<JSONObject> result = this.backendService.getDatabase().query(this.tableName, this.queryName, new String[]{});
            queryChanged(result);

            Database.registerQueryListener(this.tableName, this.queryName, new String[]{}, this);
        }
    }

    @Override
    public void queryChanged(List<JSONObject> result) {
        // The whole rebuild and the grid notification happen under the lock; Java locks are
        // reentrant, so a grid that calls getSpecsList on this thread can still enter.
        synchronized (this.specsList) {
            this.specsList.clear();
            JSONObject templateJson = null;
            // The template is fetched again on every change and applied to each row to produce the
            // child data.
            if (this.template != null) {
                templateJson = this.backendService.getTemplateStore().getTemplate(this.template);
            }
            for (JSONObject json : result) {
                JSONObject data;
                if (templateJson != null) {
                    data = TemplateManager.applyTemplateJson(templateJson, json);
                } else {
                    data = json;
                }
                InsertSpecs specs = new InsertSpecs();
                specs.columnSpan = this.columnSpan;
                // A null aspectRatio leaves the spec's field null.
                if (this.aspectRatio != null) {
                    specs.aspectRatio = this.aspectRatio;
                }
                LayerContext childContext = new LayerContext(this.activity, this.backendService, this.node, this.parentNode, data, this.parentView);
                childContext.setGrid(this.grid);
                ContainerView containerView = new ContainerView(childContext, this.layout);
                specs.container = containerView;
                this.specsList.add(specs);
            }
            if (this.grid != null) {
                this.grid.insertLayerChanged(this);
            }
        }
    }

    public void pickerUpdated() {
        // Does nothing without an activity; otherwise it rebuilds from the picker's current file
        // info.
        if (this.activity != null) {
            synchronized (this.specsList) {
                this.specsList.clear();
                List<JSONObject> jsonList = this.picker.getFileInfo(this);
                for (JSONObject json : jsonList) {
                    InsertSpecs specs = new InsertSpecs();
                    specs.columnSpan = this.columnSpan;
                    specs.aspectRatio = this.aspectRatio;
                    LayerContext childContext = new LayerContext(this.activity, this.backendService, this.node, this.parentNode, json, this.parentView);
                    childContext.setGrid(this.grid);
                    ContainerView containerView = new ContainerView(childContext, layout);
                    specs.container = containerView;
                    this.specsList.add(specs);
                }
                if (this.grid != null) {
                    this.grid.insertLayerChanged(this);
                }
            }
        }
    }
}
