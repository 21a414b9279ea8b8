/*
 * Changes how a table source polls. It reads table and state strings from the parameter through
 * the JSON helper and passes them to TableSourceManager.setDuration.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.JSON;
import de.syreren.database.TableSourceManager;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.context.EventContext;

public class SetTablePollingStateAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.setTablePollingState, new SetTablePollingStateAction());
    }

    public void perform(EventContext context) throws ActivityNotFoundException {
        JSON json = new JSON(context.getParameter());

        String table = json.getString("table");
        String state = json.getString("state");

        // setDuration is called only when both table and state came back non-null; otherwise the
        // event does nothing.
        if (table != null && state != null)
        {
            TableSourceManager.setDuration(table, state);
        }
    }
}
