/*
 * A form field that scans a barcode when its overlay is tapped. On Android M and later it first
 * checks the camera permission and, if missing, requests it and scans once it is granted. The
 * scanner activity is started with a request code derived from the node URL and field name, and
 * onActivityResult recomputes that code to recognize its own result. A scan result is stored via
 * putData, then the layer's success or error actions run on a background thread.
 */
package de.syreren.views.layer.form;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

import de.syreren.BarcodeScannerActivity;
import de.syreren.events.AFEventHandling;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.BarcodeLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BarcodeLayerView extends FormLayerView {
	private static final int CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE = 3;
	private List<Action> errorActions;
	private List<Action> successActions;

	public BarcodeLayerView(LayerContext context, BarcodeLayer layer) {
		super(context, layer);
		init(layer);
		overlay.setHapticFeedbackEnabled(true);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overlay.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (activity != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
						captureBarcode();
					else
						askForPermission();
				}
			}
		});
	}

	private void captureBarcode() {
		if (activity != null && node != null) {
			Intent intent = new Intent(activity, BarcodeScannerActivity.class);
			// The same key and base code are used in onActivityResult; changing either breaks
			// matching of the result.
			activity.startActivityForResult(intent, SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE));
		}
	}

	@Override
	protected void registerActions() {

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void askForPermission() {
		if (activity != null) {
			// Masking keeps the request code between 0 and 255.
			int requestCode = new Random().nextInt() & 0xff;
			// The callback is registered before the request so a result can be delivered to it.
			SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
				@Override
				public void gotResult(String[] permissions, int[] granted) {
					// Only the first entry is checked because exactly one permission is requested.
					if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED)
						captureBarcode();
				}
			});
			activity.requestPermission(new String[]{Manifest.permission.CAMERA}, requestCode);
		}
	}

	@Override
	public void update(LayerContext context, Layer layer) {
		super.update(context, layer);
		if (layer instanceof BarcodeLayer)
			init((BarcodeLayer) layer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (node != null && requestCode == SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE)) {
			if (resultCode == Activity.RESULT_OK) {
				// The scanned value arrives in the "barcode" extra and is stored before any
				// actions run, so those actions see the new value.
				putData(data.getStringExtra("barcode"));
				if (successActions != null) {
					new Thread() {
						@Override
						public void run() {
							if (activity != null) {
								try {
									// Actions run after a 100 ms pause; an interrupt during the
									// pause skips all of them.
									sleep(100);
								} catch (InterruptedException e) {
									return;
								}
								for (Action action : successActions) {
									AFEventHandling.handleAction(new EventContext(action.getAction(), action.getParam(), activity, parentView, node, null));
								}
							}
						}
					}.start();
				}
			} else if (resultCode != Activity.RESULT_CANCELED && errorActions != null) {
				new Thread() {
					@Override
					public void run() {
						if (activity != null) {
							try {
								sleep(100);
							} catch (InterruptedException e) {
								return;
							}
							for (Action action : errorActions) {
								AFEventHandling.handleAction(new EventContext(action.getAction(), action.getParam(), activity, parentView, node, null));
							}
						}
					}
				}.start();
			}
		}
	}

	private void init(BarcodeLayer layer) {
		successActions = layer.getSuccessActions();
		errorActions = layer.getErrorActions();
		// Replaces any inherited action list with one default Action, since registerActions adds
		// none.
		actions = new ArrayList<>();
		Action action = new Action();
		actions.add(action);
	}
}
