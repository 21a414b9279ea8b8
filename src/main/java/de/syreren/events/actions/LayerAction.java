/*
 * Sends the "actions" JSON of the parameter to the layer named by "layerName" inside the container
 * that is, or holds, the event's layer view.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.LayerView;

import java.util.concurrent.ExecutionException;

public class LayerAction implements Action{

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.layerAction, new LayerAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		JSON node = new JSON(eventContext.getParameter());
		String targetLayer = node.getString("layerName");
		LayerView view = eventContext.getLayerView();
		if(targetLayer != null && view != null) {
			// A layer view that is not itself a container is replaced by its container; if there
			// is none, nothing happens.
			if(!(view instanceof ContainerView)) {
				view = view.getContainer();
			}
			if(view != null) {
				ContainerView container = (ContainerView) view;
				try {
					// get() waits for the lookup result. A failed or interrupted lookup is
					// swallowed, so no actions are applied.
					LayerView layerView = container.getViewByName(targetLayer).get();
					if(layerView != null) {
						layerView.layerAction(node.getJSON("actions"));
					}
				} catch (ExecutionException | InterruptedException e) {
				}
			}
		}
	}

}
