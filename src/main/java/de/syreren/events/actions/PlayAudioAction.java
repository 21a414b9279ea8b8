/*
 * Registers an action that hands an audio URI to PlaybackManager, optionally looping. It acts only
 * when the context is a BaseActivity and the parameter is JSON with a "url" key. Invalid JSON, a
 * missing URL or a "repeat" value that getBoolean cannot read end the call silently.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import de.syreren.BaseActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.PlaybackManager;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mit Hilfe der Audio Action können Audiofiles im Hintergrund abgespielt
 * werden.
 */
public class PlayAudioAction implements Action
{

	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.playAudio, new PlayAudioAction());
	}

	/**
	 * Der Parameter ist ein JSON, z.B. für eine Endlosschleife:
	 * {"url":"files://Audiofile.mp3","repeat":true}
	 */
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		if (context.getParameter() == null) return;
		Context ctx = context.getCtx();
		if (ctx instanceof BaseActivity)
		{
			BaseActivity activity = (BaseActivity) ctx;

			try
			{
				JSONObject params = new JSONObject(context.getParameter());
				String url = null;
				boolean repeat = false;
				if (params.has("url")) url = params.getString("url");
				if (params.has("repeat")) repeat = params.getBoolean("repeat");

				if (url != null)
				{
					Uri uri = Uri.parse(url);
					if (uri != null)
					{
						PlaybackManager.playAudio(activity, uri, repeat);
					}
				}
			}
			catch (JSONException e1)
			{
				return;
			}

		}
	}

}
