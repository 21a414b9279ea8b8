/*
 * Builds one FormRule per entry of a JSON array and validates a form by evaluating all of them,
 * returning true only if every rule passes.
 */
package de.syreren.utils.formRules;

import android.app.Activity;

import de.syreren.AFNode;
import de.syreren.tasks.NodeTaskHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FormRuleManager
{
    private List<FormRule> rules = new ArrayList<>();

    /**
     * ruleArray must not be null; entries that are not JSON objects are skipped. An empty array
     * gives a manager whose evaluate returns true.
     */
    public FormRuleManager(JSONArray ruleArray)
    {
        for (int i = 0; i < ruleArray.length(); i++)
        {
            try
            {
                this.rules.add(new FormRule(ruleArray.getJSONObject(i)));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean evaluate(final Activity ctx, NodeTaskHandler callback, AFNode node)
    {
        boolean result = true;
        // Every rule is evaluated so that all failing rules trigger their actions
        for (FormRule rule : this.rules)
        {
            result &= rule.evaluate(ctx, callback, node);
        }
        return result;
    }
}
