/*
 * Registers an action that plays the device's current default notification sound through
 * RingtoneManager, ignoring the event parameter.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

/**
 * Action um eine Standard-Benachrichtigungston abzuspielen
 */
public class PlayNotificationSoundAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.playNotificationSound,
				new PlayNotificationSoundAction());
	}

	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
	{
		// TYPE_NOTIFICATION resolves to the user's chosen notification sound rather than a fixed
		// file, and a new Ringtone is obtained for every event.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context.getCtx(), notification);
		r.play();
	}
}
