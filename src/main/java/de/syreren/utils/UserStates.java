/*
 * Answers "language" with SystemHelper's language, "uid" with the helper's id, and any other field
 * with null.
 */
package de.syreren.utils;

import de.syreren.BaseActivity;

public class UserStates {


    public static String getState(final BaseActivity ctx, final String field) {

        if ("language".equals(field)) {
            return SystemHelper.getLanguage(ctx);
        } else if ("uid".equals(field)) {
            return ctx.getSystemHelper().getId();
        }
        return null;
    }

}
