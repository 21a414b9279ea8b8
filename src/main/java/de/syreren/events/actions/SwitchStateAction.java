/*
 * Registers the switchState action. It reads a JSON parameter holding a layer name, a list of
 * states and an optional duration, finds the named layer near the event's layer view, and calls
 * switchStates on it. The lookup goes through a ContainerView when one is available, and otherwise
 * through the layer's grid view.
 */
package de.syreren.events.actions;

import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.GridLayerView;
import de.syreren.views.layer.LayerView;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SwitchStateAction implements Action {
    /**
     * Init Action
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.switchState, new SwitchStateAction());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(EventContext ctx) {
        LayerView layerView = ctx.getLayerView();
        String parameterString = ctx.getParameter();
        // Without a layer view to search from or a parameter to read, the action does nothing.
        if (layerView != null && parameterString != null) {
            JSON parameter = new JSON(parameterString);
            String layerString = parameter.getString("layer");
            List<String> states = parameter.getListString("states");
            // A missing duration becomes 0.
            long duration = SystemHelper.getNullable(parameter.getLong("duration"), 0L);

            ContainerView containerView;
            // The layer view serves as the container itself when it is one; otherwise its own
            // container is searched.
            if (layerView instanceof ContainerView) {
                containerView = (ContainerView) layerView;
            } else {
                containerView = layerView.getContainer();
            }

            LayerView targetLayer = null;
            if (containerView != null) {
                try {
                    // get() blocks until the lookup future completes. A failed or interrupted
                    // lookup leaves targetLayer null, so no states are switched.
                    targetLayer = containerView.getViewByName(layerString).get();
                } catch (ExecutionException | InterruptedException e) {
                    //Ignore
                }
            } else {
                // The grid is used only when there is no container at all; if neither exists,
                // nothing happens.
                GridLayerView gridLayerView = layerView.getGrid();
                if (gridLayerView != null) {
                    targetLayer = gridLayerView.getViewByName(layerString, null);
                }
            }

            if (targetLayer != null) {
                targetLayer.switchStates(states, duration);
            }
        }
    }
}
