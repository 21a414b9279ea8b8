/*
 * Mutable holder that groups an activity, a node and its parent node, a style, JSON data and a
 * view, each with a getter and a setter. The no-argument constructor leaves every field null. The
 * five-argument constructor fills all but the view, which only setView assigns. LayerContext
 * builds on these fields.
 */
package de.syreren.utils.context;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.NodeActivity;
import de.syreren.views.AFView;

import org.json.JSONObject;

public class AppContext {
    private NodeActivity activity;
    private AFNode node;
    private AFNode parentNode;
    private AFStyle style;
    /**
     * Held by reference, so changes made to the object returned by getData are seen by every
     * holder of the same JSONObject.
     */
    private JSONObject data;
    private AFView view;

    public AppContext() {

    }

    public AppContext(final NodeActivity activity, final AFNode node, final AFNode parentNode, final AFStyle style, final JSONObject data) {
        this.activity = activity;
        this.node = node;
        this.parentNode = parentNode;
        this.style = style;
        this.data = data;
    }

    public NodeActivity getActivity() {
        return activity;
    }

    public void setActivity(final NodeActivity activity) {
        this.activity = activity;
    }

    public AFNode getNode() {
        return node;
    }

    public void setNode(final AFNode node) {
        this.node = node;
    }

    public AFNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(final AFNode parentNode) {
        this.parentNode = parentNode;
    }

    public AFStyle getStyle() {
        return style;
    }

    public void setStyle(final AFStyle style) {
        this.style = style;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(final JSONObject data) {
        this.data = data;
    }

    public AFView getView() {
        return view;
    }

    public void setView(final AFView view) {
        this.view = view;
    }
}
