/*
 * Starts continuous location tracking for an AFView and writes positions and found addresses into
 * the view's form fields, under the keys named in the JSON parameter. On Android M and later, if
 * neither fine nor coarse location permission is granted, it asks for both. When either is granted
 * it runs again, unless a newer call has started in the meantime. While waiting it can show a
 * loading dialog. The first position and the first address each fire an optional event, and
 * onSuccess or onError reports whether GeoHelper.startTracking accepted the request. If location
 * turns out to be disabled, the dialog is closed, the disabled message is shown, and
 * stopLocationTracking is dispatched with the same parameter.
 */
package de.syreren.events.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AppCompatDialog;
import android.widget.TextView;

import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.views.AFView;
import de.syreren.views.FormView;
import de.syreren.views.LayeredView;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class StartLocationTrackingAction implements Action {

  public static void init() {
    AFEventHandling.registerAction(AFDefaultAction.startLocationTracking, new StartLocationTrackingAction());
  }

  /**
   * Counts perform calls. A permission callback compares the value it captured with the current
   * one, so a grant that arrives after a newer call is ignored. Retries call perform and so
   * increase it again.
   */
  private static int id = 0;
  /**
   * Holds the loading dialog of the latest call while it may be showing, so a new call closes it
   * before opening its own. It is null when the latest call has no loading message, and it is
   * cleared when a callback closes the dialog.
   */
  private static AppCompatDialog lastDialog;

  @Override
  public void perform(final EventContext context) throws ActivityNotFoundException {
    id++;
    Context ctx = context.getCtx();
    String parameter = context.getParameter();
    final NodeTaskHandler callback = context.getCallback();
    // Needs a NodeActivity context, a parameter and an AFView callback. Otherwise the only effect
    // of the call is the increase of id above.
    if (ctx != null && ctx instanceof NodeActivity && parameter != null && callback != null && callback instanceof AFView) {
      // Permission is asked for only when neither location permission is granted, because either
      // one is enough to go on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
        // Masking with 255 keeps the request code in the range 0 to 255; for example, a nextInt
        // result of -1 gives 255.
        int requestCode = new Random().nextInt() & 255;
        final int requestId = id;
        SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
          @Override
          public void gotResult(String[] permissions, int[] grantResults) {
            // The two results match the two permissions asked for, and either grant triggers the
            // retry. A denial, or a result array of any other length, ends the request.
            if(grantResults.length==2&&(grantResults[0]==PackageManager.PERMISSION_GRANTED||grantResults[1]==PackageManager.PERMISSION_GRANTED)) {
              // retry only if no newer tracking request was started meanwhile
              if(requestId==id) {
                perform(context);
              }
            }
          }
        });
        ((NodeActivity)ctx).requestPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION},requestCode);
      }else {
        String lat = null;
        String lon = null;
        String address = null;
        String hint = null;
        String disabled = null;
        String failed = null;
        String onError = null;
        String success = null;
        String onPositionEvent = null;
        String onAddressEvent = null;
        JSONObject json;
        try {
          json = new JSONObject(parameter);
          if (json.has("latitudeFormDataKey")) {
            lat = json.getString("latitudeFormDataKey");
          }
          if (json.has("longitudeFormDataKey")) {
            lon = json.getString("longitudeFormDataKey");
          }
          if (json.has("addressFormDataKey")) {
            address = json.getString("addressFormDataKey");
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
          if (json.has("onError")) {
            onError = json.getString("onError");
          }
          if (json.has("onSuccess")) {
            success = json.getString("onSuccess");
          }
          if (json.has("onPosition")) {
            onPositionEvent = json.getString("onPosition");
          }
          if (json.has("onAddress")) {
            onAddressEvent = json.getString("onAddress");
          }


          // Since && binds tighter than ||, this reads as (lat and lon) or address. A latitude key
          // without a longitude key and without an address key starts nothing.
          if (lat != null && lon != null || address != null) {
            final String finalLat = lat;
            final String finalLon = lon;
            final String finalAddress = address;
            if (Looper.myLooper() == null) {
              Looper.prepare();
            }
            if (lastDialog != null && lastDialog.isShowing()) {
              lastDialog.hide();
              lastDialog.cancel();
            }
            final AppCompatDialog dialog = new AppCompatDialog(ctx);
            // lastDialog refers only to a dialog that will actually be shown.
            lastDialog = hint != null ? dialog : null;
            final Activity activity = (Activity) ctx;
            // A one-element array is used so that the anonymous callbacks can clear the flag,
            // which a captured local variable cannot allow.
            final boolean[] dialogShown = new boolean[1];
            if (hint != null) {
              if (Looper.myLooper() == null) {
                Looper.prepare();
              }
              dialog.setContentView(R.layout.dialog_loading);
              TextView loadingText = (TextView) dialog.findViewById(R.id.loadingText);
              if (loadingText != null)
                loadingText.setText(hint);


              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (!activity.isFinishing()) {
                    dialog.show();
                  }
                }
              });

              // The flag is set as soon as show is posted, not once the dialog is on screen.
              // Whichever closing path runs first clears it, so later paths do not post another
              // dismiss.
              dialogShown[0] = true;
            }
            final String[] onSuccessHint = new String[]{success};
            final String[] onPositionEventArr = new String[]{onPositionEvent};
            final String[] onAddressEventArr = new String[]{onAddressEvent};
            String finalDisabled = disabled;
            final String finalParameter = parameter;
            if (GeoHelper.startTracking(ctx, (AFView) callback, finalLat, finalLon, finalAddress, new GeoHelper.PositionCallback() {
              // These flags are kept per call, so each event fires only on the first callback,
              // while form values keep updating on every later callback.
              boolean positionFired = false;
              boolean addressFired = false;

              @Override
              public void gotPosition(double lat, double lon) {
                // Positions are written only when both keys are set, formatted with Locale.US, so
                // 8.4 becomes "8.400000". In address-only mode the first position does not close
                // the dialog.
                if (finalLat != null && finalLon != null) {
                  // Only FormView and LayeredView callbacks receive form values; other AFView
                  // types still get the events.
                  if (callback instanceof FormView) {
                    ((FormView) callback).setFormValue(finalLat, String.format(Locale.US, "%f", lat));
                    ((FormView) callback).setFormValue(finalLon, String.format(Locale.US, "%f", lon));
                  } else if (callback instanceof LayeredView) {
                    ((LayeredView) callback).setFormValue(finalLat, String.format(Locale.US, "%f", lat));
                    ((LayeredView) callback).setFormValue(finalLon, String.format(Locale.US, "%f", lon));
                  }
                  if (dialogShown[0]) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        dialog.dismiss();
                        dialog.hide();
                        dialog.cancel();
                        lastDialog = null;
                      }
                    });
                    dialogShown[0] = false;
                  }
                }
                if (onPositionEventArr[0] != null && !positionFired) {
                  positionFired = true;
                  AFEventManager.fireEvent(onPositionEventArr[0], ctx, callback, context.getNode(), null);
                }
              }

              @Override
              public void gotAddress(String address) {
                // The address is written, and the dialog closed, only when an address key was
                // given.
                if (finalAddress != null) {
                  if (callback instanceof FormView) {
                    ((FormView) callback).setFormValue(finalAddress, address);
                  } else if (callback instanceof LayeredView) {
                    ((LayeredView) callback).setFormValue(finalAddress, address);
                  }
                  if (dialogShown[0]) {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        dialog.dismiss();
                        dialog.hide();
                        dialog.cancel();
                        lastDialog = null;
                      }
                    });
                    dialogShown[0] = false;
                  }
                }
                if (onAddressEventArr[0] != null && !addressFired) {
                  addressFired = true;
                  AFEventManager.fireEvent(onAddressEventArr[0], ctx, callback, context.getNode(), null);
                }
              }

              @Override
              public void locationDisabled() {
                if (dialogShown[0]) {
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      dialog.dismiss();
                      dialog.hide();
                      dialog.cancel();
                      lastDialog = null;
                    }
                  });
                  dialogShown[0] = false;
                }
                if (finalDisabled != null) {
                  ShowMessageAction.showMessage(ctx, null, finalDisabled);
                }
                // The original parameter is passed on, so the stop action reads the same form keys
                // and stops the same tracking.
                AFEventHandling.handleAction(new EventContext(AFDefaultAction.stopLocationTracking, finalParameter, ctx, callback, context.getNode(), null));
              }
            })) {
              // When startTracking returns true, onSuccess fires right away, before any position
              // needs to arrive.
              if (onSuccessHint[0] != null) {
                AFEventManager.fireEvent(onSuccessHint[0], ctx, callback, context.getNode(), null);
              }

            } else {
              // When startTracking returns false, the dialog is closed, then the failed message is
              // shown and onError fires, each only if configured.
              if (dialogShown[0]) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    dialog.dismiss();
                    dialog.hide();
                    dialog.cancel();
                    lastDialog = null;
                  }
                });
                dialogShown[0] = false;
              }
              if (failed != null) {
                ShowMessageAction.showMessage(ctx, null, failed);
              }
              if (onError != null) {
                AFEventManager.fireEvent(onError, ctx, callback, context.getNode(), null);
              }
            }
          }
        } catch (JSONException e) {
          // invalid parameter, ignore
        }
      }
    }

  }
}
