/*
 * Lets the user attach several images to a form, either picked from the gallery or taken with the
 * camera, and lists them with small thumbnails. Both buttons check runtime permissions first,
 * asking once through askForPermission and retrying after a grant, before starting an activity for
 * a result. onActivityResult turns each result into a CameraItem in mItems, then notifies the
 * adapter; its data set observer calls updateUi, which swaps the empty placeholder for the list
 * and asks the form to resize. The visible flag, set by fade-in and cleared by fade-out, gates
 * getElementHeight, and appendAttachements exports the stored uris.
 */
package de.syreren.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.adapter.CameraItemAdapter;
import de.syreren.events.OnActivityResultHandler;
import de.syreren.utils.FormatHelper;
import de.syreren.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FormElementMultiImagePicker extends FormElement implements OnActivityResultHandler {
    /**
     * Base request codes; each is combined with the node url through SystemHelper.getRequestCode
     * both when launching and when matching a result.
     */
    private static final int CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE = 2;

    private Button btnTakeImage;
    private ArrayAdapter<CameraItem> mAdapter;
    private ListView mListView;
    private TextView mTemplView;

    private List<CameraItem> mItems = new ArrayList<>();
    /**
     * True only between onFadeInComplete and fadeOut; getElementHeight reports -1 while it is
     * false.
     */
    private boolean visible = false;
    /**
     * File uri of the capture target, used to decode the photo once the camera returns.
     */
    private Uri photoUri;
    /**
     * Capture target file; it is deleted if the capture is cancelled and wrapped in a FileProvider
     * uri once it succeeds.
     */
    private File photoFile;

    public FormElementMultiImagePicker(Context context) {
        super(context);
    }

    public FormElementMultiImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementMultiImagePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementMultiImagePicker(NodeActivity activity, AFView form, AFNode node, AFNode formNode, AFStyle style,
                                  JSONObject data){
        super(activity, form, node, formNode, style, data);
        init(activity);
    }

    private void init(NodeActivity ctx){
        // Registers this element so the activity forwards its results to onActivityResult.
        ctx.registerForActivityResult(this);
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(parentView == null){
            inflater.inflate(R.layout.item_form_multi_image_picker, this, true);
        }else{
            inflater.inflate(R.layout.item_form_multi_image_picker, parentView, true);
        }
        init();
        Button btnPickImage = (Button) findViewById(R.id.buttonSelect);
        btnPickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(true);
            }
        });
        btnTakeImage = (Button) findViewById(R.id.buttonCapture);
        // Without a camera feature the capture button is removed from the layout and gets no click
        // handler.
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            btnTakeImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeImage(true);
                }
            });
        } else {
            btnTakeImage.setVisibility(View.GONE);
        }

        // The adapter wraps mItems directly, so adding to mItems and calling notifyDataSetChanged
        // is how new images appear.
        mAdapter = new CameraItemAdapter(mActivity, R.layout.list_item_camera, mItems);
        mListView = (ListView) findViewById(R.id.listViewCamera);
        mTemplView = (TextView) findViewById(R.id.templViewCamera);
        mListView.setAdapter(mAdapter);
        mListView.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event is forwarded to the list itself and always reported as consumed.
                return true;
            }
        });
        // Every adapter change refreshes the placeholder, the list visibility and the form size.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateUi();
                super.onChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick result is handled only when the code matches this node's url and the user
        // confirmed a choice.
        if(requestCode == SystemHelper.getRequestCode(mNode.getUrl(), CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE) && resultCode == Activity.RESULT_OK){
            try{
                // The content uri returned by the gallery becomes the item's attachment uri as it
                // is.
                Uri selectedimg = data.getData();

                String filestring = selectedimg.getPath();
                // Uses the last path segment as the media id. ".../images/media/42" gives 42. A
                // non-numeric segment has its thumbnail decoded from the content stream instead.
                String[] subDirs = filestring.split(Pattern.quote(File.separator));
                String x = subDirs[subDirs.length -1];
                Bitmap bitmap;
                if (x.matches("\\d+")) {
                    long selectedImageUriId = Long.parseLong(x);
                    // A micro thumbnail is fetched from the media store by that numeric id.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            mActivity.getContentResolver(),
                            selectedImageUriId,
                            MediaStore.Images.Thumbnails.MICRO_KIND,
                            null );
                } else {
                    bitmap = loadThumbnail(selectedimg);
                }
                mItems.add(new CameraItem(selectedimg, bitmap));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Capture results are handled for every result code, so a cancel still reaches the cleanup
        // branch.
        if(requestCode == SystemHelper.getRequestCode(mNode.getUrl(), CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE)){
            try {
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedimg= photoUri;
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedimg.getPath());
                    // The full photo is decoded from the file path and reduced to a 64 by 64
                    // thumbnail.
                    Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
                    // Registers the file in the media store before the item is stored.
                    saveMediaEntry( selectedimg.getPath(),"Bild", "Bild aus Beispiel-App",  new Date().getTime(), 0, "Bild");
                    // The stored attachment uri is the FileProvider uri of the photo file, not the
                    // file uri used for decoding.
                    selectedimg =  FileProvider.getUriForFile(mActivity,
                            mActivity.getApplicationContext().getPackageName() +".fileprovider", photoFile);
                    mItems.add(new CameraItem(selectedimg, ThumbImage));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (photoFile != null) {
                        // The empty file created before launching the camera is removed.
                        photoFile.delete();
                    }
                    Toast.makeText(mActivity, "Bild wurde nicht aufgenommen", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, "Bild wurde nicht aufgenommen", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after either branch, and also for unrelated request codes, so the list and form
        // size are refreshed.
        if(mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private Bitmap loadThumbnail(Uri uri) throws IOException {
        // Decodes a sampled bitmap for 64 by 64 and then crops it to exactly that size.
        return ThumbnailUtils.extractThumbnail(SystemHelper.decodeSampledBitmapFromUri(mActivity, uri, 64, 64), 64, 64);
    }

    private void updateUi(){
        // With no items the placeholder text shows and the list is gone; with one or more it is
        // the other way round.
        mTemplView.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        mListView.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        if(form!=null) {
            form.sizeChanged();
        }
    }

    @Override
    public void onFadeInComplete() {
        super.onFadeInComplete();
        // From here on getElementHeight computes a real height, and the form is asked to resize at
        // once.
        visible = true;
        if(form!=null) {
            form.sizeChanged();
        }
    }

    @Override
    protected void fadeOut() {
        super.fadeOut();
        visible = false;
    }

    private Uri saveMediaEntry(String imagePath,String title,String description,long dateTaken,int orientation,String displayname) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.TITLE, title);
        v.put(MediaStore.Images.Media.DISPLAY_NAME, displayname);
        v.put(MediaStore.Images.Media.DESCRIPTION, description);
        // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN stays in milliseconds, so a
        // dateTaken of 5000 stores 5 and 5000.
        v.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        v.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.ORIENTATION, orientation);
        File f = new File(imagePath);
        File parent = f.getParentFile();
        String path = parent.toString().toLowerCase(Locale.UK);
        String name = parent.getName().toLowerCase(Locale.UK);
        // The bucket id is the hash of the lowercased parent folder path, and the bucket name is
        // that folder's lowercased name.
        v.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.SIZE, f.length());
        v.put("_data", imagePath);
        ContentResolver c = mActivity.getContentResolver();
        return c.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private void pickImage(boolean givePermission){
        if (mActivity != null) {
            // On Android M and later both storage write and camera permission must be granted,
            // even just to pick from the gallery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                // Only the first call asks; the retry from the permission callback passes false,
                // so a refused request is not asked again.
                if (givePermission) {
                    askForPermission(false);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Called on the form just before the picker starts.
                form.resetFirstShown();
                mActivity.startActivityForResult(intent, SystemHelper.getRequestCode(mNode.getUrl(), CAPTURE_IMAGE_PICK_ACTIVITY_REQUEST_CODE));
            }
        }
    }

    private void takeImage(boolean givePermission){
        if (mActivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                if (givePermission) {
                    askForPermission(true);
                }
            } else {
                // Photos go to a folder in the public Pictures directory named after the app, with
                // spaces replaced by underscores.
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), mActivity.getResources().getString(R.string.app_name).replace(" ", "_"));
                mediaStorageDir.mkdirs();
                // The file name is the current time to the second plus ".jpg".
                String file = mediaStorageDir + File.separator + FormatHelper.dateToString(new Date(), "yyyy-MM-dd-HH-mm-ss")+".jpg";
                photoFile = new File(file);
                try {
                    // If a file with that name already exists, createNewFile returns false and no
                    // camera is started.
                    if (photoFile.createNewFile()) {
                        photoUri = Uri.fromFile(photoFile);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera receives a FileProvider uri for the file, while photoUri
                        // keeps the plain file uri.
                        Uri externalUri = FileProvider.getUriForFile(mActivity,
                                mActivity.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, externalUri);
                        form.resetFirstShown();
                        mActivity.startActivityForResult(intent, SystemHelper.getRequestCode(mNode.getUrl(), CAPTURE_IMAGE_TAKE_ACTIVITY_REQUEST_CODE));
                    }
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askForPermission(final boolean takeImage){
        if (mActivity != null) {
            // Masking with 0xFF keeps the request code in 0 to 255, whatever the random int is.
            int requestCode = new Random().nextInt() & 0xFF;
            SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                @Override
                public void gotResult(String[] permissions, int[] result) {
                    // The results follow the order of the requested array, so index 0 is storage
                    // write and index 1 is camera; both must be granted.
                    if (result.length > 1 && result[0] == PackageManager.PERMISSION_GRANTED
                            && result[1] == PackageManager.PERMISSION_GRANTED) {
                        if (takeImage) {
                            // Retries with false so the permission is not requested a second time.
                            takeImage(false);
                        } else {
                            pickImage(false);
                        }
                    }
                }
            });
            mActivity.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
        }
    }

    @Override
    public void appendAttachements(List<Uri> attachements) {
        // Adds one uri per stored image, in the order the images were added.
        for (CameraItem ci : mItems) {
            attachements.add(ci.getPhotoUri());
        }
    }

    @Override
    public int getElementHeight() {
        // -1 is returned before the fade-in finishes or when the capture button is missing.
        int height = -1;
        if(visible) {
            if(btnTakeImage != null){
                // The capture button's height plus one pixel is taken as the height of the button
                // row.
                height = btnTakeImage.getHeight() + 1;
                if(mAdapter.getCount() > 0){
                    mListView.refreshDrawableState();
                    // Each item adds SystemHelper.DpToPx(mActivity, 53); with a 48 px button and
                    // that call giving 106, two items give 48 + 1 + 212 = 261.
                    height += mAdapter.getCount() * SystemHelper.DpToPx(mActivity,53);
                }else{
                    // With no items the placeholder's height is added instead of the list.
                    height += mTemplView.getHeight();
                }
            }
        }
        return height;
    }
}
