/*
 * Looks up the device position on a new thread and opens the given URL with latitude and longitude
 * added as parameters. A loading dialog with the optional loadingMessage text is shown during the
 * lookup. If location is disabled or the lookup fails, the disabledMessage or failedMessage is
 * shown when one is configured. The node is opened through ShowNodeAction.showNode with the show
 * type.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatDialog;
import android.widget.TextView;

import de.syreren.BaseActivity;
import de.syreren.R;
import de.syreren.ShowNodeType;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.GeoHelperResult;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowNodeWithPositionAction implements Action {

	public static void init(){
		AFEventHandling.registerAction(AFDefaultAction.showNodeWithPosition, new ShowNodeWithPositionAction());
	}

	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException {

		// The lookup runs on its own thread because GeoHelper.getLocation hands back its result
		// synchronously.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (context.getParameter() == null) {
						return;
					}
					JSONObject json = new JSONObject(context.getParameter());
					String url = null;
					String accuracy = "high";
					String hint ="";
					String disabled = null;
					String failed = null;
					if (json.has("url")) {
						url = json.getString("url");
					}
					if (json.has("accuracy")) {
						accuracy = json.getString("accuracy");
					}
					if (json.has("loadingMessage")) {
						hint = json.getString("loadingMessage");
					}
					if (json.has("disabledMessage")) {
						disabled = json.getString("disabledMessage");
					}
					if (json.has("failedMessage")) {
						failed = json.getString("failedMessage");
					}

					// Without a url key nothing happens: no dialog and no lookup.
					if (url != null&& accuracy != null) {
						BaseActivity baseActivity=null;
						final Context ctx = context.getCtx();if(ctx instanceof BaseActivity){
							baseActivity=(BaseActivity)ctx;
						}
						// Creating a Dialog makes a Handler, which needs a Looper on the current
						// thread. This worker thread has none until it is prepared here. Only show
						// and dismiss are posted to the UI thread.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						final AppCompatDialog dialog = new AppCompatDialog(ctx);
						dialog.setContentView(R.layout.dialog_loading);
						TextView loadingText = (TextView)dialog.findViewById(R.id.loadingText);
						if (loadingText != null)
							loadingText.setText(hint);

						// If the context is not a BaseActivity, the dialog is never shown, yet the
						// lookup still runs. In that case even an "ok" result opens no node.
						if(baseActivity!=null) {
							baseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.show();
								}
							});
						}
						GeoHelperResult location = GeoHelper.getLocation(ctx,accuracy);
						if(baseActivity!=null) {
							baseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									dialog.hide();
									dialog.cancel();
								}
							});
						}
						// Any result other than "ok" or "disabled" is handled the same way as
						// "failed".
						switch (location.getResult()) {
							case "ok":{
								Map<String,String> params = new HashMap<>();
								// Locale.US keeps a dot as the decimal separator, and %f gives six
								// decimals, so a latitude of 52.52 becomes "52.520000".
								params.put("latitude",String.format(Locale.US,"%f",location.getLocation().getLatitude()));
								params.put("longitude",String.format(Locale.US,"%f",location.getLocation().getLongitude()));
								url = SystemHelper.addParamsToUrl(url,params);
								if(baseActivity!=null) {
									// The null container lets showNode take the container from the
									// callback.
									ShowNodeAction.showNode(url,false,null,null,baseActivity, context.getCallback(), context.getNode(), null, ShowNodeType.show);
								}
								break;
							}
							case "disabled":
								if(disabled!=null){
									ShowMessageAction.showMessage(ctx, null, disabled);
								}
								break;
							case "failed":
							default:
								if(failed!=null){
									ShowMessageAction.showMessage(ctx, null, failed);
								}
								break;
						}
					}
				} catch (JSONException e) {
					// invalid parameter, ignore
				}

			}

		}).start();
	}

}
