/*
 * Registers an action that posts the triggering view's data model to the URL given as the event
 * parameter. All work runs on a new thread: the getData result is serialized into a single "data"
 * field, the URL goes through SystemHelper.prepareUrl, and NetworkManager sends it. Responses are
 * ignored, redirects go to RedirectHandler, and any exception in the thread is swallowed.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.RedirectHandler;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.Date;
import java.util.HashMap;

/**
 * Sendet die Daten der aufrufenden View an den Server
 */
public class SendDataAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.sendData, new SendDataAction());
	}

	@Override
	public void perform(final EventContext context)
			throws ActivityNotFoundException // Parameter ist ein String aus dem Event
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A null callback or null data throws inside the try and is swallowed, so
					// nothing is sent.
					JSON json = context.getCallback().getData();

					HashMap<String, String> map = new HashMap<String, String>();
					// For example, view data {"name":"x"} is sent as the single field
					// data={"name":"x"}.
					map.put("data", json.toString());

					Context ctx = context.getCtx();
					if (ctx instanceof BaseActivity)
					{
						BaseActivity activity = (BaseActivity) ctx;
						SystemHelper helper = activity.getSystemHelper();
						// If no backend service comes back, the thread ends. The Runnable reruns
						// perform, which starts a new thread.
						BackendService backendService = activity.getBackendService(new Runnable()
						{
							@Override
							public void run()
							{
								perform(context);
							}
						});

						if (backendService == null)
						{
							return;
						}

						NetworkOptions options = new NetworkOptions(
								helper.prepareUrl(ctx, context.getParameter()), true, map, null, false);
						
						backendService.getNetworkManager().getData(options, new NetworkManager.DataCallback()
						{
							
							@Override
							public void gotData(byte[] data, String encoding, String mime, Date expires,
									int statusCode)
							{
								// Do nothing
							}
	
							@Override
							public void gotRedirect(String url)
							{
								RedirectHandler.redirect(url);
							}
						});
						
					}

				}
				catch (Exception ex)
				{
					// Do nothing
				}
			}
		}).start();

	}

}
