/*
 * Registers an action that starts navigation through a google.navigation intent. The parameter is
 * a plain address, or JSON with "address" or with both "latitude" and "longitude"; "address" wins
 * when both forms are present.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Führt zu einem Standort (Route), entweder über Adresse oder Längen- und Breitengraden
 */
public class RouteAction implements Action
{

	/**
	 * Registriert die Aktionen
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.route, new RouteAction());
	}

	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		String param = context.getParameter();

		// The route is first built from the raw text so that a plain address works when JSON
		// parsing fails; for example, "Main St 1" becomes google.navigation:q=Main+St+1.
		String route = ("google.navigation:q=" + param.replace(" ", "+").replace("%20", "+"));

		try
		{
			JSONObject json = new JSONObject(param);
			if (json.has("address"))
			{
				param = json.getString("address");
				route = ("google.navigation:q=" + param.replace(" ", "+").replace("%20", "+"));
			}
			else if (json.has("longitude") && json.has("latitude"))
			{
				String longitude = json.getString("longitude");
				String latitude = json.getString("latitude");
				
				// Decimal commas become dots, and latitude comes first, so latitude "52,5" and
				// longitude "13,4" give q=52.5,13.4.
				route = ("google.navigation:q=" + latitude.replace(",", ".") + "," + longitude.replace(",", "."));
			}
		}
		catch (JSONException e)
		{
			// Kein JSON
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
		context.getCtx().startActivity(intent);
	}

}
