/*
 * Shows a video layer: it inflates its views on the UI thread, applies the layer's autoplay,
 * replay and playback-control settings, then downloads the video bytes through the backend's media
 * manager. The bytes are written to a temp file under external storage, and the VideoView plays
 * that file by URI. The fields url, tempFile and isLoaded are shared by every path: url is set by
 * init or setValue, load fetches it only while isLoaded is false, and update or setValue refetch
 * only while it is true. Each refetch, unload or new value deletes the previous temp file on the
 * UI thread.
 */
package de.syreren.views.layer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.R;
import de.syreren.events.RedirectHandler;
import de.syreren.layers.Layer;
import de.syreren.layers.enums.ReplayMode;
import de.syreren.layers.subLayer.VideoLayer;
import de.syreren.net.MediaManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

class VideoLayerView extends LayerView {
    private String url;
    /**
     * The file currently backing the VideoView, or null; it is detached from the view before
     * deletion so playback never points at a removed file.
     */
    private File tempFile;

    private VideoView videoView;
    private MediaController mediaController;
    private TextView overlay;
    private ImageView replay;
    private ProgressBar progressBar;

    private boolean autoPlay;
    private ReplayMode replayMode;

    /**
     * Set by load and cleared by unload; it decides whether a new url is fetched now or deferred
     * until the next load.
     */
    private boolean isLoaded;

    /**
     * Blocks the calling thread on the runnable's monitor until run has inflated the views and
     * notified, so init below can use videoView, replay and mediaController.
     */
    VideoLayerView(LayerContext context, VideoLayer videoLayer) {
        super(context, videoLayer);

        Runnable runnable = new Runnable() {
            @Override
            @SuppressLint("InflateParams")
            public void run() {
                // With no activity the views stay null, but the notify below still runs so the
                // constructor is released.
                if (activity != null) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = inflater.inflate(R.layout.layer_video, null);

                    videoView = (VideoView) view.findViewById(R.id.video);
                    overlay = (TextView) view.findViewById(R.id.overlay);
                    replay = (ImageView) view.findViewById(R.id.replay);
                    progressBar = (ProgressBar) view.findViewById(R.id.progress);

                    mediaController = new MediaController(activity);
                }
                // The constructor holds this same monitor from before posting until wait releases
                // it, so when it runs off the UI thread this notify cannot fire before the wait
                // and be lost.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        synchronized (runnable) {
            activity.runOnUiThread(runnable);

            try {
                runnable.wait();
            } catch (InterruptedException e) {
                //ignore
            }
        }

        init(videoLayer);
    }

    /**
     * Reads settings with defaults: autoplay false, replay none, controls shown. It also runs
     * again on every update, replacing the listeners set earlier.
     */
    private void init(VideoLayer videoLayer) {
        if (activity != null) {
            autoPlay = SystemHelper.getNullable(videoLayer.getAutoplay(), false);
            replayMode = SystemHelper.getNullable(videoLayer.getReplayMode(), ReplayMode.none);
            Boolean hasPlaybackControls = SystemHelper.getNullable(videoLayer.getHasPlaybackControls(), true);

            if (hasPlaybackControls) {
                videoView.setMediaController(mediaController);
                mediaController.setAnchorView(videoView);
            } else {
                videoView.setMediaController(null);
                mediaController.setAnchorView(null);
            }

            if (replayMode != ReplayMode.none) {
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            // Auto mode restarts playback from the start at once; any other mode
                            // that is not none shows the replay button instead.
                            if (replayMode == ReplayMode.auto) {
                                mp.seekTo(0);
                                mp.start();
                            } else {
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            replay.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // The replay button hides itself and restarts from the beginning, so it appears
                // once per completion.
                replay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    replay.setVisibility(View.INVISIBLE);

                                    videoView.seekTo(0);
                                    videoView.start();
                                }
                            });
                        }
                    }
                });
            }

            // Only stores the url; fetching waits for load, update or setValue.
            url = videoLayer.getValue();
        }
    }

    /**
     * Ignores a null or empty url. Otherwise it shows the loading overlay and drops the old file
     * before requesting, so the overlay stays up until showVideo replaces it or the request yields
     * nothing.
     */
    private void loadVideo(final String url) {
        if (url != null && url.length() > 0 && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlay.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    if (tempFile != null) {
                        videoView.setVideoURI(null);
                        tempFile.delete();
                        tempFile = null;
                    }

                    // Without a backend service nothing is requested and the loading overlay stays
                    // visible.
                    BackendService service = activity.getBackendService(null);
                    if (service != null) {
                        service.getMediaManager().getMedia(new NetworkOptions(url), new MediaManager.MediaCallback() {
                            @Override
                            public void gotMedia(byte[] video, String url) {
                                // A null byte array leaves the overlay and progress bar shown.
                                if (video != null)
                                    showVideo(video, url);
                            }

                            @Override
                            public void gotRedirect(String url) {
                                RedirectHandler.redirect(url);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * On API 23 and later without write permission, it registers a callback and asks for the
     * permission, then retries with the same bytes only if the single result is granted; a denial
     * does nothing more.
     */
    private void showVideo(final byte[] video, final String url) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Masking with 0xff keeps the low 8 bits, giving a code from 0 to 255; for
                // example, a random -1 becomes 255.
                int requestCode = new Random().nextInt() & 0xff;

                SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                    @Override
                    public void gotResult(String[] permissions, int[] result) {
                        if (result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
                            showVideo(video, url);
                        }
                    }
                });

                activity.requestPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            } else {
                String extension = "";

                // This takes the URL's last dot up to any query. For example, "clip.mp4?x=1"
                // yields ".mp4" as the temp file suffix. A URL without a dot, or whose last dot
                // comes before a '/', gives an empty suffix.
                if (url.contains(".")) {
                    extension = url.substring(url.lastIndexOf("."));

                    if (extension.contains("?")) {
                        extension = extension.substring(0, extension.indexOf("?"));
                    }

                    if (extension.contains("/")) {
                        extension = "";
                    }
                }

                // The "img" folder sits under the external storage root. mkdir also returns false
                // when the folder already exists, so this warning appears on every call after the
                // first.
                String path = Environment.getExternalStorageDirectory().toString();
                File folder = new File(path, "img");
                if (!folder.mkdir()) {
                    Logger.w("Folder MKDIR returned false");
                }

                try {
                    // tempFile is assigned before writing, so even when the write fails the
                    // partial file is still deleted by a later reload, unload or setValue.
                    tempFile = File.createTempFile("video", extension, folder);
                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                    // The finally closes the stream even when write throws; that IOException is
                    // logged below, and the loading overlay then stays visible.
                    try {
                        fileOutputStream.write(video);
                    } finally {
                        fileOutputStream.close();
                    }
                    final Uri path2 = Uri.fromFile(tempFile);

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);

                                videoView.setVideoURI(path2);

                                if (autoPlay) {
                                    videoView.start();
                                } else {
                                    if (mediaController != null) {
                                        // Without autoplay the controller is shown for 10000 ms,
                                        // which is 10 seconds, so the user can start playback.
                                        mediaController.show(10000);
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    Logger.e("Error while buffering file", e);
                }
            }
        }
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);

        if (layer instanceof VideoLayer) {
            init((VideoLayer) layer);

            if (isLoaded) {
                loadVideo(url);
            }
        }
    }

    @Override
    public void load(boolean isVisible) {
        super.load(isVisible);

        if (!isLoaded && url != null) {
            loadVideo(url);
        }

        isLoaded = true;
    }

    @Override
    public void unload() {
        super.unload();

        if (tempFile != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tempFile != null) {
                        videoView.setVideoURI(null);
                        tempFile.delete();
                        tempFile = null;
                    }
                }
            });
        }

        // Cleared immediately, before the posted deletion has run.
        isLoaded = false;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        url = value;

        if (isLoaded) {
            if (tempFile != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tempFile != null) {
                            videoView.setVideoURI(null);
                            tempFile.delete();
                            tempFile = null;
                        }
                    }
                });
            }

            loadVideo(url);
        }
    }
}
