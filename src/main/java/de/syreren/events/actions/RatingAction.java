package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

/**
 * Öffnet die Seite der App im Store, damit der Nutzer sie bewerten kann
 */
public class RatingAction implements Action {

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.rating, new RatingAction());
    }

	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		// The parameter is ignored; the store page is the one of this app's package.
		Context ctx = eventContext.getCtx();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		// When no store app handles the URI, ActivityNotFoundException reaches the caller.
		ctx.startActivity(intent);
	}

}
