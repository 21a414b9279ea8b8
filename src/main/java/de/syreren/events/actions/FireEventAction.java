/*
 * Fires the event named by the parameter through AFEventManager, passing on the context, callback,
 * node and layer view of the current event.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;

public class FireEventAction implements Action {

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.fireEvent, new FireEventAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		String parameter = eventContext.getParameter();
		//parameter might be JSON containing eventType which is the "real" parameter
		if(parameter != null && parameter.startsWith("{")) {	
			try {
				AFJSONObject jo = new AFJSONObject(parameter);
				String eventType = jo.getString("eventType");
				if(eventType != null) {
					parameter = eventType;
				}
			} catch (JSONException e) {
				//do nothing
			}
		}
		AFEventManager.fireEvent(parameter, eventContext.getCtx(), eventContext.getCallback(), eventContext.getNode(), null, null, eventContext.getLayerView());
	}

}
