/*
 * Registers the switchTab action. It finds the nearest TabView at or above the callback view and
 * switches it to the tab index given in the JSON parameter. If asked, it then returns that TabView
 * to its root, and it fires the onSuccess event when one is named.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;
import de.syreren.views.TabView;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchTabAction implements Action {
    /**
     * Init action
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.switchTab, new SwitchTabAction());
    }

    /**
     * Perform switch-tab action
     *
     * @param ctx The event context object
     * @throws ActivityNotFoundException
     */
    @Override
    public void perform(EventContext ctx) throws ActivityNotFoundException {
        String s = ctx.getParameter();
        NodeTaskHandler callback = ctx.getCallback();
        // Only AFView callbacks are handled, because the parent chain walked below exists only on
        // AFView.
        if (s != null && callback != null && callback instanceof AFView) {
            try {
                JSONObject param = new JSONObject(s);
                TabView tabView = null;

                if (callback instanceof TabView) {
                    tabView = (TabView) callback;
                } else {
                    AFView tmp = (AFView) callback;

                    // Walks up the AFView parent chain. If no ancestor is a TabView, tabView stays
                    // null and the whole action is skipped.
                    while (tmp != null && !(tmp instanceof TabView)) {
                        tmp = tmp.getAFParent();
                    }
                    if (tmp != null) {
                        tabView = (TabView) tmp;
                    }
                }

                if (tabView != null) {
                    int index = 0;
                    boolean goToRoot = false;
                    // The index may be a number or a numeric string; for example, "2" becomes 2.
                    // Any other value leaves the index at 0, so the first tab is selected.
                    if (param.has("index")) {
                        try {
                            index = param.getInt("index");
                        } catch (JSONException e) {
                            try {
                                String tmp = param.getString("index");
                                index = Integer.parseInt(tmp);
                            } catch (JSONException | NumberFormatException e1) {
                                //Ignore
                            }
                        }
                    }
                    // A navigateToRoot value that cannot be read as a boolean is logged and
                    // treated as false.
                    if (param.has("navigateToRoot")) {
                        try {
                            goToRoot = param.getBoolean("navigateToRoot");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The tab is switched first, and goToRoot, if requested, runs afterwards on
                    // the same TabView.
                    tabView.switchTab(index);
                    if (goToRoot) {
                        tabView.goToRoot();
                    }

                    // onSuccess fires only when a TabView was found, and it receives the original
                    // callback rather than the TabView. A JSONException here is caught and printed
                    // below.
                    if (param.has("onSuccess")) {
                        String onSuccess = param.getString("onSuccess");
                        AFEventManager.fireEvent(onSuccess, ctx.getCtx(), callback, ctx.getNode(), null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
