package de.syreren.events;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.AFNode;
import de.syreren.Action;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFEventScope;
import de.syreren.net.AFJSONObject;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TemplateManager;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.layer.LayerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class to collect the events and fire them.
 */
public class AFEventManager {
    /**
     * Patterns to check a condition
     */
    private static final Pattern equalRegex = Pattern.compile(".+==.+");
    private static final Pattern unequalRegex = Pattern.compile(".+!=.+");
    /**
     * The two-character operators are tested before "<" and ">". Otherwise "a<=b" would be split
     * at "<" into "a" and "=b".
     */
    private static final Pattern lesserEqualRegex = Pattern.compile(".+<=.+");
    private static final Pattern greaterEqualRegex = Pattern.compile(".+>=.+");
    private static final Pattern lesserRegex = Pattern.compile(".+<.+");
    private static final Pattern greaterRegex = Pattern.compile(".+>.+");

    /**
     * mapping from URL to contained global events
     */
    private static Map<String, List<AFEvent>> mAppScopeEvents = new HashMap<String, List<AFEvent>>();
    /**
     * mapping from URL to contained node-level events
     */
    private static Map<String, List<AFEvent>> mNodeScopeEvents = new HashMap<String, List<AFEvent>>();
    /**
     * container for contained events
     */
    private static List<AFEvent> mContentEvents = new ArrayList<AFEvent>();
    /**
     * marker for changed nodes
     */
    private static boolean mNodeChanged = false;

    /**
     * Register content events
     *
     * @param events List of events
     */
    public static void registerContentEvents(List<AFEvent> events) {
        // The given list is stored and iterated on every fireEvent. It must not be null.
        mContentEvents = events;
    }

    /**
     * Register node events. Differentiates between global (app-scope) and
     * node (view-scope) by the scope of the events.
     *
     * @param node node to add events from
     */
    public static void registerEventsOfNode(AFNode node) {
        List<AFEvent> nodeEvents = new ArrayList<AFEvent>();
        List<AFEvent> appEvents = new ArrayList<AFEvent>();
        List<AFEvent> events = node.getEvents();
        for (AFEvent event : events) {
            if (event.getScope() == AFEventScope.app) {
                appEvents.add(event);
            } else {
                nodeEvents.add(event);
            }
        }
        // Events are keyed by node URL. Registering a node again replaces its earlier events, and
        // empty groups are removed instead of being stored.
        if (nodeEvents.size() > 0) {
            mNodeScopeEvents.put(node.getUrl(), nodeEvents);
        } else {
            mNodeScopeEvents.remove(node.getUrl());
        }
        if (appEvents.size() > 0) {
            mAppScopeEvents.put(node.getUrl(), appEvents);
        } else {
            mAppScopeEvents.remove(node.getUrl());
        }
        // This makes any running handleEvents loop stop. Every later group in the same fireEvent
        // is skipped as well, until the next fireEvent resets the flag.
        mNodeChanged = true;
    }

    /**
     * fire the event <code>type</code>.
     *
     * @param type          - type of the event to fire
     * @param ctx           the current activity
     * @param callback      object which needs the event
     * @param node          node where the type matches
     * @param previewEvents events which are processed first
     * @return <code>true</code> if the event is handled
     */
    public static boolean fireEvent(String type, Context ctx, NodeTaskHandler callback,
                                    AFNode node, List<AFEvent> previewEvents) {
        return fireEvent(type, ctx, callback, node, previewEvents, null);
    }

    private static boolean handleEvents(String type, List<AFEvent> events,
                                        Context ctx, NodeTaskHandler callback,
                                        AFNode node, AFJSONObject eventParameter,
                                        LayerView layerView) {
        boolean handled = false;

        for (AFEvent e : events) {
            // An action that registers a node's events sets the flag. Firing then ends instead of
            // running events that belong to the previous node.
            if (mNodeChanged) {
                // stop as soon as the registered events have changed
                break;
            }
            // Types are compared exactly, and null events are skipped.
            if (e != null && e.getEventType() != null && e.getEventType().equals(type)) {
                if (conditionsMet(e, ctx, callback, eventParameter)) {
                    // If the conditions fail, the else actions run instead. Either branch counts
                    // as handled when it holds at least one action.
                    handled |= processActions(e.getActions(), ctx, callback, node, eventParameter, layerView);
                } else {
                    handled |= processActions(e.getElseActions(), ctx, callback, node, eventParameter, layerView);
                }
            }
        }
        return handled;
    }

    /**
     * fire the event <code>type</code>.
     *
     * @param type           - type of the event to fire
     * @param ctx            the current activity
     * @param callback       object which needs the event
     * @param node           node where the type matches
     * @param previewEvents  events which are processed first
     * @param eventParameter events parameter
     * @return <code>true</code> if the event is handled
     */
    public static boolean fireEvent(String type, Context ctx, NodeTaskHandler callback,
                                    AFNode node, List<AFEvent> previewEvents, AFJSONObject eventParameter) {

        return fireEvent(type, ctx, callback, node, previewEvents, eventParameter, null);

    }

    /**
     * fire the event <code>type</code>.
     *
     * @param type           - type of the event to fire
     * @param ctx            the current activity
     * @param callback       object which needs the event
     * @param node           node where the type matches
     * @param previewEvents  events which are processed first
     * @param eventParameter events parameter
     * @param layerView      layer view passed on to the actions
     * @return <code>true</code> if the event is handled
     */
    public static boolean fireEvent(String type, Context ctx, NodeTaskHandler callback,
                                    AFNode node, List<AFEvent> previewEvents, AFJSONObject eventParameter,
                                    LayerView layerView) {
        // The groups are fired in a fixed order: preview events, app-level events, content events,
        // then the events of this node.
        mNodeChanged = false;
        boolean handled = false;
        //first process the preview events
        if (previewEvents != null) {
            handled = handleEvents(type, previewEvents, ctx, callback, node, eventParameter, layerView);
        }
        //second app-level events
        Collection<List<AFEvent>> appEvents = new ArrayList<List<AFEvent>>(mAppScopeEvents.values());
        for (List<AFEvent> events : appEvents) {
            handled |= handleEvents(type, events, ctx, callback, node, eventParameter, layerView);
        }
        //third content events
        handled |= handleEvents(type, mContentEvents, ctx, callback, node, eventParameter, layerView);
        //fourth node-level events
        try {
            // Node-level events are skipped when no node is given.
            if (node != null && mNodeScopeEvents.containsKey(node.getUrl())) {
                handled |= handleEvents(type, mNodeScopeEvents.get(node.getUrl()), ctx, callback, node, eventParameter, layerView);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        return handled;
    }

    /**
     * Check if the events conditions are met or not.
     * Without a condition object or a BaseActivity context the simple
     * condition string of the event is evaluated.
     *
     * @param e              the event which should be processed
     * @param ctx            the current activity
     * @param callback       object which needs the event
     * @param eventParameter events parameter, may be <code>null</code> if not needed
     * @return true if all conditions are met
     */
    private static boolean conditionsMet(AFEvent e, Context ctx,
                                         NodeTaskHandler callback,
                                         AFJSONObject eventParameter) {
        boolean ok;
        JSONObject conditions = e.getConditions();
        // The structured conditions are used only with a BaseActivity. Any other context falls
        // back to the simple condition string.
        if (conditions != null && ctx instanceof BaseActivity) {
            EventCondition condition = new EventCondition(new JSON(conditions));
            EventContext eventContext = new EventContext(null, eventParameter != null ? eventParameter.toString() : null, ctx, callback, null, null);
            ok = condition.evaluate(eventContext);
        } else {
            ok = evaluateCondition(e.getCondition(), ctx, callback);
        }
        return ok;
    }

    /**
     * process the actions of an event
     *
     * @param actions        to be processed
     * @param ctx            activity context
     * @param callback       to handle
     * @param node           where the related view is called from
     * @param eventParameter events parameter, may be <code>null</code> if not needed
     * @param layerView      to hold additional information
     * @return true if at least one action was processed
     */
    private static boolean processActions(List<Action> actions,
                                          Context ctx, NodeTaskHandler callback,
                                          AFNode node, AFJSONObject eventParameter,
                                          LayerView layerView) {
        boolean handled = false;
        for (Action action : actions) {
            handled = true;
            AFDefaultAction defAction = action.getType();
            String params = action.getParams();
            if (eventParameter != null) {
                boolean replaced = false;
                // Parameters that look like JSON have the template applied per value. If parsing
                // fails, they fall back to plain string substitution.
                if (params != null && params.startsWith("{")) {
                    try {
                        JSONObject json = new JSONObject(params);
                        params = TemplateManager.applyTemplateJson(json, eventParameter).toString();
                        replaced = true;
                    } catch (JSONException e) {
                    }
                }
                // Without an event parameter the action parameters are passed unchanged.
                if (!replaced) {
                    params = TemplateManager.applyTemplate(params, eventParameter);
                }
            }
            EventContext eventContext = new EventContext(defAction, params, ctx, callback, node, layerView);
            AFEventHandling.handleAction(eventContext);
        }
        return handled;
    }


    /**
     * Evaluate a condition and return the result of the evaluation.
     *
     * @param condition to be evaluated
     * @param ctx       activity context
     * @param callback  to handle
     * @return true if the condition is fulfilled
     */
    private static boolean evaluateCondition(String condition, Context ctx,
                                             NodeTaskHandler callback) {
        // A missing or empty condition always passes.
        if (condition == null || condition.length() == 0)
            return true;

        boolean ok = false;
        // The match is greedy, so it runs from the first "[" to the last "]". For example,
        // "![formData:age>=18]" yields the token "formData:age>=18".
        Pattern regex = Pattern.compile("\\[.+\\]");
        Matcher matcher = regex.matcher(condition);
        if (matcher.find()) {
            String token = condition.substring(matcher.start() + 1, matcher.end() - 1);
            ok = getValue(token, ctx, callback);
        }
        // A leading "!" negates the result. A condition without brackets is therefore false, or
        // true when it starts with "!".
        if (condition.startsWith("!")) {
            ok = !ok ? true : false;
        }
        return ok;
    }

    /**
     * Evaluate a single comparison token or a boolean user setting.
     *
     * @param token the comparison to evaluate
     * @return the result of the comparison
     */
    private static boolean getValue(String token, Context ctx, NodeTaskHandler view) {
        boolean result = false;

        // Only the first operator occurrence splits the token. Spaces around operators stay part
        // of the operands.
        if (equalRegex.matcher(token).matches()) {
            String[] parts = token.split("==", 2);
            String leftVal = getValueOfPart(parts[0], ctx, view);
            String rightVal = getValueOfPart(parts[1], ctx, view);
            // A missing left value makes both "==" and "!=" false.
            result = leftVal != null && leftVal.equals(rightVal);
        } else if (unequalRegex.matcher(token).matches()) {
            String[] parts = token.split("!=", 2);
            String leftVal = getValueOfPart(parts[0], ctx, view);
            String rightVal = getValueOfPart(parts[1], ctx, view);
            result = leftVal != null && !leftVal.equals(rightVal);
        } else if (lesserEqualRegex.matcher(token).matches()) {
            String[] parts = token.split("<=", 2);
            // Operands that cannot be read as a number count as 0. For example, "formData:count>0"
            // is false for an empty field.
            long leftVal = getLongOfPart(parts[0], ctx, view);
            long rightVal = getLongOfPart(parts[1], ctx, view);
            result = leftVal <= rightVal;
        } else if (greaterEqualRegex.matcher(token).matches()) {
            String[] parts = token.split(">=", 2);
            long leftVal = getLongOfPart(parts[0], ctx, view);
            long rightVal = getLongOfPart(parts[1], ctx, view);
            result = leftVal >= rightVal;
        } else if (lesserRegex.matcher(token).matches()) {
            String[] parts = token.split("<", 2);
            long leftVal = getLongOfPart(parts[0], ctx, view);
            long rightVal = getLongOfPart(parts[1], ctx, view);
            result = leftVal < rightVal;
        } else if (greaterRegex.matcher(token).matches()) {
            String[] parts = token.split(">", 2);
            long leftVal = getLongOfPart(parts[0], ctx, view);
            long rightVal = getLongOfPart(parts[1], ctx, view);
            result = leftVal > rightVal;
        } else if (token.startsWith("userSetting:")) {
            String val = token.substring("userSetting:".length());
            result = SystemHelper.GetSharedPrefBoolean(ctx, val, false);
        }
        return result;
    }

    /**
     * Get the value of a part. By default the part is not changed.
     * If the part starts with
     * <ul>
     * <li><tt>formData:</tt> its a form data reference. This
     * reference is used to get the current value of the form field</li>
     * <li><tt>userSetting:</tt> a application usersettings reference</li>
     * </ul>
     *
     * @param val the part to resolve
     * @return the resolved value
     */
    private static String getValueOfPart(String val, Context ctx, NodeTaskHandler view) {
        if (val != null) {
            if (val.startsWith("formData:")) {
                val = val.substring("formData:".length());
                // Outside a FormView, the field name itself, without its prefix, is used as the
                // value.
                if (view instanceof FormView) {
                    FormView fView = (FormView) view;
                    val = fView.getFormValue(val);
                }
            } else if (val.startsWith("userSetting:")) {
                val = val.substring("userSetting:".length());
                // A missing setting yields null, which makes a comparison with it on the left
                // false.
                val = SystemHelper.GetSharedPrefString(ctx, val, null);
            }
        }
        return val;
    }

    private static long getLongOfPart(String val, Context ctx, NodeTaskHandler view) {
        long value = 0;
        if (val != null) {
            if (val.startsWith("formData:")) {
                val = val.substring("formData:".length());
                if (view instanceof FormView) {
                    FormView fView = (FormView) view;
                    try {
                        value = Long.parseLong(fView.getFormValue(val));
                    } catch (NumberFormatException e) {
                        Logger.e(e, "No long in form");
                    }
                } else {
                    // Outside a FormView, the field name itself is parsed as the number.
                    try {
                        value = Long.parseLong(val);
                    } catch (NumberFormatException e) {
                        Logger.e(e, "No long given");
                    }
                }
            } else if (val.startsWith("userSetting:")) {
                val = val.substring("userSetting:".length());
                try {
                    // A missing setting counts as 0.
                    value = Long.parseLong(SystemHelper.GetSharedPrefString(ctx, val, "0"));
                } catch (NumberFormatException e) {
                    Logger.e(e, "No long in settings");
                }
            } else {
                try {
                    value = Long.parseLong(val);
                } catch (NumberFormatException e) {
                    Logger.e(e, "No long given");
                }
            }
        }
        return value;
    }

}
