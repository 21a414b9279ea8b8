/*
 * Evaluates a boolean condition tree built from JSON. The constructor reads an operator name and a
 * list of FormConditionValue operands, and evaluate dispatches on the operator to one private
 * helper per operator. Operands can wrap nested FormCondition objects, so evaluation recurses
 * through getBoolean. Comparison helpers read operands as strings or numbers, and every level of
 * the tree gets the same NodeTaskHandler.
 */
package de.syreren.utils.formRules;

import de.syreren.tasks.NodeTaskHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormCondition
{
    /**
     * Null until a valid "operator" string is parsed; the name is upper-cased before lookup, so
     * "eq" and "Eq" both select EQ.
     */
    private FormConditionOperator operator = null;
    /**
     * Operands in JSON array order; comparison helpers use only the first two and NOT only the
     * first, while AND and OR walk the whole list.
     */
    private List<FormConditionValue> values = new ArrayList<>();

    public FormCondition(JSONObject condition)
    {
        try
        {
            if (condition.has("operator"))
            {
                String operatorString = condition.getString("operator");
                if (operatorString != null)
                    this.operator = FormConditionOperator.valueOf(operatorString.toUpperCase());
            }
            if (condition.has("values"))
            {
                JSONArray valuesArray = condition.getJSONArray("values");
                for (int i = 0; i < valuesArray.length(); i++)
                    this.values.add(new FormConditionValue(valuesArray.getJSONObject(i)));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // On a JSON error or an unknown operator the values read so far are kept. A condition
            // left without an operator evaluates to false.
            e.printStackTrace();
        }
    }

    /**
     * Dispatches to the helper for the parsed operator; the callback is passed unchanged to every
     * operand, so nested conditions read the same form data.
     */
    public boolean evaluate(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.operator != null)
        {
            switch (this.operator)
            {
                case NOT:
                    result = not(callback);
                    break;
                case AND:
                    result = and(callback);
                    break;
                case OR:
                    result = or(callback);
                    break;
                case EQ:
                    result = eq(callback);
                    break;
                case NEQ:
                    result = neq(callback);
                    break;
                case GT:
                    result = gt(callback);
                    break;
                case GE:
                    result = ge(callback);
                    break;
                case LT:
                    result = lt(callback);
                    break;
                case LE:
                    result = le(callback);
                    break;
                case REG:
                    result = reg(callback);
                    break;
            }
        }
        return result;
    }

    /**
     * Negates only the first operand and ignores the rest; an empty list gives false rather than
     * true.
     */
    private boolean not(NodeTaskHandler callback)
    {
        return this.values.size() > 0 && !this.values.get(0).getBoolean(callback);
    }

    /**
     * True for an empty list; stops at the first false operand, so operands after it are never
     * evaluated.
     */
    private boolean and(NodeTaskHandler callback)
    {
        boolean result = true;
        for (FormConditionValue value : this.values)
            if (!value.getBoolean(callback))
            {
                result = false;
                break;
            }
        return result;
    }

    /**
     * False for an empty list; stops at the first true operand, so operands after it are never
     * evaluated.
     */
    private boolean or(NodeTaskHandler callback)
    {
        boolean result = false;
        for (FormConditionValue value : this.values)
            if (value.getBoolean(callback))
            {
                result = true;
                break;
            }
        return result;
    }

    /**
     * Compares the first two operands as exact, case-sensitive strings, so "5" and "5.0" differ
     * here. Two null values count as equal, and fewer than two operands give false.
     */
    private boolean eq(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            String value1 = this.values.get(0).getString(callback);
            String value2 = this.values.get(1).getString(callback);
            result = value1 == null ? value2 == null : value1.equals(value2);
        }
        return result;
    }

    /**
     * With fewer than two operands this also returns false, so NEQ is not the negation of EQ in
     * that case; one null and one non-null value count as unequal.
     */
    private boolean neq(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            String value1 = this.values.get(0).getString(callback);
            String value2 = this.values.get(1).getString(callback);
            result = value1 == null ? value2 != null : !value1.equals(value2);
        }
        return result;
    }

    /**
     * Operands go through getDouble, so text that is not a number becomes null just like a missing
     * value; with two numbers, 3 and 2 give true and 2 and 2 give false.
     */
    private boolean gt(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            Double value1 = this.values.get(0).getDouble(callback);
            Double value2 = this.values.get(1).getDouble(callback);

            if (value1 == null)
                result = value2 != null;
            else if (value2 == null || value1 > value2)
                result = true;
        }
        return result;
    }

    /**
     * Written as "not less than": with 2 and 2 the check value1 < value2 fails, so the else branch
     * returns true.
     */
    private boolean ge(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            Double value1 = this.values.get(0).getDouble(callback);
            Double value2 = this.values.get(1).getDouble(callback);

            if (value1 == null)
                result = value2 != null;
            else if (value2 == null || value1 < value2)
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Mirror of gt with the comparison reversed: 2 and 3 give true, 3 and 3 give false.
     */
    private boolean lt(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            Double value1 = this.values.get(0).getDouble(callback);
            Double value2 = this.values.get(1).getDouble(callback);

            if (value1 == null)
                result = value2 != null;
            else if (value2 == null || value1 < value2)
                result = true;
        }
        return result;
    }

    /**
     * Written as "not greater than": 3 and 3 give true, 4 and 3 give false.
     */
    private boolean le(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            Double value1 = this.values.get(0).getDouble(callback);
            Double value2 = this.values.get(1).getDouble(callback);

            if (value1 == null)
                result = value2 != null;
            else if (value2 == null || value1 > value2)
                result = false;
            else
                result = true;
        }
        return result;
    }

    private boolean reg(NodeTaskHandler callback)
    {
        boolean result = false;
        if (this.values.size() >= 2)
        {
            String value1 = this.values.get(0).getString(callback);
            String value2 = this.values.get(1).getString(callback);

            // The second value is the pattern and must match the whole first value: "abc" matches
            // "a.c" but not "b". An invalid pattern leaves the result false.
            if (value1 != null && value2 != null) {
                try {
                    // String.matches compiles value2 on every call, so the pattern is compiled
                    // anew for each evaluation.
                    result = value1.matches(value2);
                } catch (PatternSyntaxException e) {
                    result = false;
                }
            }
        }
        return result;
    }
}
