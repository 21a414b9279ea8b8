/*
 * Each test launches a media content file, opens a scanner, picker or camera layer, and answers
 * its permission request through grantRequested. It then hands the activity the result an outside
 * app would return and waits for the form's POST with waitForPostedFiles. Finally it compares the
 * received file bytes and JSON fields against what it fed in. useDeviceStorage points external
 * storage at one folder under target so that files the app writes there can be looked up
 * afterwards. qrFrame builds the raw camera frame the scanner decodes. Shadow state (camera info,
 * media metadata, storage paths) is set before the code that reads it runs.
 */
package de.syreren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Barcode, camera and picker layers of layered screens and the node form's image picker: the
 * scanner started for a result decodes a camera frame, the camera layer takes a picture, picked,
 * captured and recorded files are listed; all of them go to the backend with the form.
 */
public class MediaTest extends LayeredAppTest {

    @Test
    public void scannedCodeGoesIntoDataAndRunsSuccessActions() throws Exception {
        launch("/media/scan.json");
        waitForText("Scan a code");
        tap("scan");
        // The scanner is only started after the camera permission is answered, so the permission
        // has to be granted before the started activity can be read.
        grantRequested(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // the device's back camera, turned as a phone's is, hands the scanner a frame showing a QR code
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Registering this info as camera 0 lets Camera.open(0) below and the scanner find a back
        // camera; the orientation of 90 matches a phone held upright.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The scanner is built from the very intent the screen started, so it sees the same extras
        // a real launch would pass.
        final Activity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup().get();
        // The scanner view is expected to be the first child of the activity's content frame; a
        // different layout would make this cast fail.
        final ZXingScannerView scannerView = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        final Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The frame built below must have the same 320 by 240 size that the camera reports as its
        // preview size, because the frame bytes are read against that size.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        final byte[] frame = qrFrame("SYR-4711", 320, 240);
        // Every check feeds the same frame again and drains the main looper, so anything the
        // scanner posted there has run before isFinishing is read.
        waitUntil(() -> {
            scannerView.onPreviewFrame(frame, camera);
            shadowOf(Looper.getMainLooper()).idle();
            return scanner.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Returns the scanner's result intent to the screen that asked for it, as the system does
        // when the scanner finishes.
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitUntil(() -> server.getData("/media/scan-data.json") != null);
        // The decoded text must arrive unchanged in the posted data under the key code.
        assertEquals("SYR-4711", new org.json.JSONObject(server.getData("/media/scan-data.json")).getString("code"));
        // The toast is the success action that runs after the data was sent.
        waitUntil(() -> "Code sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedImageIsListedAndPosted() throws Exception {
        launch("/media/upload.json");
        waitForText("Choose a photo");
        // The positive button of the photo picker's dialog leads to the gallery, which the
        // ACTION_PICK check below confirms.
        choose("photo", DialogInterface.BUTTON_POSITIVE);
        // The list check in grantRequested is order-sensitive, so the storage permission must be
        // requested before the camera one.
        grantRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        // the gallery hands back a picture
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        // The posted file is later compared byte for byte with this array, so any change here must
        // be matched in that assertion.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), bytes);
        // The gallery's answer carries the picked file as a file URI in the intent's data.
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked file is listed under its own file name.
        waitForText("beach.jpg");

        tap("send");
        Map<String, byte[]> files = waitForPostedFiles("/media/upload-data.json");
        assertEquals(1, files.size());
        assertArrayEquals(bytes, files.get("beach.jpg"));
        // Besides the file, the form's other data is posted too; its note field must read media.
        assertEquals("media", new org.json.JSONObject(server.getData("/media/upload-data.json")).getString("note"));
    }

    @Test
    public void capturedPhotoIsListedAndPostedButNotACancelledOne() throws Exception {
        Path storage = useDeviceStorage();
        launch("/media/upload.json");
        waitForText("Choose a photo");
        // The neutral button of the same dialog starts the camera app instead of the gallery.
        choose("photo", DialogInterface.BUTTON_NEUTRAL);
        grantRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // A cancelled capture yields only a toast; the single-file check at the end shows it
        // leaves nothing behind to send.
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> "The photo was not taken.".equals(ShadowToast.getTextOfLatestToast()));

        // the photo's file is named by the second
        Thread.sleep(1000);
        // Permissions were granted on the first attempt, so this choice goes straight to the
        // capture intent without another request.
        choose("photo", DialogInterface.BUTTON_NEUTRAL);
        started = shadowOf(current).getNextStartedActivityForResult();
        // the camera app writes its picture where the intent says (the file of the FileProvider's "external" root)
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 5, 6, 7, (byte) 0xFF, (byte) 0xD9};
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.syreren.fileprovider", output.getAuthority());
        // Strips the provider's external root from the URI path, so a path such as /external/X is
        // written to storage/X, where the app expects the camera app's output.
        Files.write(storage.resolve(output.getPath().substring("/external/".length())), bytes);
        // No data intent is returned, because the camera app writes to the EXTRA_OUTPUT location
        // instead.
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The captured file's name is generated by the app, so the test only waits for some listed
        // text ending in .jpg.
        waitFor(() -> texts(current.getWindow().getDecorView()).stream().anyMatch(text -> text.endsWith(".jpg")));

        tap("send");
        Map<String, byte[]> files = waitForPostedFiles("/media/upload-data.json");
        assertEquals(1, files.size());
        assertArrayEquals(bytes, files.values().iterator().next());
    }

    @Test
    public void recordedAudioIsCopiedListedAndPosted() throws Exception {
        Path storage = useDeviceStorage();
        launch("/media/upload.json");
        waitForText("Add a voice note");
        // For the voice picker, the neutral button starts the recorder app.
        choose("voice", DialogInterface.BUTTON_NEUTRAL);
        grantRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, started.intent.getAction());

        // the recorder app hands back its recording, which the media framework reads as 75 s of audio/mp4
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recording.m4a");
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 9, 8, 7};
        Files.write(recording.toPath(), bytes);
        Uri uri = Uri.fromFile(recording);
        // Metadata is keyed by data source, so it must be built from the same URI the recorder
        // hands back for the retriever to find it.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The duration of 75000 ms is shown as minutes and seconds: 75 s is 1 min 15 s, hence
        // 1:15.
        waitForText("1:15");

        tap("send");
        Map<String, byte[]> files = waitForPostedFiles("/media/upload-data.json");
        assertEquals(1, files.size());
        String name = files.keySet().iterator().next();
        // The recording is copied into Music/Syreren of the external storage under a name ending
        // in .m4a, and that copy is what gets posted.
        assertTrue(name, name.endsWith(".m4a") && Files.exists(storage.resolve(Environment.DIRECTORY_MUSIC).resolve("Syreren").resolve(name)));
        assertArrayEquals(bytes, files.get(name));
    }

    @Test
    public void cameraLayerTakesPictureIntoDataAndPostsIt() throws Exception {
        Path storage = useDeviceStorage();
        // granted before (the permission dialogs are the pickers' and the scanner's part)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        launch("/media/camera.json");
        waitForText("Take a picture");
        // the opened camera's preview is sized to the camera's aspect
        waitUntil(() -> {
            SurfaceView preview = find(current.getWindow().getDecorView(), SurfaceView.class);
            return preview != null && preview.getLayoutParams().width > 0;
        });

        // the camera reports no focus: the picture is taken after the layer's 3 s
        tap("take");
        waitUntil(() -> "Picture taken.".equals(ShadowToast.getTextOfLatestToast()));
        tap("send");
        Map<String, byte[]> files = waitForPostedFiles("/media/camera-data.json");
        assertEquals(1, files.size());
        String name = files.keySet().iterator().next();
        // The taken picture's file name starts with IMG_ and ends with .jpg.
        assertTrue(name, name.startsWith("IMG_") && name.endsWith(".jpg"));
        String path = new org.json.JSONObject(server.getData("/media/camera-data.json")).getString("picture");
        // The data's picture field holds the absolute path of the saved file under
        // Pictures/Syreren in the external storage.
        assertEquals(storage.resolve(Environment.DIRECTORY_PICTURES).resolve("Syreren").resolve(name).toString(), path);
    }

    @Test
    public void contactFormPostsPickedPhoto() throws Exception {
        launch("/views/form.json");
        waitForText("Send");
        // The first EditText in the view tree gets the name that must show up in the posted JSON.
        find(current.getWindow().getDecorView(), EditText.class).setText("Ada");
        current.findViewById(R.id.imageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        // the gallery hands back a picture, which the form shows
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.jpg");
        // A real 40 by 30 image is encoded here so the form can decode and show it; its bytes are
        // read back from disk for the comparison.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        shadowOf(current).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null drawable shows the form loaded the picked picture into its button.
        assertNotNull(((ImageButton) current.findViewById(R.id.imageButton)).getDrawable());

        // Clicks each view labelled Send, since the label may appear on more than one view.
        for (View view : findAll(current.getWindow().getDecorView(), "Send")) {
            view.performClick();
        }
        Map<String, byte[]> files = waitForPostedFiles("/forms/contact.json");
        // The form posts the photo under the field name photo.
        assertArrayEquals(bytes, files.get("photo"));
        assertEquals("Ada", new org.json.JSONObject(server.getData("/forms/contact.json")).getString("name"));
    }

    /**
     * Depth-first search of the view tree. It collects every TextView whose text equals the given
     * string exactly and returns an empty list when there is none.
     */
    private static List<View> findAll(View view, String text) {
        List<View> result = new ArrayList<>();
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            result.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(findAll(((ViewGroup) view).getChildAt(i), text));
            }
        }
        return result;
    }

    /**
     * As on a device, the public folders (Music, Pictures) lie in the external storage, which the
     * FileProvider shares; one folder for the whole run, as FileProvider keeps its roots.
     */
    private static Path useDeviceStorage() throws Exception {
        // The path is resolved against the working directory, so repeated runs reuse
        // target/external-storage.
        Path storage = Paths.get("target", "external-storage").toAbsolutePath();
        // Both the storage root and the public-directory root point at the same folder, so
        // storage.resolve of a public directory name is where the app writes.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // The Music and Pictures folders are created up front so the app can save into subfolders
        // of them.
        Files.createDirectories(storage.resolve(Environment.DIRECTORY_MUSIC));
        Files.createDirectories(storage.resolve(Environment.DIRECTORY_PICTURES));
        return storage;
    }

    /** Taps the picker layer and chooses from its dialog. */
    private void choose(String picker, int button) {
        tap(picker);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Draining the main looper lets the work posted by the dialog's click run before the
        // caller reads the started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that exactly these permissions were asked for, and the user grants them. */
    private void grantRequested(String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        assertNotNull("no permission requested", request);
        // Compared as lists, so both the set and the order of requested permissions must match.
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
        // Granting in the application shadow makes later permission checks pass, not only this one
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Calls the activity's result callback directly with every permission granted, as the
        // system would after the user allowed them.
        current.onRequestPermissionsResult(request.requestCode, permissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, byte[]> waitForPostedFiles(final String path) throws Exception {
        // A one-element array holds the match because the lambda can only capture effectively
        // final variables.
        final BackendServer.Received[] post = new BackendServer.Received[1];
        waitUntil(() -> {
            // All received requests are scanned on every check, and a later matching POST replaces
            // an earlier one, so the last POST to the path wins.
            for (BackendServer.Received received : server.getRequests()) {
                if (received.method.equals("POST") && received.path.equals(path)) {
                    post[0] = received;
                }
            }
            return post[0] != null;
        });
        return post[0].files;
    }

    /** An NV21 camera frame of the given size with a QR code of the text in its middle. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // For 320 by 240 the code is 240 * 2 / 5 = 96 pixels square.
        int size = Math.min(width, height) * 2 / 5;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes: 320 * 240 * 3
        // / 2 = 115200.
        byte[] frame = new byte[width * height * 3 / 2];
        // The fill value 128 leaves the chroma bytes neutral; the loop below overwrites only the
        // luma plane.
        Arrays.fill(frame, (byte) 128);
        // Centres the code: for 320 by 240 it starts at x 112 and y 72.
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inCode = x >= left && x < left + size && y >= top && y < top + size;
                // Set modules of the code become black luma 0; everything else, including the
                // margin around the code, is white 255.
                frame[y * width + x] = (byte) (inCode && code.get(x - left, y - top) ? 0 : 255);
            }
        }
        return frame;
    }
}
