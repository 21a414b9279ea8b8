/*
 * Removes the shared preference whose key is the raw event parameter, dropping whatever
 * IncrementUserSettingAction or DecrementUserSetting stored under that key.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

public class DeleteUserSettingAction implements Action{
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.deleteUserSetting, new DeleteUserSettingAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        SystemHelper.RemoveSharedPref(eventContext.getCtx(), eventContext.getParameter());
    }
}
