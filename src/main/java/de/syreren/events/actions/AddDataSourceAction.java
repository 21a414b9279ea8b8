/*
 * Creates a database table from the parameter's "table" JSON and registers a data source for it
 * built from "source". The "success" event fires once registration reports completion. The "error"
 * event fires on missing input, a non-BaseActivity context, a missing service or table name, or a
 * failed table creation. Access to the database goes through the activity's BackendService.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.database.Database;
import de.syreren.database.Table;
import de.syreren.database.TableSource;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;

public class AddDataSourceAction implements Action {
	
	public static void init() {
		AFEventHandling.registerAction(AFDefaultAction.addDataSource, new AddDataSourceAction());
	}

	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException {
		// The parameter is one JSON object; "success" and "error" are optional event strings.
		JSON json = new JSON(context.getParameter());
		JSON tableJson = json.getJSON("table");
		JSON sourceJson = json.getJSON("source");
		final String success = json.getString("success");
		final String error = json.getString("error");
		Context ctx = context.getCtx();
		if (tableJson == null
				|| sourceJson == null
				|| ctx == null
				|| !(ctx instanceof BaseActivity)) {
			if (error != null) {
				AFEventManager.fireEvent(error, context.getCtx(), context.getCallback(), context.getNode(), null);
			}
			return;
		}
		BaseActivity baseActivity = (BaseActivity) ctx;
		// The runnable given here calls perform again with the same context; if no service is
		// returned now, the error event fires below.
		BackendService backendService = baseActivity.getBackendService(new Runnable() {
			@Override
			public void run() {
				perform(context);
			}
		});
		String tableName = tableJson.getString("name");
		if (backendService == null || tableName == null) {
			if (error != null) {
				AFEventManager.fireEvent(error, context.getCtx(), context.getCallback(), context.getNode(), null);
			}
			return;
		}
		
		try {
			Database db = backendService.getDatabase();
			// A null table or a JSONException both end in the error event at the bottom.
			Table table = db.createTable(new AFJSONObject(tableJson.toJSONObject()));
			if (table != null) {
				TableSource source = new TableSource(sourceJson);
				// Success fires only from the registration callback, after the source is
				// registered, not at this point.
				db.getTableSourceManager().registerTableSource(tableName, source, 
					new Runnable() {
						@Override
						public void run() {
							if (success != null) {
								AFEventManager.fireEvent(success, context.getCtx(), context.getCallback(), context.getNode(), null);
							}
						}
					});
				// Returning here skips the trailing error event.
				return;
			}
		} catch (JSONException e) {
			// do nothing
		}
		if (error != null) {
			AFEventManager.fireEvent(error, context.getCtx(), context.getCallback(), context.getNode(), null);
		}
	}

}
