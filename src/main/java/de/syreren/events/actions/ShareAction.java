/*
 * Carries out a share event whose parameter may be a JSON object with type and value, a JSON array
 * of such objects, or other text. For a single object, text or URLs go out through ACTION_SEND. An
 * image is downloaded and sent as a JPEG, and a file is downloaded and opened with ACTION_VIEW. An
 * array is handled on a background thread that gathers texts and image URIs into one send intent,
 * and text that is not JSON is shared as is. Downloads are written to temp files under external
 * storage, exposed through the app's FileProvider, after the storage permission is granted on
 * Android M and later.
 */
package de.syreren.events.actions;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each call works only from the event context it receives, so the single
 * registered instance can serve every share event.
 */
public class ShareAction implements Action {

    public static void init()
    {
        AFEventHandling.registerAction(AFDefaultAction.share, new ShareAction());
    }

    /**
     * The branch is chosen by trying the parameter as a JSON object, then on JSONException as a
     * JSON array, then as plain text. Paths waiting on a permission or on the backend service
     * re-enter this method with the same context, so parsing starts again from the top.
     */
    public void perform(final EventContext context) throws ActivityNotFoundException {

        final Context ctx = context.getCtx();

        // Only a NodeActivity context with a non-null parameter is handled, because the permission
        // requests below cast the context to NodeActivity; anything else is ignored.
        if (ctx instanceof NodeActivity && context.getParameter() != null) {
            // Try to use JSON parameters
            try {
                String type = null;
                String value = null;
                JSONObject jo = new JSONObject(context.getParameter());
                if (jo.has("type")) {
                    type = jo.getString("type");
                }
                if (jo.has("value")) {
                    value = jo.getString("value");
                }
                // A missing type or value, or a type other than text, url, image or file, ends the
                // action without feedback.
                if (type != null && value != null) {
                    switch (type) {
                        case "text":
                        case "url":
                            // Text and URLs go straight into a plain-text send intent. If no app
                            // can receive it, the not-possible message is shown instead of letting
                            // the exception escape.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, value);
                            sendIntent.setType("text/plain");
                            try {
                                ctx.startActivity(sendIntent);
                            } catch (ActivityNotFoundException e) {
                                ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                            }
                            break;
                        case "image":
                            // On Android M and later a missing storage permission suspends the
                            // share. A callback is registered under a request code before the
                            // permission is requested. Only a single granted result re-runs
                            // perform, and a denial ends the action silently.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Masking with 0xFF keeps the request code between 0 and 255; for
                                // example a random -1 becomes 255.
                                int requestCode = (new Random().nextInt() & 0xFF);

                                SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                                    @Override
                                    public void gotResult(String[] permissions, int[] result) {
                                        if (result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
                                            perform(context);
                                        }
                                    }
                                });

                                ((NodeActivity)ctx).requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            } else {

                                String extension = "";
                                if (value.lastIndexOf(".") > value.lastIndexOf("/")) {
                                    extension = value.substring(value.lastIndexOf("."));
                                }

                                // The result of mkdir is ignored. A folder that is absent and
                                // cannot be created shows up as the IOException from
                                // createTempFile, which leads to the not-possible message.
                                String root = Environment.getExternalStorageDirectory().toString();
                                File folder = new File(root, "img");
                                folder.mkdir();
                                try {
                                    // The temp file is created on the calling thread before the
                                    // download starts. It gets a unique name starting with img and
                                    // ending with the extension found above.
                                    final File tempFile = File.createTempFile("img", extension, folder);
                                    // getBackendService receives a runnable that re-runs this
                                    // action with the same context. The image is fetched only when
                                    // a service comes back non-null here.
                                    BackendService backendService = ((BaseActivity)ctx).getBackendService(new Runnable() {
                                        @Override
                                        public void run() {
                                            perform(context);
                                        }
                                    });
                                    if (backendService != null) {
                                        // The image is requested in high quality and arrives
                                        // asynchronously in the callback below.
                                        ImageOptions options = new ImageOptions(value, ImageOptions.DeliveryMode.highQuality);
                                        backendService.getImageManager().getImage(options, new ImageManager.ImageCallback() {
                                            @Override
                                            public void gotImage(Bitmap bitmap) {
                                                // A null bitmap shares nothing and shows no message.
                                                if (bitmap != null) {
                                                    try {
                                                        FileOutputStream f = new FileOutputStream(tempFile);
                                                        // The bitmap is re-encoded as JPEG at quality 90
                                                        // whatever extension the file name got.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, f);
                                                        f.close();

                                                        // Files are shared through the app's FileProvider
                                                        Uri uri;

                                                        // The authority is the package name plus
                                                        // .fileprovider. A provider with exactly that
                                                        // authority must be declared, or getUriForFile
                                                        // throws.
                                                        uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileprovider", tempFile);

                                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                        intent.setType("image/*");
                                                        try {
                                                            ctx.startActivity(intent);
                                                        } catch (ActivityNotFoundException e3) {
                                                            ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                                        }

                                                    } catch (IOException e) {
                                                        // No sharing possible
                                                        Logger.e(e, "Error");
                                                        ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                                    }
                                                }
                                            }

                                            // Redirect notifications for the image are not acted
                                            // on.
                                            @Override
                                            public void gotRedirect(String url) {

                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    // No sharing possible
                                    Logger.e(e, "Error");
                                    ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                }
                            }

                            break;
                        // Follows the image case for the permission check and temp file, but
                        // downloads raw bytes and opens them in a viewer instead of sending them.
                        case "file":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                int requestCode = (new Random().nextInt() & 0xFF);

                                SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                                    @Override
                                    public void gotResult(String[] permissions, int[] result) {
                                        if (result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
                                            perform(context);
                                        }
                                    }
                                });

                                ((NodeActivity)ctx).requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            } else {
                                String extension = "";
                                if (value.lastIndexOf(".") > value.lastIndexOf("/")) {
                                    extension = value.substring(value.lastIndexOf("."));
                                }

                                String root = Environment.getExternalStorageDirectory().toString();
                                File folder = new File(root, "file");
                                folder.mkdir();
                                try {
                                    final File tempFile = File.createTempFile("file", extension, folder);
                                    // value is reassigned above, so it is copied into a final
                                    // local that the anonymous classes below can read.
                                    final String finalValue = value;
                                    BackendService backendService = ((BaseActivity)ctx).getBackendService(new Runnable() {
                                        @Override
                                        public void run() {
                                            perform(context);
                                        }
                                    });

                                    if (backendService != null) {

                                        // getData is called from a new thread rather than from the
                                        // thread that ran perform.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                backendService.getNetworkManager().getData(new NetworkOptions(finalValue), new NetworkManager.DataCallback() {
                                                    @Override
                                                    public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
                                                        // Null data skips the share without a message. The
                                                        // stream is closed in finally even when the write
                                                        // throws, and that IOException still reaches the
                                                        // catch below.
                                                        if (data != null) {
                                                            try {
                                                                FileOutputStream f = new FileOutputStream(tempFile);
                                                                try {
                                                                    f.write(data);
                                                                } finally {
                                                                    f.close();
                                                                }

                                                                // Files are shared through the app's FileProvider
                                                                Uri uri;

                                                                uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileprovider", tempFile);

                                                                // ACTION_VIEW with the MIME type reported by the
                                                                // server lets the system pick a viewer. The read-URI
                                                                // grant lets that app open the FileProvider URI.
                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                intent.setDataAndType(uri, mime);
                                                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                try {
                                                                    ctx.startActivity(intent);
                                                                } catch (ActivityNotFoundException e3) {
                                                                    ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                                                }
                                                            } catch (IOException e) {
                                                                // No sharing possible
                                                                Logger.e(e, "Error");
                                                                ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                                            }
                                                        }
                                                    }

                                                    // Redirect notifications for the file are not acted
                                                    // on.
                                                    @Override
                                                    public void gotRedirect(String url) {

                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                } catch (IOException e) {
                                    Logger.e(e, "Error");
                                    ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                }
                            }

                            break;
                    }
                }
            } catch (JSONException e) {
                // Parameter is not JSON
                try {
                    // An array string does not parse as a JSONObject and lands here, where the
                    // array form is tried.
                    JSONArray ja = new JSONArray(context.getParameter());
                    // The items are processed on a background thread because images are fetched
                    // with getImageSync inside the loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Texts and image URIs are gathered in item order and go out together
                            // in one intent after the loop.
                            ArrayList<String> texts = new ArrayList<>();
                            ArrayList<Uri> images = new ArrayList<>();

                            // Parameter is a JSON array of objects with type and value

                            for (int i = 0; i < ja.length(); i++) {
                                try {
                                    // Each item is isolated: any exception in one entry, such as a
                                    // non-object entry or a failed temp-file write, skips only
                                    // that entry.
                                    JSONObject jo = ja.getJSONObject(i);
                                    String type = null;
                                    String value = null;

                                    if (jo.has("type")) {
                                        type = jo.getString("type");
                                    }
                                    if (jo.has("value")) {
                                        value = jo.getString("value");
                                    }

                                    if (type != null && value != null) {
                                        switch (type) {
                                            // Text and URL entries are only collected here; they
                                            // are joined or listed when the intent is built below.
                                            case "text":
                                            case "url":
                                                texts.add(value);
                                                break;
                                            case "image":
                                                // A missing permission stops the whole background
                                                // run at the return below, and entries collected so
                                                // far are not sent. A granted result re-runs perform
                                                // from the start with the same parameter.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                    int requestCode = (new Random().nextInt() & 0xFF);

                                                    SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                                                        @Override
                                                        public void gotResult(String[] permissions, int[] result) {
                                                            if (result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
                                                                perform(context);
                                                            }
                                                        }
                                                    });

                                                    ((NodeActivity)ctx).requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                                    // Sharing is retried once the permission has been granted
                                                    return;
                                                } else {
                                                    // If no service comes back here, this image entry
                                                    // adds nothing. The runnable re-runs the whole
                                                    // action with the same context.
                                                    BackendService backendService = ((BaseActivity)ctx).getBackendService(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            perform(context);
                                                        }
                                                    });

                                                    if (backendService != null) {
                                                        String extension = "";
                                                        // Same extension rule as the single-image case: only
                                                        // a dot after the last slash counts.
                                                        if (value.lastIndexOf(".") > value.lastIndexOf("/")) {
                                                            extension = value.substring(value.lastIndexOf("."));
                                                        }

                                                        String root = Environment.getExternalStorageDirectory().toString();
                                                        File folder = new File(root, "img");
                                                        folder.mkdir();

                                                        // An IOException here drops just this entry through
                                                        // the per-item catch.
                                                        final File tempFile = File.createTempFile("img", extension, folder);

                                                        ImageOptions options = new ImageOptions(value, ImageOptions.DeliveryMode.highQuality);

                                                        // The bitmap is fetched synchronously on this
                                                        // background thread; a null result adds no URI for
                                                        // the entry.
                                                        Bitmap image = backendService.getImageManager().getImageSync(options);
                                                        if (image != null) {
                                                            FileOutputStream f = new FileOutputStream(tempFile);
                                                            image.compress(Bitmap.CompressFormat.JPEG, 90, f);
                                                            f.close();

                                                            // Files are shared through the app's FileProvider
                                                            Uri uri;

                                                            uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileprovider", tempFile);

                                                            // Only the content URI is kept; the JPEG stays in
                                                            // the temp file for the receiving app to read.
                                                            images.add(uri);
                                                        }

                                                    }
                                                }

                                                break;
                                        }

                                    }
                                } catch (Exception e3) {
                                    // No sharing possible
                                }
                            }

                            // Nothing is started when every entry was skipped or unknown.
                            if (texts.size() + images.size() > 0) {
                                // Only more than one image selects ACTION_SEND_MULTIPLE. Several
                                // texts with at most one image still use ACTION_SEND.
                                boolean multiple = (images.size() > 1);

                                Intent intent;
                                if (multiple) {
                                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                } else {
                                    intent = new Intent(Intent.ACTION_SEND);
                                }

                                String type = null;
                                if (texts.size() > 0) {
                                    type = "text/plain";
                                    // With multiple images the texts go as a string list under
                                    // EXTRA_TEXT.
                                    if (multiple) {
                                        ArrayList<String> text = new ArrayList<>();
                                        for (int i = 0; i < texts.size(); i++) {
                                            text.add(texts.get(i));
                                        }
                                        intent.putStringArrayListExtra(Intent.EXTRA_TEXT, text);
                                    } else {
                                        // Otherwise the texts are joined with single spaces, so
                                        // "Hi" and "see this" become "Hi see this".
                                        StringBuilder text = new StringBuilder();
                                        for (int i = 0; i < texts.size() - 1; i++) {
                                            text.append(texts.get(i)).append(" ");
                                        }
                                        text.append(texts.get(texts.size() - 1));
                                        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                                    }
                                }
                                if (images.size() > 0) {
                                    type = "image/*";
                                    if (multiple) {
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                                    } else {
                                        intent.putExtra(Intent.EXTRA_STREAM, images.get(0));
                                    }
                                }

                                intent.setType(type);
                                try {
                                    ctx.startActivity(intent);
                                } catch (ActivityNotFoundException e3) {
                                    ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                                }
                            }
                        }
                    }).start();
                } catch (JSONException e2) {
                    // Parameter is not even a JSON array, so share the string
                    Intent sendIntent = new Intent();
                    // A parameter that is neither a JSON object nor a JSON array is shared
                    // verbatim as plain text.
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, context.getParameter());
                    sendIntent.setType("text/plain");
                    try {
                        ctx.startActivity(sendIntent);
                    } catch (ActivityNotFoundException e3) {
                        ShowMessageAction.showMessage(ctx, null, ctx.getString(R.string.actionNotPossible));
                    }
                }
            }
        }
    }
}
