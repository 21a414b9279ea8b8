/*
 * Writes one string preference from a parameter of the form name=value.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class SetValueToUserSettingAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.setValueToUserSetting, new SetValueToUserSettingAction());
    }

    public void perform(EventContext context) throws ActivityNotFoundException {
        // A limit of 2 splits only at the first equals sign, so theme=a=b stores a=b under theme.
        // A parameter without = yields one part and stores nothing.
        String[] pairs = context.getParameter().split("=", 2);

        if (pairs.length == 2) {
            SystemHelper.PutSharedPref(context.getCtx(), pairs[0], pairs[1]);
        }
    }
}
