/*
 * Wraps one operand of a FormCondition, chosen by the JSON "type": a literal string, the key of a
 * form field, or a nested condition. getString resolves literals and field values. getDouble
 * parses that string as a number. getBoolean either evaluates the nested condition or parses the
 * string.
 */
package de.syreren.utils.formRules;

import com.orhanobut.logger.Logger;

import de.syreren.JSON;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.views.FormView;

import org.json.JSONException;
import org.json.JSONObject;

class FormConditionValue
{
    public static final String TAG = "FormConditionValue";
    /**
     * Stays null when "type" is missing or names no constant; a null type makes getString return
     * null and getBoolean return false.
     */
    private FormConditionValueType type;
    private String value = null;
    private FormCondition condition = null;

    FormConditionValue (JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.has("type"))
            {
                String typeString= jsonObject.getString("type");
                try
                {
                    type = FormConditionValueType.valueOf(typeString.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
            if (jsonObject.has("value"))
            {
                // A CONDITION operand expects a JSON object under "value"; every other type reads
                // it as a string.
                if (  this.type == FormConditionValueType.CONDITION)
                    condition = new FormCondition(jsonObject.getJSONObject("value"));
                else
                    value = jsonObject.getString("value");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(NodeTaskHandler callback)
    {
        if (this.type == FormConditionValueType.CONDITION && this.condition != null)
            return condition.evaluate(callback);
        else
            return Boolean.parseBoolean(getString(callback));
    }

    public String getString(NodeTaskHandler callback)
    {
        String result = null;
        if (this.type == FormConditionValueType.VALUE)
            result = value;
        else if (this.type == FormConditionValueType.FIELD && callback instanceof FormView)
        {
            // For FIELD values, the stored value is the key of the form field
            FormView view = (FormView) callback;
            JSON data = view.getData();
            result = data.getString(this.value);

        }
        return result;
    }

    Double getDouble (NodeTaskHandler callback)
    {
        Double result = null;
        String value = getString(callback);
        if (value != null)
        {
            try
            {
                result = Double.parseDouble(value);

            }
            catch (NumberFormatException e)
            {
                // The parse error is logged and null is returned, so callers see the same result
                // as for a missing value.
                Logger.e( "Value is no number", e);
            }
        }

        return result;
    }
}
