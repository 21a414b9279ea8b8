package de.syreren.utils.formRules;

/**
 * Operators of a FormCondition, read case-insensitively from the condition's "operator".
 */
public enum FormConditionOperator {
    NOT, AND, OR, EQ, NEQ, GT, GE, LT, LE, REG
}
