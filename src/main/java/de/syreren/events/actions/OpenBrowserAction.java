/*
 * Registers an action that opens a URL through an ACTION_VIEW intent. The parameter is either the
 * URL itself or a JSON object whose "url" key holds it. A null or empty parameter does nothing.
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

public class OpenBrowserAction implements Action
{

	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.openBrowser, new OpenBrowserAction());
	}
	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
    {
		final String parameter = context.getParameter();
		
		if (parameter == null || parameter.length() <= 0) 
		{
			return;
		}
				
		
		String url = parameter;
		// If the JSON is invalid or has no readable "url" key, the raw parameter text is used as
		// the URL.
		if( parameter.startsWith("{") )
		{
			try 
			{
				JSONObject json = new JSONObject(parameter);
				url = json.getString("url");
			} 
			catch (JSONException e) 
			{
				//Ungültiges JSON, versuche es als direkte URL
			}
		}
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.getCtx().startActivity(intent);
    }

}
