/*
 * Extends AppContext with a container view, a grid layer view, a flag for being inside a layered
 * view, and a BackendService. The six-argument constructor passes a null style to the parent and
 * sets the view through setView. copy produces a new context that holds the same references.
 */
package de.syreren.utils.context;

import de.syreren.AFNode;
import de.syreren.BackendService;
import de.syreren.NodeActivity;
import de.syreren.views.AFView;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.GridLayerView;

import org.json.JSONObject;

public class LayerContext extends AppContext {

    private ContainerView container;
    private GridLayerView grid;
    private boolean inLayeredView = false;
    private BackendService backendService;

    public ContainerView getContainer() {
        return container;
    }

    public void setContainer(final ContainerView container) {
        this.container = container;
    }

    public GridLayerView getGrid() {
        return grid;
    }

    public void setGrid(final GridLayerView grid) {
        this.grid = grid;
    }


    public BackendService getBackendService() {
        return backendService;
    }

    /**
     * Leaves the backend service null. There is no setter for it, so only the other constructor
     * supplies one.
     */
    public LayerContext() {
        super();
    }

    public LayerContext(final NodeActivity activity, final BackendService backendService, final AFNode node, final AFNode parentNode, final JSONObject data, final AFView view) {
        super(activity, node, parentNode, null, data);
        this.backendService = backendService;
        setView(view);
    }

    public boolean isInLayeredView() {
        return inLayeredView;
    }

    public void setInLayeredView(final boolean inLayeredView) {
        this.inLayeredView = inLayeredView;
    }

    /**
     * Shallow copy: the new object shares the activity, nodes, data, view, container and grid.
     * Edits to the shared JSON data show in both, while replacing a field in the copy leaves the
     * original alone. Style is set separately because the constructor passes null.
     */
    public LayerContext copy() {
        LayerContext copy = new LayerContext(this.getActivity(), this.backendService, this.getNode(), this.getParentNode(), this.getData(), this.getView());
        copy.container = this.container;
        copy.grid = this.grid;
        copy.backendService = this.backendService;
        copy.inLayeredView = this.inLayeredView;
        copy.setStyle(this.getStyle());
        return copy;
    }
}
