/*
 * Stops the tracking that StartLocationTrackingAction began for an AFView. It reads the same
 * latitude, longitude and address form keys from the JSON parameter and passes them to
 * GeoHelper.stopTracking. The start action also dispatches it when location is disabled.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;

import org.json.JSONException;
import org.json.JSONObject;

public class StopLocationTrackingAction implements Action {

	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.stopLocationTracking, new StopLocationTrackingAction());
	}

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		String parameter = eventContext.getParameter();
		final NodeTaskHandler callback = eventContext.getCallback();
		if (parameter != null && callback != null && callback instanceof AFView) {
			String lat = null;
			String lon = null;
			String address = null;
			JSONObject json;
			try {
				json = new JSONObject(parameter);
				if (json.has("latitudeFormDataKey")) {
					lat = json.getString("latitudeFormDataKey");
				}
				if (json.has("longitudeFormDataKey")) {
					lon = json.getString("longitudeFormDataKey");
				}
				if (json.has("addressFormDataKey")) {
					address = json.getString("addressFormDataKey");
				}

				// Unlike the start action, this one needs both the latitude and longitude keys, so
				// an address-only parameter stops nothing.
				if (lat != null && lon != null) {
					GeoHelper.stopTracking((AFView) callback, lat, lon, address);
				}
			} catch (JSONException e) {
				// invalid parameter, ignore
			}
		}

	}

}
