/*
 * Builds a tree of conditions from JSON and evaluates it against an EventContext. A leaf node
 * produces a string, either a literal "value" or a state read by "field" from one of several
 * sources: device, parameter JSON, shared preferences, form, app, audio player, screen, user or
 * layer. A node with a "mode" becomes an inner node that combines or compares the results of its
 * left and right children. evaluate reads a leaf's string as a truth value and uses getValue to
 * fetch the strings that comparisons need.
 */
package de.syreren.events;

import android.content.Context;

import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.AppStates;
import de.syreren.utils.DeviceStates;
import de.syreren.utils.PlaybackManager;
import de.syreren.utils.ScreenStates;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.UserStates;
import de.syreren.utils.context.EventContext;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.GridLayerView;
import de.syreren.views.layer.LayerView;

import java.util.concurrent.ExecutionException;
import java.util.regex.PatternSyntaxException;

public class EventCondition {
	/**
	 * Where a node's string comes from; CONTEXT_COMPARE marks an inner node whose result comes
	 * from mode and children instead of getValue.
	 */
	private static final int CONTEXT_COMPARE = 0;
	private static final int CONTEXT_VALUE = 1;
	private static final int CONTEXT_DEVICE = 2;
	private static final int CONTEXT_PARAMETER = 3;
	private static final int CONTEXT_USER_SETTING = 4;
	private static final int CONTEXT_FORM_VALUE = 5;
	private static final int CONTEXT_APP = 6;
	private static final int CONTEXT_AUDIO_PLAYER = 7;
	private static final int CONTEXT_SCREEN = 8;
	private static final int CONTEXT_USER = 9;
	private static final int CONTEXT_LAYER_STATE = 10;

	/**
	 * Operators for inner nodes; getMode maps the JSON "mode" text onto these.
	 */
	private static final int MODE_EQUALS = 0;
	private static final int MODE_STARTS_WITH = 1;
	private static final int MODE_ENDS_WITH = 2;
	private static final int MODE_NOT_EQUALS = 3;
	private static final int MODE_GREATER_THAN = 4;
	private static final int MODE_GREATER_EQUALS = 5;
	private static final int MODE_LESS_THAN = 6;
	private static final int MODE_LESS_EQUALS = 7;
	private static final int MODE_AND = 8;
	private static final int MODE_OR = 9;
	private static final int MODE_NOT = 10;
	private static final int MODE_MATCHES_REGEX = 11;
	/**
	 * Holds -1 after a missing or unknown mode, and the node then stays a literal.
	 */
	private int mode;
	/**
	 * Defaults to a literal, so an unrecognised context name gives a node whose value is null.
	 */
	private int context = CONTEXT_VALUE;
	/**
	 * Key looked up inside the chosen context; only set when the JSON has a "context".
	 */
	private String field;
	private String value;
	/**
	 * Children exist only for CONTEXT_COMPARE nodes; NOT reads only left.
	 */
	private EventCondition left;
	private EventCondition right;
	
	public EventCondition(JSON condition) {
		// A null JSON, for example a missing "left" child, leaves a literal with a null value, and
		// that evaluates to false.
		if (condition == null) return;
		
		// get context
		String context = condition.getString("context");
		if (context != null) {
			// Case and surrounding spaces are ignored, so " Device " gives CONTEXT_DEVICE; an
			// unknown name keeps CONTEXT_VALUE with a null value.
			switch (context.trim().toLowerCase()) {
				case "device": this.context = CONTEXT_DEVICE; break;
				case "parameter": this.context = CONTEXT_PARAMETER; break;
				case "usersetting": this.context = CONTEXT_USER_SETTING; break;
				case "form": this.context = CONTEXT_FORM_VALUE; break;
				case "app": this.context = CONTEXT_APP; break;
				case "audioplayer": this.context = CONTEXT_AUDIO_PLAYER; break;
				case "screen": this.context = CONTEXT_SCREEN; break;
				case "user": this.context = CONTEXT_USER; break;
				case "layerstatus": this.context = CONTEXT_LAYER_STATE; break;
			}
			this.field = condition.getString("field");
		} else {
			value = condition.getString("value");
			// A "value" key wins over "mode", so the node stays a literal.
			if (value != null) return;
			mode = getMode(condition.getString("mode"));
			if (mode >= 0) {
				this.context = CONTEXT_COMPARE;
				// Children are built recursively, so nesting depth follows the JSON.
				left = new EventCondition(condition.getJSON("left"));
				right = new EventCondition(condition.getJSON("right"));
			}
		}
	}
	
	public String getValue(EventContext context) {
		String result = null;
		Context ctx = context.getCtx();
		switch (this.context) {
		case CONTEXT_VALUE:
			result = value;
			break;
		case CONTEXT_DEVICE:
			result = DeviceStates.getState(context.getCtx(), field);
			break;
		case CONTEXT_PARAMETER:
			String parameter = context.getParameter();
			if (parameter != null) {
				// The parameter is parsed again on every call; field names a top-level key.
				JSON json = new JSON(parameter);
				result = json.getString(field);
			}
			break;
		case CONTEXT_USER_SETTING:
			if (field != null) result = SystemHelper.GetSharedPrefString(context.getCtx(), field, null);
			break;
		case CONTEXT_FORM_VALUE:
			NodeTaskHandler callback = context.getCallback();
			// A LayeredView answer includes layer updates; a callback of any other type leaves the
			// result null.
			if (callback instanceof LayeredView) {
				LayeredView layerView = (LayeredView) callback;
				result = layerView.getFormValueWithUpdates(field, context.getLayerView());
			} else if (callback instanceof FormView) {
				FormView formView = (FormView) callback;
				result = formView.getFormValue(field);
			}
			break;
		case CONTEXT_APP:
			if (ctx instanceof BaseActivity) {
				result = AppStates.getState((BaseActivity) ctx, field);
			}
			break;
		case CONTEXT_AUDIO_PLAYER:
			if ("playing".equals(field)) {
				// Only the field "playing" is answered: "true" when PlaybackManager reports a
				// non-null state, otherwise "false".
				result = PlaybackManager.getState("playing", null) != null ? "true" : "false";
			}
			break;
		case CONTEXT_SCREEN:
			if (ctx instanceof BaseActivity) {
				result = ScreenStates.getState((BaseActivity) ctx, field);
			}
			break;
		case CONTEXT_USER:
			if (ctx instanceof BaseActivity) {
				result = UserStates.getState((BaseActivity) ctx, field);
			}
			break;
		case CONTEXT_LAYER_STATE:
			LayerView layerView = context.getLayerView();
			if (layerView != null) {
				ContainerView container = layerView.getContainer();
				if (container != null) {
					try {
						// get() blocks until the container lookup finishes. A view found here wins
						// through break; a missing view or a failed lookup falls back to the grid.
						LayerView subView = container.getViewByName(field).get();
						if (subView != null) {
							result = subView.getState(layerView);
							break;
						}
					} catch (InterruptedException | ExecutionException e) {
						// do nothing
					}
				}
				GridLayerView gridView = layerView.getGrid();
                if (gridView != null) {
                    LayerView subView = gridView.getViewByName(field, null);
                    if (subView != null) {
                        result = subView.getState(layerView);
                    }
                }
			}
			break;
		}
		return result;
	}
	
	public boolean evaluate(EventContext context) {
		// Truthiness test, e.g. "TRUE" gives true, "1" gives true, "2" gives false, and null gives
		// false.
		if (this.context != CONTEXT_COMPARE) {
			String result = getValue(context);
			return result != null && (result.equalsIgnoreCase("true") || result.equals("1") || result.equalsIgnoreCase("yes"));
		}
		switch (mode) {
		case MODE_AND:
			// AND stops early, so right is not evaluated when left is false; a missing child gives
			// false.
			return left != null && right != null && left.evaluate(context) && right.evaluate(context);
		case MODE_OR:
			return (left != null && left.evaluate(context)) || (right != null && right.evaluate(context));
		case MODE_NOT:
			// NOT with no left child is true.
			return left == null || !left.evaluate(context);
		case MODE_STARTS_WITH:
		case MODE_ENDS_WITH:
			// these modes are parsed but never match
			return false;
		}
	
		// Comparisons need both children and compare their getValue strings, not their truth
		// values.
		if (left == null || right == null) return false;
		String leftS = left.getValue(context);
		String rightS = right.getValue(context);
		switch (mode) {
		case MODE_EQUALS:
			// Case-insensitive. A null on either side is never equal, so NOT_EQUALS is then true.
			return leftS != null && rightS != null && leftS.equalsIgnoreCase(rightS);
		case MODE_NOT_EQUALS:
			return (leftS == null || rightS == null || !leftS.equalsIgnoreCase(rightS));
		}

		try {
			switch (mode) {
			case MODE_MATCHES_REGEX:
				if (leftS == null || rightS == null) return false;
				// matches must cover the whole string: "abc" matches "a.*" but not "b". A bad
				// pattern throws PatternSyntaxException, which is caught, and the result is false.
				return leftS.matches(rightS);
			case MODE_GREATER_THAN:
			case MODE_GREATER_EQUALS:
			case MODE_LESS_THAN:
			case MODE_LESS_EQUALS:
				if (leftS == null || rightS == null) return false;
				// Both sides are compared as doubles: "10" greaterThan "9.5" gives true.
				// Non-numeric text throws NumberFormatException, which is caught, and the result
				// is false.
				Double leftD = Double.parseDouble(leftS);
				Double rightD = Double.parseDouble(rightS);
				switch (mode) {
				case MODE_GREATER_THAN: return leftD > rightD;
				case MODE_GREATER_EQUALS: return leftD >= rightD;
				case MODE_LESS_THAN: return leftD < rightD;
				case MODE_LESS_EQUALS: return leftD <= rightD;
				}
			}
		} catch (NumberFormatException | PatternSyntaxException e) {
			// do nothing
		}
		return false;
	}

	private static int getMode(String mode) {
		if (mode == null) return -1;
		switch (mode.trim().toLowerCase()) {
		// Both "equals" and "equal" are accepted.
		case "equals":
		case "equal": return MODE_EQUALS;
		case "notequals": return MODE_NOT_EQUALS;
		case "startswith": return MODE_STARTS_WITH;
		case "endswith": return MODE_ENDS_WITH;
		case "greaterthan": return MODE_GREATER_THAN;
		case "greaterorequals": return MODE_GREATER_EQUALS;
		case "lessthan": return MODE_LESS_THAN;
		case "lessorequals": return MODE_LESS_EQUALS;
		case "matchesregex": return MODE_MATCHES_REGEX;
		case "and": return MODE_AND;
		case "or": return MODE_OR;
		case "not": return MODE_NOT;
		default: return -1;
		}
	}

}
