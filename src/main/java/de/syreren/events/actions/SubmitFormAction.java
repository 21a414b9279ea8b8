/*
 * Registers an action under AFDefaultAction.submitForm that hands the event parameter, used as a
 * web service name, to the submitForm method of the event's callback. Only a FormView, LayeredView
 * or TileView callback is handled. Any other callback, including null, makes the action do
 * nothing.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;
import de.syreren.views.TileView;

public class SubmitFormAction implements Action {

    /**
     * Init action
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.submitForm, new SubmitFormAction());
    }

    /**
     * Perform submit-form action
     *
     * @param ctx The event context object
     * @throws ActivityNotFoundException
     */
    @Override
    public void perform(EventContext ctx) throws ActivityNotFoundException {
        NodeTaskHandler callback = ctx.getCallback();
        String webServiceName = ctx.getParameter();

        // The type checks run in this order, so a callback that is an instance of more than one of
        // these types is handled by the first match only.
        if (callback instanceof FormView) {
            FormView tmp = (FormView) callback;
            tmp.submitForm(webServiceName);
        } else if (callback instanceof LayeredView) {
            LayeredView tmp = (LayeredView) callback;
            tmp.submitForm(webServiceName);
        } else if (callback instanceof TileView) {
            TileView tmp = (TileView) callback;
            tmp.submitForm(webServiceName);
        }
    }
}
