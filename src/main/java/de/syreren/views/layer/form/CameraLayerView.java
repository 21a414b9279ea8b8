/*
 * Shows a live camera preview as a form field and saves a JPEG into the public pictures directory
 * when a "takeImage" action arrives. Loading the layer opens the camera (on Android M and later it
 * first asks for storage and camera permission), resizeCamera fits the preview view to the layout
 * and picks a picture size near 4:3, and the inner CameraPreview starts the preview once both its
 * surface and the camera exist. A capture starts an autofocus and a three-second fallback thread,
 * which both call takeImage; its callback writes the file, releases the camera, stores the path as
 * the field's data and fires the action's success or error event. unload releases the camera, and
 * getFiles hands the saved image to form submission.
 */
package de.syreren.views.layer.form;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.events.AFEventManager;
import de.syreren.layers.subLayer.form.FormLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.Layouter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CameraLayerView extends FormLayerView {

    private CameraPreview cameraPreview;
    private Camera camera;
    private boolean taken;
    private File file;
    private Uri uri;

    public CameraLayerView(LayerContext context, FormLayer layer) {
        super(context, layer);
        // Makes sure the constructing thread has a looper, since Android components that create
        // handlers throw on a thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        view = new FrameLayout(activity);
        cameraPreview = new CameraPreview(activity);
        ((FrameLayout) view).addView(cameraPreview);
        // A tap on the view starts a single autofocus pass, and the callback cancels the focus as
        // soon as it completes; a failure, such as the camera being busy with a capture, is only
        // logged.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera != null) {
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                camera.cancelAutoFocus();
                            }
                        });
                    }
                    catch (Exception e) {
                        Logger.w("Auto focus failed");
                    }
                }
            }
        });
    }

    /**
     * With first true, on Android M or later, and either permission missing, this only asks for
     * both permissions and retries with first false once both are granted; otherwise it opens the
     * default camera, sizes it, turns the preview by 90 degrees in portrait and hands the camera
     * to the preview. Any failure is logged and leaves camera null.
     */
    private void getCamera(boolean first) {
        if (first && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Masking with 0xFF keeps the request code in 0..255, which is always non-negative and
            // small enough for Android permission request codes.
            int requestCode = new Random().nextInt() & 0XFF;
            SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                @Override
                public void gotResult(String[] permissions, int[] grantResults) {
                    // Result indices follow the array passed to requestPermission: index 0 is
                    // storage and index 1 is camera. If either is denied nothing happens, and a
                    // later takeImage action calls getCamera(true) again.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        getCamera(false);
                    }
                }
            });
            activity.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
        }
        else {
            try {
                camera = Camera.open();
                resizeCamera();
                if (!Application.isLandscape(activity)) {
                    camera.setDisplayOrientation(90);
                }
                cameraPreview.setCamera(camera);
            }
            catch (Exception e) {
                Logger.e(e, "Could not get camera");
            }
        }
    }

    /**
     * Scores each supported preview size as the aspect difference times 1000 plus the width and
     * height differences, so aspect dominates; for a 1920x1080 layout, 1920x1080 scores 0 while
     * 1280x960 scores about 444+640+120=1204. Nothing is resized while the layout height is still
     * 0.
     */
    private void resizeCamera() {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Layouter layouter = getLayouter();
                double height = layouter.getHeight();
                double width = layouter.getWidth();
                if (height > 0) {
                    double ratio = width / height;
                    Camera.Size bestSize = null;
                    double bestDelta = Double.MAX_VALUE;
                    double bestRatio = 1.0;
                    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                    for (Camera.Size size : sizes) {
                        double r = (double) size.width / size.height;
                        double delta = Math.abs(ratio - r) * 1000 + Math.abs(width - size.width) + Math.abs(height - size.height);
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestRatio = r;
                            bestSize = size;
                        }
                    }
                    // Supported sizes are given in landscape, so in portrait the displayed ratio
                    // is the inverse of the chosen size's ratio, matching the 90 degree preview
                    // rotation.
                    if (bestSize != null) {
                        if (Application.isLandscape(activity)) {
                            ratio = bestRatio;
                        }
                        else {
                            ratio = 1 / bestRatio;
                        }

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraPreview.getLayoutParams();
                        // A displayed ratio above 1 fills the layout height and centres
                        // horizontally; otherwise the preview fills the width and is centred
                        // vertically, with a negative margin when it overflows. Example: a
                        // portrait 1080x1920 layout with 1920x1080 chosen gives ratio 0.5625,
                        // height 1080/0.5625=1920 and a top margin of 0.
                        if (ratio > 1) {
                            layoutParams.height = (int) height;
                            layoutParams.width = (int) (bestRatio * height);
                            layoutParams.topMargin = 0;
                            layoutParams.leftMargin = (int) ((width - layoutParams.width) / 2.0);
                        }
                        else {
                            layoutParams.width = (int) width;
                            layoutParams.height = (int) (width / ratio);
                            layoutParams.topMargin = (int) ((height - layoutParams.height) / 2.0);
                            layoutParams.leftMargin = 0;
                        }
                        // Layout params are applied on the UI thread because resizeCamera is also
                        // reached through getCamera, which a permission callback can call.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraPreview.setLayoutParams(layoutParams);
                            }
                        });
                    }
                    // Keeps the widest picture size whose ratio lies within 0.1 of 4:3, so
                    // 4000x3000 beats 3264x2448 and 4000x2250 (1.78) is rejected; if none matches,
                    // the camera's default picture size stays.
                    Camera.Size size = null;
                    int bestWidth = 0;
                    for (Camera.Size s : parameters.getSupportedPictureSizes()) {
                        int w = s.width;
                        int h = s.height;
                        if (w > bestWidth) {
                            double r = (double) w / h;
                            if (Math.abs(4 / 3.0 - r) < 0.1) {
                                bestWidth = w;
                                size = s;
                            }
                        }
                    }
                    if (size != null) {
                        Logger.d("Picture size set");
                        parameters.setPictureSize(size.width, size.height);
                        camera.setParameters(parameters);
                    }
                }
            }
            catch (Exception e) {
                Logger.e(e, "Error during resize camera");
            }
        }
    }

    /**
     * Called from surfaceChanged with the surface size; it uses the same scoring as resizeCamera
     * and sets the winner as the preview size. The inner catch handles a rejected preview size
     * separately from a failure reading the parameters.
     */
    private void adjustCamera(int w, int h) {
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (h > 0) {
                    double ratio = (double) w / h;
                    Camera.Size bestSize = null;
                    double bestDelta = Double.MAX_VALUE;
                    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                    for (Camera.Size size : sizes) {
                        double r = (double) size.width / size.height;
                        double delta = Math.abs(ratio - r) * 1000 + Math.abs(w - size.width) + Math.abs(h - size.height);
                        if (delta < bestDelta) {
                            bestDelta = delta;
                            bestSize = size;
                        }
                    }
                    if (bestSize != null) {
                        try {
                            parameters.setPreviewSize(bestSize.width, bestSize.height);
                            camera.setParameters(parameters);
                        }
                        catch (Exception e) {
                            Logger.e("TEST", "CAMERA IS FUCKING KIDDING ME....");
                        }
                    }
                }
            }
            catch (Exception e) {
                Logger.w("Error adjusting camera");
            }
        }
    }

    /**
     * Runs once the layout has its final size, since before that resizeCamera may see a zero
     * height and do nothing.
     */
    @Override
    public void layoutFinished() {
        super.layoutFinished();
        resizeCamera();
    }

    /**
     * Opens a camera only when none is held, so loading an already loaded layer keeps the same
     * camera.
     */
    @Override
    public void load(boolean parentBecomesVisible) {
        super.load(parentBecomesVisible);
        if (camera == null) {
            getCamera(true);
        }
    }

    /**
     * Detaches the camera from the preview before releasing it, and clears the field so the next
     * load opens a fresh camera.
     */
    @Override
    public void unload() {
        super.unload();
        if (camera != null) {
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Both the focus callback and the fallback timer call this method, and synchronization
     * together with the taken flag lets only one capture through. If takePicture throws, for
     * example because no preview is running, taken stays false and the error event fires.
     */
    private synchronized void takeImage(final JSON action) {
        if (!taken) {
            try {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Logger.d("Taken");
                        camera.cancelAutoFocus();
                        // Images go into a folder under the public pictures directory named after
                        // the app, with spaces replaced by underscores; the folder is created if
                        // missing.
                        File imageDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), activity.getResources().getString(R.string.app_name).replace(" ", "_"));
                        if (imageDir.exists() || imageDir.mkdirs()) {
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            // File names have one-second resolution, so a second capture in the
                            // same second finds the file already there; createNewFile then returns
                            // false and the error event fires.
                            file = new File(imageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");

                            try {
                                if (file.createNewFile()) {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    try {
                                        fos.write(data);
                                    }
                                    finally {
                                        fos.close();
                                    }

                                    // The callback's camera parameter shadows the field, so the
                                    // field is released by explicit reference. After this a new
                                    // takeImage action only reopens the camera, and a further
                                    // action is needed to capture.
                                    cameraPreview.setCamera(null);
                                    CameraLayerView.this.camera.release();
                                    CameraLayerView.this.camera = null;

                                    putData(file.getAbsolutePath());
                                    uri = Uri.fromFile(file);
                                    if (action != null) {
                                        String success = action.getString("success");
                                        if (success != null) {
                                            AFEventManager.fireEvent(success , activity, parentView, node, node.getEvents());
                                        }
                                    }
                                }
                                else {
                                    Logger.e("Cannot create image file");
                                    if (action != null) {
                                        String error = action.getString("error");
                                        if (error != null) {
                                            AFEventManager.fireEvent(error , activity, parentView, node, node.getEvents());
                                        }
                                    }
                                }
                            }
                            catch (FileNotFoundException e) {
                                Logger.e(e, "File not found");
                                if (action != null) {
                                    String error = action.getString("error");
                                    if (error != null) {
                                        AFEventManager.fireEvent(error , activity, parentView, node, node.getEvents());
                                    }
                                }
                            }
                            catch (IOException e) {
                                Logger.e(e, "Error accessing file");
                                if (action != null) {
                                    String error = action.getString("error");
                                    if (error != null) {
                                        AFEventManager.fireEvent(error , activity, parentView, node, node.getEvents());
                                    }
                                }
                            }
                        }
                        else {
                            Logger.e("Cannot create image directory");
                            if (action != null) {
                                String error = action.getString("error");
                                if (error != null) {
                                    AFEventManager.fireEvent(error , activity, parentView, node, node.getEvents());
                                }
                            }
                        }
                    }
                });
                // the focus callback and the fallback timer both trigger a capture; only the first one counts
                taken = true;
            }
            catch (Exception e) {
                if (action != null) {
                    String error = action.getString("error");
                    if (error != null) {
                        AFEventManager.fireEvent(error , activity, parentView, node, node.getEvents());
                    }
                }
            }
        }
    }

    /**
     * Each action's kind comes from "type", or from "action" when "type" is absent, and its
     * "params" object supplies the names of the success and error events. With a camera open,
     * takeImage clears taken and starts autofocus plus a timer; if autofocus throws, the capture
     * happens at once. Without a camera, the action only opens one. The whole action is then
     * passed on to the superclass.
     */
    @Override
    public void layerAction(JSON action) {
        for (JSON actionJSON : action.toListJSON()) {
            String type = actionJSON.getString("type");
            if (type == null) {
                type = actionJSON.getString("action");
            }

            final JSON par = actionJSON.getJSON("params");
            if ("takeImage".equals(type)) {
                Logger.d("Take Image");
                if (camera != null) {
                    taken = false;
                    try {
                        Logger.d("Focus");
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Logger.d("Focused");
                                takeImage(par);
                            }
                        });

                        // An interrupt during the three-second wait cancels this fallback capture.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(3000);
                                }
                                catch (InterruptedException e) {
                                    return;
                                }
                                takeImage(par);
                            }
                        }.start();
                    }
                    catch (Exception e) {
                        Logger.e(e, "Error during focus");
                        takeImage(par);
                    }
                }
                else {
                    getCamera(true);
                }
            }
        }
        super.layerAction(action);
    }

    /**
     * The captured image is added only when both the file and its URI are set; uri is assigned
     * only after a successful write.
     */
    @Override
    public List<FormFile> getFiles() {
        List<FormFile> files = super.getFiles();
        if (file != null && uri != null) {
            FormFile formFile = new FormFile(file.getName(), file, uri);
            files.add(formFile);
        }
        return files;
    }

    @SuppressLint("ViewConstructor")
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private volatile Camera camera;
        private SurfaceHolder holder;
        private SurfaceHolder innerHolder;

        CameraPreview(Context context) {
            super(context);
            holder = getHolder();
            holder.addCallback(this);
        }

        void setCamera(Camera camera) {
            this.camera = camera;
            if (innerHolder != null && camera != null) {
                try {
                    this.camera.setPreviewDisplay(innerHolder);
                    this.camera.startPreview();
                }
                catch (IOException e) {
                    Logger.e(e, "Error setting camera preview");
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            innerHolder = holder;
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            }
            catch (IOException e) {
                Logger.e(e, "Error setting camera preview");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        /**
         * The preview is stopped before adjustCamera changes the preview size and restarted
         * afterwards; errors from stopping or restarting are ignored.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (this.holder.getSurface() != null) {
                try {
                    if (camera != null) {
                        camera.stopPreview();
                    }
                }
                catch (Exception e) {
                    // ignore
                }
                adjustCamera(w, h);
                try {
                    if (camera != null) {
                        camera.setPreviewDisplay(this.holder);
                        camera.startPreview();
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }
}
