/*
 * Registers the device for cloud messaging and reports its token to a push backend. The
 * constructor URL-encodes the app and device details. init reads any cached token from shared
 * preferences, then starts a background thread that fetches a fresh token, stores it with the app
 * version and sends it to the server. GCMIntentService compares incoming messages against that
 * stored token. init must be called after construction; the activity passed in supplies the
 * preferences, the app version and the backend service.
 */
package de.syreren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.R;
import de.syreren.net.NetworkOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A managing class for GCM       
 */
public class GCMManager {

	/**
	 * Read from a boolean resource. When false, the registration request goes to gcm.php without
	 * any query parameters.
	 */
	private boolean addGetParams = false;
	
	private String mGoogleAPISenderID, mDeviceToken, mAppName, mAppVersion, mDeviceVersion, mDeviceModel, mServerRoot, mAppLanguage, mUID;

	private final String TAG = getClass().getName();

	private BaseActivity mContext;

	private InstanceID instanceID;


	public GCMManager(BaseActivity context, String pushUrl, String googleAPISenderID, String appName, String appVersion, String appLanguage, String deviceModel, String deviceVersion, String uid) {
		mContext = context;
		mGoogleAPISenderID = googleAPISenderID;
		try {
			// Each value is percent-encoded for the query string built in
			// sendRegistrationIdToBackend, so an app name of "My App" becomes "My+App".
			// mServerRoot and the sender ID are stored as given.
			mAppName = URLEncoder.encode(appName, "UTF-8");
			mAppVersion = URLEncoder.encode(String.valueOf(appVersion), "UTF-8");
			mDeviceModel = URLEncoder.encode(deviceModel, "UTF-8");
			mDeviceVersion = URLEncoder.encode(deviceVersion, "UTF-8");
			mAppLanguage = URLEncoder.encode(appLanguage, "UTF-8");
			mUID = URLEncoder.encode(uid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mServerRoot = pushUrl;

		addGetParams = context.getResources().getBoolean(R.bool.addGetParams);


	}

	public void init() {

		// Without Play services no token is requested and mDeviceToken stays null.
		if (PlayServices.isPlayServicesAvailable(mContext)) {
			try {
				// The cached token is only a fallback: the background thread always asks for a new
				// one and uses this value only if that request throws.
				mDeviceToken = getGCMRegistrationId();

				instanceID = InstanceID.getInstance(mContext);

				registerGCMInBackground();
			} catch (Exception e) {
				Logger.e("Failed to init push.", e);
			}

		} else {
			Logger.i("No valid Google Play Service APK found");
		}
	}

	private String getGCMRegistrationId() {
		final SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.pref_name), 0);
		String registrationId = prefs.getString("gmcRegId", "");
		if (registrationId.isEmpty()) {
			Logger.i("CGM Registration ID not found, needs to register first");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("gcmAppVersion", Integer.MIN_VALUE);
		// Because Integer.MIN_VALUE is the default above, a missing stored version differs from
		// any ordinary version code, and the cached token is discarded.
		int currentVersion = mContext.getSystemHelper().getAppVersion(mContext);
		if (registeredVersion != currentVersion) {
			Logger.i("App version changed");
			return "";
		}
		return registrationId;
	}

	private void registerGCMInBackground() {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String msg = "";
				try {
					if (instanceID == null) {
						instanceID = InstanceID.getInstance(mContext);
					}
					Logger.d("Instance ID: " + instanceID.getId());

					// getToken blocks on the network, which is why this runs on its own thread
					// rather than the caller's.
					mDeviceToken = instanceID.getToken(mGoogleAPISenderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

					msg = "Device registered with ID: " + mDeviceToken;
					Logger.d(msg);

					// Save the regid - no need to register again.
					storeRegistrationId(mContext, mDeviceToken);

					sendRegistrationIdToBackend();

				} catch (Exception ex) {
					Logger.e("Error during GCM Registration", ex);

					// If a later step fails, whatever token mDeviceToken already holds is still
					// reported. That is either the one cached by init or one fetched before the
					// failure. With no token, nothing is sent.
					if (mDeviceToken != null && mDeviceToken.length() > 0) {
						sendRegistrationIdToBackend();
					}
				}

			}
		});
		t.start();

	}

	private void storeRegistrationId(Context context, String regId) {
		// The token and app version are written together so getGCMRegistrationId can later tell
		// whether the token belongs to the running version. apply writes them asynchronously.
		final SharedPreferences prefs = mContext.getSharedPreferences(context.getResources().getString(R.string.pref_name), 0);
		int appVersion = mContext.getSystemHelper().getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gmcRegId", regId);
		editor.putInt("gcmAppVersion", appVersion);
		editor.apply();
		Logger.i("Saving regId on app version " + appVersion);
	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	private synchronized void sendRegistrationIdToBackend() {

		// Builds the URL from the root: a root of api/push becomes api/push/gcm.php, followed by
		// the register task and encoded fields when addGetParams is set. synchronized lets only
		// one call on this manager build and send at a time.
		String pushServer = mServerRoot;
		if (!pushServer.endsWith("/")) {
			pushServer += "/";
		}

		pushServer += "gcm.php";

		if(addGetParams) {
			pushServer += "?task=register&devicetoken=" + mDeviceToken + "&appname=" + mAppName + "&appversion=" + mAppVersion + "&deviceversion=" + mDeviceVersion + "&language=" + mAppLanguage + "&uid=" + mUID + "&devicemodel=" + mDeviceModel;
		}

		Logger.i("Registering GCM Backend: " + pushServer);

		// The Runnable gives getBackendService a way to call this method again. When the returned
		// service is null, nothing is sent in this call.
		BackendService bs = mContext.getBackendService(new Runnable() {

			@Override
			public void run() {
				sendRegistrationIdToBackend();
			}
		});

		if (bs != null) {
			// The request's result is not inspected here.
			bs.getNetworkManager().getData(new NetworkOptions(pushServer), null);
		}
	}

}
