/*
 * Answers an app-information query by field name: version name, build number, package identifier
 * or the app_name string. Any other field, including null, yields null.
 */
package de.syreren.utils;

import de.syreren.BaseActivity;

import java.util.Locale;

public class AppStates {

    public static String getState(BaseActivity ctx, String field) {
        if ("versionNumber".equals(field))
            return ctx.getSystemHelper().getAppVersionName(ctx);
        else
        if ("buildNumber".equals(field))
            return String.format(Locale.UK, "%d", ctx.getSystemHelper().getAppVersion(ctx));
        else if ("identifier".equals(field))
            return SystemHelper.getAppIdentifier(ctx);
        else if ("name".equals(field)) {
            return ctx.getResources().getString(de.syreren.R.string.app_name);
        }
        return null;
    }

}
