/*
 * Handles the showLayout action by reading a JSON parameter with a layout name, a content URL and
 * an optional onViewstack flag, then building a layered node styled with that layout and showing
 * it. When onViewstack is set, the node goes through the NodeActivity. Otherwise a LayeredView
 * that sent the event takes the node directly, and any other sender also goes through the
 * activity. Nothing is shown without a layout name, or when the activity route is chosen but the
 * context is not a NodeActivity.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFViewType;
import de.syreren.events.AFEventHandling;
import de.syreren.net.AFJSONObject;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.LayeredView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowLayoutAction implements Action {

    /**
     * Registers one instance with AFEventHandling under the showLayout action.
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.showLayout, new ShowLayoutAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        String parameter = eventContext.getParameter();
        JSON json = new JSON(parameter);
        String layoutName = json.getString("layout");
        String nodeUrl = json.getString("content");
        // A missing onViewstack key counts as false.
        boolean onViewstack = SystemHelper.getNullable(json.getBoolean("onViewstack"), false);
        // Without a layout name no node is built, but a missing content URL is passed on to AFNode
        // as null.
        if (layoutName != null) {
            AFNode newNode = new AFNode(AFViewType.layered, nodeUrl);
            newNode.getStyle().setLayout(layoutName);
            if (onViewstack) {
                Context ctx = eventContext.getCtx();
                if (ctx instanceof NodeActivity) {
                    // The merge container is built only from empty JSON objects, so the new node
                    // starts with no extra style or data. The JSONException that this chain
                    // declares is not expected for empty input.
                    try {
                        ((NodeActivity) ctx).showNode(ShowNodeContext.builder().node(newNode).callback(eventContext.getCallback()).container(new MergeContainer(new AFStyle(new AFJSONObject(new JSONObject())), new JSONObject())).build());
                    } catch (JSONException e) {
                        //should never happen;
                    }
                }
            } else {
                NodeTaskHandler callback = eventContext.getCallback();
                // A LayeredView that sent the event swaps in the new node itself, told of it as a
                // NodeTask tells its views; no node is opened through the activity.
                if (callback instanceof LayeredView) {
                    LayeredView layeredView = (LayeredView) callback;
                    layeredView.onBeforeUpdateComplete(newNode, AFDefaultAction.showLayout);
                    layeredView.onUpdateComplete(newNode, AFDefaultAction.showLayout);
                } else {
                    // Any callback that is not a LayeredView, including null, ends up here and is
                    // shown through the activity, as in the onViewstack case.
                    Context ctx = eventContext.getCtx();
                    if (ctx instanceof NodeActivity) {
                        try {
                            ((NodeActivity) ctx).showNode(ShowNodeContext.builder().node(newNode).callback(eventContext.getCallback()).container(new MergeContainer(new AFStyle(new AFJSONObject(new JSONObject())), new JSONObject())).build());
                        } catch (JSONException e) {
                            //should never happen;
                        }
                    }
                }
            }
        }
    }
}
