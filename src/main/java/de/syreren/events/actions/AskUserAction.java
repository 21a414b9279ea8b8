/*
 * Shows a dialog with a title, a message and a list of button labels taken from the JSON
 * parameter, and fires the event at the tapped button's index. Parsing and view setup run on the
 * calling thread; the dialog is created and shown on the UI thread. A missing title, message or
 * buttons key, or a context that is not an Activity, shows nothing.
 */
package de.syreren.events.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskUserAction implements Action {

	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.askUser, new AskUserAction());
	}
	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException {
		if (context.getParameter() == null) return;
		final Context ctx = context.getCtx();
		if (ctx instanceof Activity) {
			try {
				// getString and getJSONArray throw when a key is missing; that is caught at the
				// end and nothing is shown.
				JSONObject jo_json = new JSONObject(context.getParameter());
				String title = jo_json.getString("title");
				String text = jo_json.getString("message");
				JSONArray btnJ = jo_json.getJSONArray("buttons");
				final String[] buttons = new String[btnJ.length()];
				for (int i = 0; i < buttons.length; i++) {
					buttons[i] = btnJ.getString(i);
				}
				// Events are optional; with fewer events than buttons, the extra buttons only
				// close the dialog.
				final String[] events;
				if (jo_json.has("events")) {
					JSONArray eventJ = jo_json.getJSONArray("events");
					events = new String[eventJ.length()];
					for (int i = 0; i < events.length; i++) {
						events[i] = eventJ.getString(i);
					}
				} else {
					events = new String[0];
				}
	
			    final Activity activity = (Activity)ctx;
			    
				LayoutInflater inflater = activity.getLayoutInflater();
				View contentView = inflater.inflate(R.layout.ask_user_content, null);
				
				TextView messageView = (TextView) contentView.findViewById(R.id.message);				
				messageView.setText(text);
				
				final ListView listView = (ListView) contentView.findViewById(R.id.list);
				// An empty header row takes list position 0, so button i appears at position i+1.
				TextView dummy = new TextView(activity);
				listView.addHeaderView(dummy);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 
						android.R.layout.simple_list_item_1, buttons);
				listView.setAdapter(adapter);
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title).setView(contentView);
			    
				// The dialog is created inside this runnable so that create and show run on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						final AlertDialog alertDialog = builder.create();
						// The listener is set after create so it can cancel this dialog instance.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// A tap on the header (position 0) is ignored and the dialog stays
								// open. Tapping the second button gives position 2 and fires
								// events[1].
								if (position > 0) {
									if (events.length > position - 1) {
										// The event is dispatched as a fireEvent action with the
										// original ctx, callback and node.
										AFEventHandling.handleAction(new EventContext(
												AFDefaultAction.fireEvent,events[position - 1],
												context.getCtx(),
												context.getCallback(),
												context.getNode(),
												null));
									}
									alertDialog.cancel();
								}
							}
						});
						alertDialog.show();
					}
				});
			} catch (JSONException e1) {
				// do nothing
			}
		}
	}

}
