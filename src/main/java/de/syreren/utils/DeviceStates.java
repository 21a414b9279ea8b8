/*
 * Answers a device-information query by field name: "android" for os, a resource string for
 * category, and model, system version and build values from SystemHelper; other fields yield null.
 */
package de.syreren.utils;

import android.content.Context;

public class DeviceStates {

    public static String getState(Context ctx, String field) {
        if ("os".equals(field))
            return "android";
        else if ("category".equals(field)) {
            return ctx.getResources().getString(de.syreren.R.string.type);
        }
        else if ("model".equals(field))
            return SystemHelper.getDeviceName();
        else if ("systemVersionNumber".equals(field))
            return SystemHelper.getAndroidVersion();
        else if ("systemBuildNumber".equals(field))
            return SystemHelper.getBuildNumber();
        return null;
    }

}
