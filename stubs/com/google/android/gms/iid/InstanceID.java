// Stand-in for Google Play Services Instance ID (com.google.android.gms:play-services-iid), which
// no registry here serves. The id and the tokens are made on the device and kept in its own
// preferences: a sender gets the same token for a scope until the app's data is cleared. No network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("instance_id_standin", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    public synchronized String getId() {
        return stored("id");
    }

    public synchronized String getToken(String authorizedEntity, String scope) {
        return getId() + ":" + stored("token|" + authorizedEntity + "|" + scope);
    }

    /**
     * Returns the value kept under key, making a new random one the first time.
     */
    private String stored(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
