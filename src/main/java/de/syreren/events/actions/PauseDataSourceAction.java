/*
 * Registers an action that stops the automatic data source of a named table while keeping the
 * table and its content. The JSON parameter names the table under "table" and optional event names
 * under "success" and "error". The error event fires when the table name is missing or the context
 * is not a BaseActivity.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.utils.context.EventContext;

/**
 * Entfernt die Datenquelle einer Tabelle
 */
public class PauseDataSourceAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.pauseDataSource, new PauseDataSourceAction());
	}

	@Override
	public // Parameter ist ein String aus dem Event
	void perform(final EventContext context) throws ActivityNotFoundException
	{
		JSON parameters = new JSON(context.getParameter());
		String tableName = parameters.getString("table");
		String onSuccess = parameters.getString("success");
		String onError = parameters.getString("error");

		Context ctx = context.getCtx();
		BaseActivity baCtx = null;
		if (ctx instanceof BaseActivity)
		{
			baCtx = (BaseActivity) ctx;
		}

		if (tableName == null || baCtx == null)
		{
			if (onError != null)
			{
				AFEventManager.fireEvent(onError, context.getCtx(), context.getCallback(), context.getNode(), null);
			}
			return;
		}

		// If no backend service comes back, the method returns without firing either event. The
		// Runnable handed over reruns perform with the same context.
		BackendService backendService = baCtx.getBackendService(new Runnable()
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

		// Only the table source is removed here; RemoveDataSourceAction also drops the table
		// itself.
		backendService.getDatabase().getTableSourceManager().removeTableSource(tableName);
		if (onSuccess != null)
		{
			AFEventManager.fireEvent(onSuccess, context.getCtx(), context.getCallback(), context.getNode(), null);
		}

	}

}
