/*
 * Lets the user attach an image to a picker form field, either picked from the gallery or taken
 * with the camera. Tapping the overlay opens a chooser when capture is allowed, otherwise the
 * gallery directly. Both paths check runtime permissions and, if they are missing, request them
 * and retry once with first set to false. The intents use request codes derived from the node URL
 * plus layer name, which onActivityResult recomputes to recognise its own results. The camera path
 * stores its target in photoFile and photoUri, which the result handler reads later, and each
 * result becomes a FileInfo passed to addFileInfo.
 */
package de.syreren.views.layer.form.picker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.orhanobut.logger.Logger;

import de.syreren.R;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.PickerLayer;
import de.syreren.utils.FormatHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

class ImagePickerLayer extends PickerLayerView {
	/**
	 * These constants are never used as request codes directly; they are combined with a per-field
	 * key in SystemHelper.getRequestCode, where 1 marks a gallery pick and 2 a camera capture.
	 */
	private static final int CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE = 1;
	private static final int CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE = 2;

	private Uri photoUri;
	/**
	 * Target file for the camera app, kept so a cancelled capture can delete it and a successful
	 * one can be wrapped in a content URI.
	 */
	private File photoFile;


	ImagePickerLayer(LayerContext context, PickerLayer layer) {
		super(context, layer);
		init();
	}

	/**
	 * Rebuilds the one-entry action list and re-attaches the overlay click listener; it runs from
	 * the constructor and again from update, so the listener follows a changed layer.
	 */
	private void init() {
		this.actions = new ArrayList<>();
		Action action = new Action();
		this.actions.add(action);
		if (overlay != null) {
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity != null) {
						if (allowCapture) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);

							// Before API 23 the dialog is a list whose index 0 is cancel, so only
							// indices 1 and 2 start an action; from API 23 on the same three
							// choices become dialog buttons.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								builder.setItems(new String[]{
												activity.getString(android.R.string.cancel),
												activity.getString(R.string.choose_photo),
												activity.getString(R.string.take_photo)
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												switch (i) {
													case 1:
														pickImage(true);
														break;
													case 2:
														takeImage(true);
														break;
												}
											}
										}
								);
							} else {
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton(R.string.choose_photo, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										pickImage(true);
									}
								});
								builder.setNeutralButton(R.string.take_photo, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										takeImage(true);
									}
								});
							}

							builder.create().show();
						} else {
							// When the layer does not allow capture, the gallery opens with no
							// dialog.
							pickImage(true);
						}
					}
				}
			});
		}
	}

	@Override
	public void update(LayerContext context, Layer layer) {
		super.update(context, layer);
		init();
	}

	/**
	 * first is true for a user tap; when the permission check fails, only that call requests
	 * permissions, while the retry from the permission callback passes false and simply stops.
	 */
	private void pickImage(boolean first) {
		if (activity != null) {

			// from API 23 on, storage and camera permission must be granted at runtime
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
					activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
			)
			) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Mixing this field's node URL and name into the request code lets
				// onActivityResult tell this picker's result apart from other pickers in the same
				// activity.
				activity.startActivityForResult(intent, SystemHelper.getRequestCode(this.node.getUrl() + this.name, CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE));
			} else if (first) {
				askForPermission(false);
			}
		}
	}

	private void takeImage(boolean first) {
		if (activity != null) {

			// from API 23 on, storage and camera permission must be granted at runtime
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
					activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
							activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
			)
			) {
				// Photos go into a subfolder of the public pictures directory named after the app,
				// with spaces replaced by underscores.
				File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
						.DIRECTORY_PICTURES), activity.getResources().getString(R.string.app_name).replace
						(" ", "_"));

				storageDir.mkdirs();
				// The name is the current time to the second, so two captures in the same second
				// map to one name; createNewFile then returns false and no camera intent is
				// started.
				String imageFileName = storageDir + File.separator + FormatHelper.dateToString(new Date(),
						"yyyy-MM-dd-HH-mm-ss") + ".jpg";
				photoFile = new File(imageFileName);

				try {
					if (photoFile.createNewFile()) {
						photoUri = Uri.fromFile(photoFile);
						Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						Uri photoURI = FileProvider.getUriForFile(activity,
								activity.getApplicationContext().getPackageName() + ".fileprovider",
								photoFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						activity.startActivityForResult(intent, SystemHelper.getRequestCode(this
								.node.getUrl() + this.name, CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE));
					}
				} catch (IOException e) {
					Logger.e(e.getMessage(), e);
				}
			} else if (first) {
				askForPermission(true);
			}
		}
	}

	@Override
	protected void registerActions() {
		// nothing todo
	}

	@TargetApi(23)
	private void askForPermission(final boolean takeImage) {
		if (activity != null) {
			// The key is a random value from 0 to 255, and the callback is registered under it
			// before the request so the result can be routed back here.
			int key = new Random().nextInt() & 255;

			SystemHelper.registerPermissionRequestCallback(key, new SystemHelper.PermissionRequestCallback() {
				@Override
				public void gotResult(String[] permissionsArray, int[] result) {
					// Both permissions must be granted, in the order requested: storage at index
					// 0, camera at index 1.
					if (result.length > 1 && result[0] == PackageManager.PERMISSION_GRANTED &&
							result[1] == PackageManager.PERMISSION_GRANTED) {
						if (takeImage) {
							takeImage(false);
						} else {
							pickImage(false);
						}
					}
				}
			});
			activity.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA}, key);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activity != null) {
			Uri selectedimg = null;
			Uri displayimg = null;

			if (requestCode == SystemHelper.getRequestCode(this.node.getUrl() + this.name, CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE) && resultCode ==
					Activity.RESULT_OK) {
				try {
					selectedimg = data.getData();

					String filePath = SystemHelper.getRealPathFromURI(activity, selectedimg);
					displayimg = Uri.parse("file://" + filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Camera results are handled for any result code: success wraps photoFile in a content
			// URI, cancel deletes the placeholder file and shows a toast, any other code only
			// shows the toast.
			if (requestCode == SystemHelper.getRequestCode(this.node.getUrl() + this.name, CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE)) {
				try {
					if (resultCode == Activity.RESULT_OK) {
						selectedimg = FileProvider.getUriForFile(activity,
								activity.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
						displayimg = photoUri;
					} else if (resultCode == Activity.RESULT_CANCELED) {
						if (photoFile != null) {
							photoFile.delete();
						}
						SystemHelper.MakeToast(activity, activity.getString(R.string.imageNotTaken));
					} else {
						SystemHelper.MakeToast(activity, activity.getString(R.string.imageNotTaken));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Nothing is added when neither branch produced a URI, for example after a cancelled
			// pick or capture.
			if (selectedimg != null) {
				addFileInfo(new FileInfo(selectedimg, displayimg));
			}
		}
	}
}
