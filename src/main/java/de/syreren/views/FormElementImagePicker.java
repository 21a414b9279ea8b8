/*
 * Lets the user attach a photo to a form, either picked from the gallery or taken with the camera,
 * and exposes it as the element's binary value. Tapping the image button opens a dialog offering
 * both sources. Each source launches an activity with a request code derived from the node URL.
 * The result comes back through onActivityResult, because init registers this element with the
 * activity. A successful result stores the photo URI, decodes a downsampled bitmap and shows it on
 * the button; getBinary and appendAttachements then hand that URI on. An image URL set through
 * setData is shown on the button and takes precedence over the bitmap in load.
 */
package de.syreren.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.events.OnActivityResultHandler;
import de.syreren.utils.FormatHelper;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FormElementImagePicker extends FormElement implements OnActivityResultHandler {

    /**
     * Base codes combined with the node URL by SystemHelper.getRequestCode. onActivityResult
     * recomputes the same codes to recognise results meant for this element.
     */
    private static final int CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE = 2;

    private ImageButton imageButton;
    /**
     * The accepted photo, as a file URI. getBinary and appendAttachements read it.
     */
    private Uri photoUri;
    /**
     * Target file for the camera. It becomes photoUri only when the camera returns RESULT_OK, and
     * is deleted when the capture is cancelled.
     */
    private Uri pendingPhotoUri;
    /**
     * Image location received through setData. load shows it in preference to imageBitmap.
     */
    private String photoUrl;
    /**
     * Downsampled bitmap of the chosen photo, kept so load can show it again after unload.
     */
    private Bitmap imageBitmap;

    public FormElementImagePicker(Context context) {
        super(context);
    }

    public FormElementImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementImagePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementImagePicker(NodeActivity activity, AFView parentView, AFNode node, AFNode parentNode, AFStyle style, JSONObject data) {
        super(activity, parentView, node, parentNode, style, data);
        this.init(activity, node, style);
    }

    private void init(NodeActivity activity, AFNode node, AFStyle style) {
        // Registered first, so activity results reach onActivityResult below.
        activity.registerForActivityResult(this);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.parentView == null)
            inflater.inflate(R.layout.item_form_image_picker, this, true);
        else inflater.inflate(R.layout.item_form_image_picker, this.parentView, true);

        this.init();

        this.imageButton = (ImageButton)findViewById(R.id.imageButton);
        this.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FormElementImagePicker.this.mActivity);

                // Positive button picks from the gallery, neutral button opens the camera, and
                // cancel closes the dialog without doing anything.
                builder.setMessage(R.string.photo_dialog)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.choose_photo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pickImage();
                            }
                        })
                        .setNeutralButton(R.string.take_photo, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                takeImage();
                            }
                        });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        this.imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView placeHolder = (TextView)this.findViewById(R.id.placeholder);
        TypefaceManager.setTypeface(placeHolder, style.getPreviewFont(Application.isLandscape(activity)));
        this.mActivity.getSystemHelper().setFontSize(placeHolder, StyleHelper.getPreviewFontSize(this.mActivity, style, Application.isLandscape(activity)));
        // Falls back to opaque black when the style's colour cannot be parsed.
        placeHolder.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(Application.isLandscape(activity)), "#FF000000"));
        placeHolder.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        String placeHolderString = node.getExtras().getFormPlaceholder();

        // The placeholder text is set and made visible only when the node defines one.
        if (placeHolderString != null) {
            placeHolder.setText(placeHolderString);
            placeHolder.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        String uri = this.getStringData();

        // A null value leaves the current image on the button untouched.
        if (uri != null) {
            this.photoUrl = uri;
            StyleHelper.setImage(this.mActivity, this.imageButton, this.photoUrl, null);
        }
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");

        this.form.resetFirstShown();
        // The same request code is recomputed in onActivityResult to match this result.
        this.mActivity.startActivityForResult(i, SystemHelper.getRequestCode(this.mNode.getUrl(), CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE));
    }

    private void takeImage() {
        // Photos go into a folder inside the public Pictures directory, named after the app name
        // with spaces replaced by underscores. mkdirs simply returns false when the folder already
        // exists.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                mActivity.getResources().getString(R.string.app_name).replace(" ", "_"));
        mediaStorageDir.mkdirs();
        // The file name is the current time formatted with the pattern yyyy-MM-dd-HH-mm-ss; with
        // that pattern, 14:30:05 on 5 March 2015 gives 2015-03-05-14-30-05.jpg.
        String photo = mediaStorageDir + File.separator + FormatHelper.dateToString(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".jpg";

        File file = new File(photo);

        try {
            // createNewFile returns false when the name already exists, for example two photos in
            // the same second. In that case no camera is launched and pendingPhotoUri keeps its
            // earlier value.
            if (file.createNewFile()) {
                this.pendingPhotoUri = Uri.fromFile(file);

                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full image into the prepared file, so
                // the result Intent's data is not used for this request.
                i.putExtra(MediaStore.EXTRA_OUTPUT, this.pendingPhotoUri);

                this.form.resetFirstShown();
                this.mActivity.startActivityForResult(i, SystemHelper.getRequestCode(this.mNode.getUrl(), CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE));
            }
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedimg = null;

        // Gallery result: the content URI is resolved to a file path and turned into a file URI.
        // Any exception, such as a null data Intent, is printed and leaves selectedimg null.
        if(requestCode==SystemHelper.getRequestCode(this.mNode.getUrl(), CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE) &&resultCode==Activity.RESULT_OK)
        {
            try {
                String path = SystemHelper.getRealPathFromURI(this.mActivity, data.getData());
                selectedimg = Uri.parse("file://" + path);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Camera result: OK uses the prepared file. Cancelled deletes the empty file created
        // before launch and shows a toast. Any other code shows the same toast.
        if(requestCode==SystemHelper.getRequestCode(this.mNode.getUrl(), CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE))
        {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    selectedimg = this.pendingPhotoUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.pendingPhotoUri != null) {
                        new File(this.pendingPhotoUri.getPath()).delete();
                    }
                    Toast.makeText(this.mActivity, "Bild wurde nicht aufgenommen", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.mActivity, "Bild wurde nicht aufgenommen", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Both branches meet here. A null value means the current photo stays as it was.
        if (selectedimg != null) {
            this.photoUri = selectedimg;
            try {
                // Decoded with 1500 by 1500 as the target size. If decoding throws, imageBitmap
                // keeps its previous value while photoUri already points at the new file.
                this.imageBitmap = SystemHelper.decodeSampledBitmapFromUri(this.mActivity, selectedimg, 1500, 1500);
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imageButton != null) {
                        imageButton.setImageBitmap(imageBitmap);
                    }

                }
            });
        }
    }

    @Override
    public boolean isBinary() {
        // Tells the form to take this element's value from getBinary instead of as text.
        return true;
    }

    @Override
    public File getBinary() {
        // Returns null when no photo has been accepted yet.
        return this.photoUri != null ? new File(this.photoUri.getPath()) : null;
    }

    @Override
    public void appendAttachements(List<Uri> files) {
        // Adds the same URI that getBinary reads, whatever its current value.
        files.add(this.photoUri);
    }

    @Override
    public void load() {
        if (!isLoaded) {
            super.load();

            if (this.imageButton != null) {
                // A URL from setData takes precedence; the decoded bitmap is used only when no URL
                // is set.
                if (this.photoUrl != null) {
                    StyleHelper.setImage(this.mActivity, this.imageButton, this.photoUrl, null);

                } else if (this.imageBitmap != null) {
                    this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageButton.setImageBitmap(imageBitmap);
                        }
                    });
                }
            }

            fadeIn();
        }
    }

    @Override
    public void unload() {
        if (this.isLoaded) {
            super.unload();

            if (this.imageButton != null)
                this.imageButton.setImageResource(0);

            fadeOut();
        }
    }
}
