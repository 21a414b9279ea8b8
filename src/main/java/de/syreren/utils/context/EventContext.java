/*
 * Holds six values together: an action, its string parameter, an Android Context, a
 * NodeTaskHandler callback, a node and a LayerView. The only constructor sets all six at once.
 * Each value has a getter and a setter, so a holder can pass the object on and later replace
 * single values. Nothing checks for null, so any field may be null if the creator passed null.
 */
package de.syreren.utils.context;

import android.content.Context;

import de.syreren.AFNode;
import de.syreren.enums.AFDefaultAction;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.views.layer.LayerView;

public class EventContext {

    private AFDefaultAction action;
    private String parameter;
    private Context ctx;
    private NodeTaskHandler callback;
    private AFNode node;
    private LayerView layerView;

    /**
     * Stores the references exactly as given, with no copying or validation.
     */
    public EventContext(final AFDefaultAction action, final String parameter, final Context ctx, final NodeTaskHandler callback, final AFNode node, final LayerView layerView) {
        this.action = action;
        this.parameter = parameter;
        this.ctx = ctx;
        this.callback = callback;
        this.node = node;
        this.layerView = layerView;
    }


    public AFDefaultAction getAction() {
        return action;
    }

    public String getParameter() {
        return parameter;
    }

    public Context getCtx() {
        return ctx;
    }

    public NodeTaskHandler getCallback() {
        return callback;
    }

    public AFNode getNode() {
        return node;
    }

    public LayerView getLayerView() {
        return layerView;
    }

    public void setAction(final AFDefaultAction action) {
        this.action = action;
    }

    public void setParameter(final String parameter) {
        this.parameter = parameter;
    }

    public void setCtx(final Context ctx) {
        this.ctx = ctx;
    }

    public void setCallback(final NodeTaskHandler callback) {
        this.callback = callback;
    }

    public void setNode(final AFNode node) {
        this.node = node;
    }

    public void setLayerView(final LayerView layerView) {
        this.layerView = layerView;
    }
}
