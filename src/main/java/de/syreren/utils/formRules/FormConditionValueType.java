package de.syreren.utils.formRules;

/**
 * Kinds of FormConditionValue, read case-insensitively from the value's "type": a literal, a form
 * field key or a nested condition.
 */
public enum FormConditionValueType {
    VALUE, FIELD, CONDITION
}
