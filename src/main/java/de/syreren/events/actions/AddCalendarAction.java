/*
 * Reads an event from the context parameter, which is JSON and may be URL-encoded, and opens a
 * calendar edit screen filled in with title, notes, location and start and end times. init
 * registers one shared instance under addCalendar. Malformed JSON or dates end silently without
 * opening anything.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCalendarAction implements Action {

	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.addCalendar, new AddCalendarAction());
	}
	
	@Override
	public void perform(EventContext context) throws ActivityNotFoundException {
		try {
			// Expects date digits, a literal T, then time digits with no separators; parsed in the
			// device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			String param = context.getParameter();
			try {
				// A parameter with malformed percent escapes keeps its raw text; note that
				// decoding also turns '+' into a space.
				param = URLDecoder.decode(context.getParameter(), "UTF-8");
			} catch (IllegalArgumentException e) {
				// do nothing
			}
			JSONObject jo = new JSONObject(param);

			String title = "Event";
			String notes = "";
			String location = "";
			// Without startDate both times stay 0.
			long startDate = 0;
			long endDate = 0;
			
			if (jo.has("title"))  title = jo.getString("title");
			if (jo.has("notes"))  notes = jo.getString("notes");
			if (jo.has("location")) location = jo.getString("location");
			if (jo.has("startDate")) {
				String tmp = jo.getString("startDate");
				startDate = sdf.parse(tmp).getTime();
				// End defaults to start, so an event with only startDate has zero length.
				endDate = startDate;
			}
			if (jo.has("endDate")) {
				String tmp = jo.getString("endDate");
				endDate = sdf.parse(tmp).getTime();
			}
			// The intent is only started; if no app can handle it, the ActivityNotFoundException
			// is not caught here and reaches the caller.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			intent.putExtra("description", notes);
			intent.putExtra("beginTime", startDate);
			intent.putExtra("endTime", endDate);
			intent.putExtra("eventLocation", location);
			// only fire intent and let user decide in calendar app
			context.getCtx().startActivity(intent);
		} catch (JSONException | UnsupportedEncodingException | ParseException e) {
			// nothing to do here
		}
	}

}
