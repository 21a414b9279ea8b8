/*
 * Handles each incoming cloud message on the IntentService worker thread. It classifies the
 * message type and passes the extras to sendNotification. That method drops messages whose token
 * does not match the stored registration and shows a notification only for ordinary messages.
 * Last, it releases the wake lock the broadcast receiver took.
 */
package de.syreren.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.orhanobut.logger.Logger;

import de.syreren.Action;
import de.syreren.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All messages are handled in this intent, based on IntentService
 */
public class GCMIntentService extends IntentService {

	private final String TAG = getClass().getName();

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		// A message with empty extras is ignored but still reaches the wake-lock release below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("error", intent.getExtras());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("deleted", intent.getExtras());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification("success", intent.getExtras());
				Logger.i("Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * msg is the status label chosen in onHandleIntent. Only "success" produces a visible
	 * notification; the other labels are only logged.
	 */
	private void sendNotification(String msg, Bundle b) {

		// check correct token first
		if(b.containsKey("token")) {
			String curToken = b.getString("token");
			SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.pref_name), 0);
			String savedToken = prefs.getString("gmcRegId", "");
			// The stored token defaults to the empty string, so any non-empty token in a message
			// is rejected until GCMManager has saved a registration under gmcRegId.
			if(curToken != null && !curToken.equals(savedToken)) {
				Logger.w("wrong token was used");
				return;
			}

		}

		String contentTitle = b.getString("contentTitle");
		String contentText = b.getString("contentText");

		Action action = null;

		if (b.containsKey("payload")) {
			String payload = b.getString("payload");
			try {
				// A malformed payload is logged and leaves action null, so the notification is
				// still shown, just without an action.
				JSONObject payloadO = new JSONObject(payload);
				action = new Action(payloadO);
			} catch (JSONException e) {
				Logger.e("Payload error", e);
			}
		}

		if (msg.equals("success")) {
			if (contentTitle == null || contentTitle.isEmpty()) {
				// Example: with an app name of Demo the fallback title is "Demo News".
				contentTitle = getResources().getString(R.string.app_name) + " News";
			}

			Logger.d("", "Push Nachricht erhalten:" + contentTitle + ": " + contentText);
			NotificationHelper.showNotification(this, contentTitle, contentText, NotificationHelper.Type.PUSH, action);

		} else {
			Logger.d("", "Push Message Status:" + msg);
		}
	}
}
