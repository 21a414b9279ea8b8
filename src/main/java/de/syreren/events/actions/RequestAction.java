/*
 * Registers an action that sends an HTTP request described by a JSON parameter and fires a success
 * or error event depending on the answer. perform reads url, onSuccess, onError, post and method,
 * turns post into a string map and prepares the URL through SystemHelper. It then starts a thread
 * that hands NetworkOptions to the backend's NetworkManager. In the DataCallback, a JSON body with
 * a "status" key decides between the events, while any other body, or none, counts as success.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Führt einen asynchronen Request aus und löst je nach Antwort das
 * onSuccess- oder onError-Event aus.
 */
public class RequestAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.request, new RequestAction());
	}
	
	/**
	 * Parameter Beispiel: {url: "http://weather.example/infotext.php",
	 * onSuccess: "setWeather", onError: "handleError", post: {city: "#city"}, method: "post"}
	 * Hinweis: (url,onSuccess,onError) sind optional, jedoch sollte url gesetzt werden.
	 */
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		// A null or non-JSON parameter ends the call without firing any event.
		if (context.getParameter() == null) return;
		JSONObject jo = null;
		try
		{
			jo = new JSONObject(context.getParameter());
		}
		catch (JSONException e)
		{
			return;
		}
		
		String url = null;
		String onSuccess = null;
		String onError = null;
		String method = null;
		JSONObject post = null;
		
		// Each key is optional. A value of the wrong type leaves its variable null, and a missing
		// url ends the call below.
		if (jo.has("url"))
		{
			try
			{
				url = jo.getString("url");
			}
			catch (JSONException e1)
			{
			}
		}
		
		if (jo.has("onSuccess"))
		{
			try
			{
				onSuccess = jo.getString("onSuccess");
			}
			catch (JSONException e1)
			{
			}
		}
		
		if (jo.has("onError"))
		{
			try
			{
				onError = jo.getString("onError");
			}
			catch (JSONException e1)
			{
			}
		}
		
		if (jo.has("post"))
		{
			try
			{
				post = jo.getJSONObject("post");
			}
			catch (JSONException e1)
			{
			}
		}
		
		if (jo.has("method"))
		{
			try
			{
				method = jo.getString("method");
			}
			catch (JSONException e1)
			{
			}
		}
		
		if (url == null)
		{
			return; // URL could not be found
		}
		
		// --------------------------------------------------------------
		// Get Post
		final Map<String, String> postParas = (post != null) ? new HashMap<String, String>() : null;
		// Each post entry is read with getString, so {city: "#city"} becomes the map entry
		// city=#city. Entries that getString rejects are skipped.
		if (post != null)
		{
			Iterator<String> it = post.keys();
			while (it.hasNext())
			{
				String key = it.next();
				try
				{
					postParas.put(key, post.getString(key));
				}
				catch (JSONException e)
				{
				}
			}
		}
		
		final String onErrorEvent = onError;
		final String onSuccessEvent = onSuccess;
		
		// ------------------------------------------------------------------------------------------
		// Perform request
		Context ctx = context.getCtx();
		if (ctx instanceof BaseActivity)
		{
			BaseActivity activity = (BaseActivity) ctx;
			SystemHelper helper = activity.getSystemHelper();
			// If no backend service comes back, the call ends. The Runnable handed over reruns
			// perform with the same context.
			final BackendService backendService = activity.getBackendService(new Runnable()
			{
				@Override
				public void run()
				{
					perform(context);
				}
			});
			
			if( backendService==null )
			{
				return;
			}
			
			final String finalUrl = helper.prepareUrl(ctx, url);
			// The second argument is true exactly when a post object was given. method is copied
			// unchanged and may be null.
			final NetworkOptions options = new NetworkOptions(finalUrl, (postParas != null), postParas, null, true);
			options.method = method;
			
			final Context finalCtx = ctx;
			
			// The request runs on a new thread, so perform returns without waiting for it.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					backendService.getNetworkManager().getData(options, new NetworkManager.DataCallback()
					{
						
						@Override
						public void gotData(byte[] data, String encoding, String mime, Date expires,
								int statusCode)
						{
							if (data != null)
							{
								try
								{	
									// Versuche Daten zu ermittlen
									String dataString = new String(data, "UTF-8");
									// The body is decoded as UTF-8, whatever encoding the response
									// reports.
									JSONObject jo = new JSONObject(dataString);
									
									if (jo.has("status"))
									{
										String status = jo.getString("status");
										
										// The comparison ignores case, so "OK" fires onSuccess
										// with the whole response object, while any other value
										// such as "error" fires onError with it.
										if (status.toLowerCase(Locale.ENGLISH).equals("ok"))
										{
											if (onSuccessEvent != null)
											{
												AFEventManager.fireEvent(onSuccessEvent, finalCtx, context.getCallback(), context.getNode(), null, new AFJSONObject(jo));
											}
										}
										else
										{
											if (onErrorEvent != null)
											{
												AFEventManager.fireEvent(onErrorEvent, finalCtx, context.getCallback(), context.getNode(), null, new AFJSONObject(jo));
											}
										}
										// A response with a status key is fully handled here.
										// Reaching the lines below means the JSON has no status
										// key or the body could not be parsed.
										return;
									}
									
									
								}
								catch (UnsupportedEncodingException e)
								{
									// Keine auswertbare Antwort - Erfolg ohne Daten melden
								}
								catch (JSONException e)
								{
									// Keine auswertbare Antwort - Erfolg ohne Daten melden
								}
								
								
								if (onSuccessEvent != null)
								{
									AFEventManager.fireEvent(onSuccessEvent, finalCtx, context.getCallback(), context.getNode(), null, null);
								}
								return;
									
							}
							
							// Keine Daten zurückgeliefert
							if (onSuccessEvent != null)
							{
								// A null body also counts as success. statusCode is never checked.
								AFEventManager.fireEvent(onSuccessEvent, finalCtx, context
										.getCallback(), context.getNode(), null, null);
							}
							
						}
						
						@Override
						public void gotError(Exception e)
						{
							if (onErrorEvent != null)
							{
								// Transport errors fire onError without a data object; the
								// exception itself is not passed on.
								AFEventManager.fireEvent(onErrorEvent, finalCtx, context
										.getCallback(), context.getNode(), null);
							}
						}
						
						@Override
						public void gotRedirect(String url)
						{
							// Redirects go to RedirectHandler and fire neither event.
							RedirectHandler.redirect(url);
						}
					});
				}
			}).start();
			
		}
	}
}
