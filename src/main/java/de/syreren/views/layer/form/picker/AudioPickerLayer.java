/*
 * Lets the user attach an audio file to a form, either by choosing one with a content picker or by
 * recording one. Tapping the overlay opens a choice dialog, or goes straight to the picker if
 * capture is not allowed. If a recording is running, the tap stops it instead. On Android M and
 * later both paths first need storage and microphone permission and ask for it when missing.
 * Picked or recorded audio comes back through onActivityResult or stopRecording. checkUri then
 * copies it into a folder under the public Music directory, reads its type and duration, and adds
 * it as a FileInfo. If no recorder app exists, a MediaRecorder records in-app and shows a dialog
 * with a running timer.
 */
package de.syreren.views.layer.form.picker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.syreren.R;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.PickerLayer;
import de.syreren.utils.FormatHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

class AudioPickerLayer extends PickerLayerView {
    /**
     * These constants are mixed with the node URL and layer name by SystemHelper.getRequestCode;
     * onActivityResult computes the same values to recognise its own results.
     */
    private static final int CAPTURE_AUDIO_PICK_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_AUDIO_TAKE_ACTIVITY_REQUEST_CODE = 2;

    /**
     * The in-app recorder is set only while a fallback recording runs; recording and alertDialog
     * follow the same lifetime.
     */
    private MediaRecorder mediaRecorder;
    private boolean recording;
    private String recorderFile;
    private AlertDialog alertDialog;

    AudioPickerLayer(LayerContext context, PickerLayer pickerLayer) {
        super(context, pickerLayer);
        init();
    }

    private void init() {
        // The actions list is replaced on every init, so update does not pile up entries.
        actions = new ArrayList<>();
        actions.add(new Action());

        if(overlay != null){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity != null){
                        // While a fallback recording runs, a tap on the overlay is a second way to
                        // stop it, besides the dialog button.
                        if(recording){
                            stopRecording();
                        }else{
                            if (allowCapture) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                // Before M the choices are shown as list items, where index 0 is
                                // cancel, 1 picks and 2 records; from M on they are dialog
                                // buttons.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    builder.setItems(new String[]{activity.getString(android.R.string.cancel), activity.getString(R.string.choose_photo), activity.getString(R.string.take_audio)}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    //cancel
                                                    break;
                                                case 1:
                                                    pickAudio(true);
                                                    break;
                                                case 2:
                                                    recordAudio(true);
                                                    break;
                                            }
                                        }
                                    });
                                } else {
                                    builder.setNegativeButton(android.R.string.cancel, null)
                                            .setPositiveButton(R.string.choose_photo, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    pickAudio(true);
                                                }
                                            })
                                            .setNeutralButton(R.string.take_audio, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    recordAudio(true);
                                                }
                                            });
                                }

                                builder.create().show();
                            } else {
                                pickAudio(true);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        // init runs again so the overlay listener and actions match the new layer settings.
        init();
    }

    private void pickAudio(boolean withPermissionCheck) {
        if (activity != null) {
            // Both storage and microphone permission are needed even just for picking. When called
            // back after a permission grant, withPermissionCheck is false, so a still-missing
            // permission ends the flow silently instead of asking again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                if (withPermissionCheck) {
                    askForPermission(false);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");

                try {
                    activity.startActivityForResult(intent, SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_AUDIO_PICK_ACTIVITY_REQUEST_CODE));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.actionNotPossible, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void recordAudio(boolean withPermissionCheck) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                if (withPermissionCheck) {
                    askForPermission(true);
                }
            } else {
                Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

                try {
                    // A recorder app is preferred; only when none can handle the intent does the
                    // in-app MediaRecorder take over.
                    activity.startActivityForResult(intent, SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_AUDIO_TAKE_ACTIVITY_REQUEST_CODE));

                } catch (ActivityNotFoundException e) {
                    mediaRecorder = new MediaRecorder();
                    // MediaRecorder requires the source and output format to be set before the
                    // output file and encoder, and prepare must come before start; changing this
                    // order makes it throw.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    // The folder name is the app name with spaces replaced by underscores; mkdirs
                    // does nothing if it already exists.
                    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), activity.getResources().getString(R.string.app_name).replace(" ", "_"));
                    mediaStorageDir.mkdirs();

                    // The file name has second precision, for example 2-digit fields joined by
                    // dashes followed by ".mp4".
                    recorderFile = mediaStorageDir + File.separator + FormatHelper.dateToString(new Date(), "yyyy-MM-dd-HH-mm-ss") + ".mp4";
                    mediaRecorder.setOutputFile(recorderFile);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                    try {
                        mediaRecorder.prepare();
                    } catch (IOException e1) {
                        // If prepare fails, the recorder is released and cleared so that
                        // stopRecording is never reached with a half-built recorder.
                        mediaRecorder.release();
                        mediaRecorder = null;
                        Toast.makeText(activity, R.string.actionNotPossible, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mediaRecorder.start();
                    recording = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.audio_recording)
                            .setPositiveButton(R.string.audio_stop, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopRecording();
                                }
                            });
                    alertDialog = builder.create();
                    alertDialog.show();

                    // The timer reads alertDialog anew on each pass, so it ends once stopRecording
                    // sets the field to null, the dialog stops showing, the activity is gone or
                    // the thread is interrupted.
                    Thread timer = new Thread() {
                        @Override
                        public void run() {
                            final long start = new Date().getTime();
                            AlertDialog current;
                            while (!interrupted() && (current = alertDialog) != null && current.isShowing() && activity != null) {
                                final AlertDialog dialog = current;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long secondsNow = (new Date().getTime() - start) / 1000;
                                        // The message shows elapsed minutes and seconds, so 75
                                        // seconds appears as "1:15".
                                        dialog.setMessage(String.format(Locale.GERMANY, "%d:%02d", secondsNow / 60, secondsNow % 60));
                                    }
                                });

                                try {
                                    sleep(1000);
                                } catch (InterruptedException e) {
                                    // The interrupt flag cleared by sleep is set again so that the
                                    // loop condition ends the thread.
                                    interrupt();
                                }
                            }
                        }
                    };

                    timer.start();
                }
            }
        }
    }

    private void stopRecording() {
        // Requires a running recorder; the only callers are the overlay tap while recording is
        // true and the dialog's stop button.
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        recording = false;
        alertDialog = null;

        // The recording is handed to checkUri as a file URI, which copies it to another
        // timestamped file in the same folder. If that name already exists, only a toast is shown.
        Uri audioUri = Uri.parse("file://" + recorderFile);
        checkUri(audioUri);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askForPermission(final boolean record) {
        if (activity != null) {
            // The mask keeps the request code in the range 0 to 255.
            int code = new Random().nextInt() & 0xFF;

            // The callback is registered before the request is made, so the result can be routed
            // to it.
            SystemHelper.registerPermissionRequestCallback(code, new SystemHelper.PermissionRequestCallback() {
                @Override
                public void gotResult(String[] permissions, int[] grantResults) {
                    // Both grants must succeed, in the order requested: index 0 is storage, index
                    // 1 is the microphone. The retry passes false so it cannot trigger another
                    // request.
                    if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (record) {
                            recordAudio(false);
                        } else {
                            pickAudio(false);
                        }
                    }
                }
            });

            activity.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, code);
        }
    }

    @Override
    protected void registerActions() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and request codes for other layers are ignored.
        if (node != null && resultCode == Activity.RESULT_OK && (requestCode == SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_AUDIO_PICK_ACTIVITY_REQUEST_CODE) || requestCode == SystemHelper.getRequestCode(node.getUrl() + name, CAPTURE_AUDIO_TAKE_ACTIVITY_REQUEST_CODE))) {
            Uri audioUri = data.getData();

            checkUri(audioUri);
        }
    }

    private void checkUri(Uri audioUri) {
        if (activity != null) {
            InputStream inputStream = null;
            File newAudioFile = null;
            Uri newAudioUri = null;
            Uri displayUri = null;
            Long duration = null;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The retriever reads type and duration from the source before it is copied.
            retriever.setDataSource(activity, audioUri);

            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            try {
                // The duration is in milliseconds; if it is missing or not numeric, the parse
                // throws and duration stays null.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (NumberFormatException numberFormatException) {

            }

            try {
                retriever.release();
            } catch (Exception releaseException) {
            }

            try {
                inputStream = activity.getContentResolver().openInputStream(audioUri);
                if (inputStream != null) {
                    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), activity.getResources().getString(R.string.app_name).replace(" ", "_"));
                    mediaStorageDir.mkdirs();
                    // The extension comes from the MIME type, for example "audio/mpeg" becomes
                    // "mp3".
                    String audioFile = new File(mediaStorageDir, FormatHelper.dateToString(new Date(), "yyyy-MM-dd-HH-mm-ss") + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)).getPath();
                    newAudioFile = new File(audioFile);
                    // The FileProvider URI uses the authority package name plus ".fileprovider"
                    // and is built before the file exists.
                    newAudioUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", newAudioFile);

                    // The bytes are copied in 1024-byte chunks only when a new file was created.
                    // displayUri is set only after the copy finishes, so it marks success.
                    if (newAudioFile.createNewFile()) {
                        FileOutputStream fos = new FileOutputStream(newAudioFile);
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        } finally {
                            fos.close();
                        }
                        displayUri = Uri.fromFile(newAudioFile);
                    } else {
                        SystemHelper.MakeToast(activity, activity.getString(R.string.actionNotPossible));
                    }
                } else {
                    SystemHelper.MakeToast(activity, activity.getString(R.string.actionNotPossible));
                }
            } catch (Exception e) {
                // Any failure while opening or copying shows the same toast, and no file info is
                // added.
                SystemHelper.MakeToast(activity, activity.getString(R.string.actionNotPossible));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Only a fully copied file is added, carrying the content URI for the form, the file
            // URI for display, and the duration.
            if (displayUri != null) {
                FileInfo fileInfo = new FileInfo(newAudioUri, displayUri);
                fileInfo.duration = duration;
                fileInfo.playable = true;
                addFileInfo(fileInfo);
            }
        }
    }
}
