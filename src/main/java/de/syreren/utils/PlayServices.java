package de.syreren.utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.orhanobut.logger.Logger;

import de.syreren.BaseActivity;

/**
 * Checks for a usable Google Play Services APK.
 */
public class PlayServices {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * If the user can fix the problem (install or update Play Services) a dialog is shown on the UI
     * thread; false is returned in any case of an unavailable service.
     */
    public static boolean isPlayServicesAvailable(final BaseActivity activity) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Logger.i("Google Play Services not supported on this device");
            }
            return false;
        }
        return true;
    }
}
