/*
 * Pairs a FormCondition with a message and a list of actions, all read from one JSON object.
 * evaluate returns whether the condition holds. When it does not, evaluate shows the message as a
 * toast and dispatches each action through AFEventHandling, with an EventContext built from the
 * caller's activity, handler and node.
 */
package de.syreren.utils.formRules;

import android.app.Activity;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FormRule
{
    private String message = null;
    /**
     * Each entry is {action name, action argument}; one JSON object with several keys yields
     * several entries, in the order its key iterator gives.
     */
    private List<String[]> actions = new ArrayList<>();
    private FormCondition condition = null;

    FormRule(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            // A JSONException stops parsing but keeps what was read, such as the actions parsed
            // before a malformed one.
            try
            {
                if (jsonObject.has("message"))
                    message = jsonObject.getString("message");
                if (jsonObject.has("actions"))
                {
                    JSONArray actionArray = jsonObject.getJSONArray("actions");
                    for (int i = 0; i < actionArray.length(); i++)
                    {
                        JSONObject actionObject = actionArray.getJSONObject(i);
                        Iterator<String> keys = actionObject.keys();
                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            this.actions.add(new String[]{key, actionObject.getString(key)});
                        }
                    }
                }
                if (jsonObject.has("condition"))
                    condition = new FormCondition(jsonObject.getJSONObject("condition"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    boolean evaluate(final Activity ctx, NodeTaskHandler callback, AFNode node)
    {
        boolean result;
        // A rule without a condition fails without showing a message or running actions.
        if (this.condition == null)
            result = false;
        else if (!this.condition.evaluate(callback))
        {
            // Rule violated: show the message and run the configured actions
            if (this.message != null && this.message.length() > 0)
            {
                SystemHelper.MakeToast(ctx, this.message);
            }

            for (String[] action : this.actions)
            {
                try
                {
                    // The key must match an AFDefaultAction constant name exactly, including case,
                    // since it is not upper-cased the way operator names are.
                    AFDefaultAction defAction = AFDefaultAction.valueOf(action[0]);
                    AFEventHandling.handleAction(
                            new EventContext(defAction, action[1], ctx, callback, node, null));
                }
                catch (IllegalArgumentException e)
                {
                    // An unknown name is logged and skipped; the remaining actions still run.
                    Logger.e(  "FormRule", "No valid action: " + action[0], e);
                }
            }
            result = false;
        }
        else
            result = true;

        return result;
    }
}
