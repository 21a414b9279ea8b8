package de.syreren.views.layer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.R;
import de.syreren.custom.ExtendedWebView;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.WebLayer;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.AFView;
import de.syreren.views.LayeredView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

public class WebLayerView extends LayerView {
    /**
     * Request code passed to startActivityForResult when handing a downloaded PDF to an external
     * viewer.
     */
    private static final int PDF_REQUEST_CODE = 142;

    private ExtendedWebView webView;
    private FrameLayout youTubeContainer;
    private YouTubePlayer youTubePlayer;
    /**
     * Set by the player's fullscreen listener, read by onBackPressed to leave fullscreen first,
     * and cleared in load when the player is found unusable.
     */
    private boolean isFullScreen = false;

    /**
     * True from init until the next load, so the layer's content is opened once per init or update
     * rather than on every load.
     */
    private boolean init;
    /**
     * Type 1 means value holds HTML to render against baseUrl; any other type treats value as a
     * URL.
     */
    private int webLayerType;
    private String value;
    private String baseUrl;

    /**
     * Blocks the calling thread until the layout is inflated on the UI thread, so init can use
     * webView right after.
     */
    @SuppressLint("InflateParams")
    WebLayerView(final LayerContext context, final WebLayer layer) {
        super(context, layer);

        // Inflate the layout on the UI thread and block until it is done
        Runnable runnable = new Runnable() {
            @Override
            @SuppressLint("InflateParams")
            public void run() {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layer_web, null);
                webView = (ExtendedWebView) view.findViewById(R.id.webView);

                // Here this is the Runnable itself, the same object the constructor waits on, so
                // this notify wakes that wait.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        // The lock is taken before posting, so the UI thread cannot reach its notify until wait
        // below has released the lock; a notify sent before the wait would be lost.
        synchronized (runnable) {
            activity.runOnUiThread(runnable);

            try {
                // An interruption is swallowed and the constructor goes on to init.
                runnable.wait();
            } catch (InterruptedException e) {
            }
        }

        // Copies the layer's settings into the freshly inflated web view and marks the content to
        // be opened on the next load.
        init(layer);
    }

    /**
     * Re-reads the web settings only when the new layer is a WebLayer; any other layer type keeps
     * the current web view settings.
     */
    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);

        if(layer instanceof WebLayer) {
            init((WebLayer)layer);
        }

        setVisibility();
    }

    /**
     * Passes the parent LayeredView to the web view only when the parent is one; otherwise null is
     * passed.
     */
    private void init(WebLayer layer) {
        LayeredView layeredView = null;
        if (parentView instanceof LayeredView) {
            layeredView = (LayeredView) parentView;
        }

        webView.setParentInformation(this, layeredView, node);
        webView.setUrlSuffix(layer.getUrlSuffix());
        webView.setUrlParameter(layer.getUrlParameter());
        webView.setNavigationType(layer.getNavigationType());
        webView.setAllowedUrls(layer.getAllowedUrls());
        webView.setBlockedUrls(layer.getBlockedUrls());
        webView.setTrustedUrls(layer.getTrustedUrls());
        // Clears the web view's stack so navigation from the previous content does not carry over
        // after a re-init.
        webView.clearStack();

        webLayerType = layer.getWebLayerType();
        value = layer.getValue();
        baseUrl = layer.getBaseUrl();

        // Makes the next load open value; load clears this flag again.
        init = true;
    }

    /**
     * Returns true when the URL was diverted to the PDF or YouTube path, telling callers not to
     * open it in the web view; a null URL returns false.
     */
    public boolean handleUrl(String url) {
        boolean handled = false;

        if(url != null) {
            // Locale.US keeps the lowercase check stable under locales with unusual case rules, so
            // ".PDF" and ".Pdf" match too; the YouTube prefixes below are compared
            // case-sensitively.
            if (url.toLowerCase(Locale.US).endsWith(".pdf")) {
                showPdf(url);
                handled = true;
            } else if(url.startsWith("https://www.youtube.com/") || url.startsWith("http://www.youtube.com/")) {
                showYoutube(url);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Runs the whole download and hand-off on a worker thread, since it fetches over the network
     * and writes a file.
     */
    private void showPdf(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Masking with 0xFF turns any random int into a code from 0 to 255, which
                        // keys the permission callback registered below.
                        int requestCode = new Random().nextInt() & 0xFF;
                        SystemHelper.registerPermissionRequestCallback(requestCode, new SystemHelper.PermissionRequestCallback() {
                            @Override
                            public void gotResult(String[] permissions, int[] result) {
                                // Retries the whole PDF flow only when exactly one result came
                                // back and it is a grant; a denial leaves the link unopened.
                                if(result.length == 1 && result[0] == PackageManager.PERMISSION_GRANTED) {
                                    showPdf(url);
                                }
                            }
                        });
                        activity.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    } else {
                        // With no backend service or no response for the URL, nothing happens and
                        // no error is shown.
                        NetworkOptions networkOptions = new NetworkOptions(url);
                        final BackendService backendService = activity.getBackendService(null);
                        if(backendService != null) {
                            WebResourceResponse webResourceResponse = backendService.getWebManager().getData(networkOptions);
                            if(webResourceResponse != null) {
                                String root = Environment.getExternalStorageDirectory().toString();
                                File myDir = new File(root, "pdf");
                                // Uses a "pdf" folder under external storage, creating it if
                                // needed; if it cannot be created the download is skipped.
                                if (myDir.exists() || myDir.mkdir()) {
                                    try {
                                        // The file name prefix is the text between the last "/"
                                        // and the last ".", padded with "___" when shorter than 3
                                        // characters. For ".../docs/manual.pdf" it is "manual".
                                        // createTempFile adds unique digits, so repeated downloads
                                        // do not overwrite each other.
                                        String prefix = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                                        // File.createTempFile rejects prefixes shorter than three
                                        // characters, so "a.pdf" gets the prefix "a___".
                                        File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ".pdf", myDir);
                                        InputStream inputStream = webResourceResponse.getData();
                                        try {
                                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                                            try {
                                                byte[] buffer = new byte[1024];
                                                int bufferLength;
                                                // Copies in 1 KB chunks until read reports no more
                                                // bytes; the nested finally blocks close both
                                                // streams even when the copy throws.
                                                while ((bufferLength = inputStream.read(buffer)) > 0) {
                                                    fileOutputStream.write(buffer, 0, bufferLength);
                                                }
                                            } finally {
                                                fileOutputStream.close();
                                            }
                                        } finally {
                                            inputStream.close();
                                        }

                                        // The authority is the app's package name plus
                                        // ".fileprovider", so the viewer receives a content URI
                                        // rather than a raw file path.
                                        Uri fileURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(fileURI, "application/pdf");
                                        // Grants the receiving viewer read access to the content
                                        // URI; without it the viewer cannot open the file.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        activity.startActivityForResult(intent, PDF_REQUEST_CODE);
                                    } catch (IOException ie) {
                                        ie.printStackTrace();
                                    } catch (ActivityNotFoundException ae) {
                                        // With no app able to show PDFs, the web view is hidden
                                        // and the noPDFViewer view is shown instead, on the UI
                                        // thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.setVisibility(View.GONE);
                                                view.findViewById(R.id.noPDFViewer).setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Places the player container over this view: margins are summed up the container chain to get
     * on-screen offsets, and the size is clamped to the outermost container's size.
     */
    private void resizeYoutube() {
        if(activity != null && youTubeContainer != null) {
            View view = this.getView();
            if(view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    int leftMargin = marginLayoutParams.leftMargin;
                    int topMargin = marginLayoutParams.topMargin;
                    int width = marginLayoutParams.width;
                    int height = marginLayoutParams.height;
                    int maxWidth = 0;
                    int maxHeight = 0;

                    ContainerView containerView = this.getContainer();
                    // Walks outward through each container; maxWidth and maxHeight are overwritten
                    // at each step, so the outermost container with margin params decides them.
                    while (containerView != null) {
                        view = containerView.getView();
                        if (view != null) {
                            layoutParams = view.getLayoutParams();
                            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                                marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                                leftMargin += marginLayoutParams.leftMargin;
                                topMargin += marginLayoutParams.topMargin;
                                maxWidth = marginLayoutParams.width;
                                maxHeight = marginLayoutParams.height;
                            }
                        }
                        containerView = containerView.getContainer();
                    }

                    // Offsets are kept at 1 pixel or more.
                    final int finalLeft = Math.max(1, leftMargin);
                    final int finalTop = Math.max(1, topMargin);

                    if (maxWidth > 0) {
                        // Example: width 600 in a 500-wide outer container becomes min(600, 498) =
                        // 498; a negative width such as MATCH_PARENT (-1) stays -1 here and is
                        // raised to 200dp below.
                        width = Math.min(width, maxWidth - 2);
                    }
                    // The player is never narrower than 200dp or lower than 110dp, whatever the
                    // layout asks for.
                    final int finalWidth = Math.max(width, SystemHelper.DpToPx(activity, 200));

                    if (maxHeight > 0) {
                        height = Math.min(height, maxHeight - 2);
                    }
                    final int finalHeight = Math.max(height, SystemHelper.DpToPx(activity, 110));

                    // Only schedules an update when the computed rectangle differs from the
                    // container's current params, which also stops the repeated checks once they
                    // match.
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) youTubeContainer.getLayoutParams();
                    if (finalLeft != relativeLayoutParams.leftMargin
                            || finalTop != relativeLayoutParams.topMargin
                            || finalWidth != relativeLayoutParams.width
                            || finalHeight != relativeLayoutParams.height) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) youTubeContainer.getLayoutParams();
                                relativeLayoutParams.leftMargin = finalLeft;
                                relativeLayoutParams.topMargin = finalTop;
                                relativeLayoutParams.width = finalWidth;
                                relativeLayoutParams.height = finalHeight;
                                youTubeContainer.setLayoutParams(relativeLayoutParams);
                            }
                        });

                        // Check again shortly until the player container matches the layout
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Waits 100 ms, then recomputes; this repeats while the
                                    // container's params still differ from the computed values.
                                    sleep(100);
                                } catch (InterruptedException e) {
                                }
                                resizeYoutube();
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Shows a YouTube link in the activity's youtube container; if the activity has no such
     * container the link is still reported as handled by handleUrl but nothing plays.
     */
    private void showYoutube(final String url) {
        if(activity != null) {
            youTubeContainer = (FrameLayout) activity.findViewById(R.id.youtube);
            if (youTubeContainer != null) {
                YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
                // Sizes and places the container before it is made visible and the fragment is
                // attached.
                resizeYoutube();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        youTubeContainer.setVisibility(View.VISIBLE);
                    }
                });

                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.youtube, youTubePlayerFragment);
                fragmentTransaction.commit();

                // The API key comes from the api_id string resource; on failure the listener does
                // nothing, so the container stays visible without a player.
                youTubePlayerFragment.initialize(activity.getResources().getString(R.string.api_id), new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer,
                                                        boolean result) {
                        String videoId = url.substring(url.lastIndexOf("/") + 1);
                        if (videoId.contains("?")) {
                            videoId = videoId.substring(0, videoId.indexOf("?"));
                        }
                        youTubePlayer.loadVideo(videoId);

                        youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                            @Override
                            public void onFullscreen(boolean b) {
                                isFullScreen = b;
                            }
                        });

                        // Player options are read by plain substring checks on the whole URL:
                        // autoplay=1 starts playback, controls=0 uses the minimal style.
                        if (url.contains("autoplay=1")) {
                            youTubePlayer.play();
                        }

                        if (url.contains("controls=0")) {
                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                        }

                        // With loop=1, only the end-of-video callback acts: it seeks to 0 and
                        // plays again.
                        boolean loop = url.contains("loop=1");
                        if (loop) {
                            youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                                @Override
                                public void onLoading() {
                                }

                                @Override
                                public void onLoaded(String s) {
                                }

                                @Override
                                public void onAdStarted() {
                                }

                                @Override
                                public void onVideoStarted() {
                                }

                                @Override
                                public void onVideoEnded() {
                                    if(youTubePlayer != null) {
                                        youTubePlayer.seekToMillis(0);
                                        youTubePlayer.play();
                                    }
                                }

                                @Override
                                public void onError(YouTubePlayer.ErrorReason errorReason) {
                                }
                            });
                        }

                        // Stored only after setup, so other methods see the player once it is
                        // ready.
                        WebLayerView.this.youTubePlayer = youTubePlayer;
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    }
                });
            }
        }
    }

    /**
     * Unloads first, then destroys the web view and releases the player on the UI thread, nulling
     * both so later checks skip them.
     */
    @Override
    public void onDestroy() {
        unload();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        webView.destroy();
                        webView = null;
                    }

                    if(youTubePlayer != null) {
                        youTubePlayer.release();
                        youTubePlayer = null;
                    }
                }
            });
        }

        super.onDestroy();
    }

    /**
     * Opens the content once after each init, drops a player that no longer responds, and resumes
     * the web view only on the transition to loaded.
     */
    @Override
    public void load(boolean restartLayers) {
        if(init) {
            init = false;

            // Type 1: value is HTML content rendered against the base url
            if (webLayerType == 1) {
                // HTML content is rendered against baseUrl; other types go through handleUrl and
                // fall back to opening the URL in the web view.
                webView.open(baseUrl, value);
            } else {
                if (!handleUrl(value)) {
                    webView.open(value, null);
                }
            }
        }

        // A cheap probe of the player: if the call throws, the player is released, forgotten and
        // its container hidden.
        if(youTubePlayer != null) {
            try {
                youTubePlayer.getCurrentTimeMillis();
            } catch (Exception e) {
                try {
                    youTubePlayer.release();
                } catch (Exception ex) {}
                youTubePlayer = null;
                isFullScreen = false;

                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            youTubeContainer.setVisibility(View.INVISIBLE);

                            if(activity != null) {
                                AFView parentView = getParentView();
                                // Restores the orientation from the parent view's style, or from
                                // the node's style when there is no parent view.
                                activity.setRequestedOrientation(StyleHelper.getOrientation(activity, parentView != null ? parentView.getStyle() : node.getStyle(), Application.getOrientation()));
                            }
                        }
                    });
                }
            }
        }

        // Resuming and calling super.load happen only while not yet loaded, so repeated load calls
        // do not resume the web view twice.
        if(!isLoaded.get()) {
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.onResume();
                    }
                });
            }

            super.load(restartLayers);
        }
    }

    /**
     * Pauses the web view and tears down any player on the UI thread after the superclass unload.
     */
    @Override
    public void unload() {
        super.unload();

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.onPause();
                    if(youTubePlayer != null) {
                        // Errors from pause or release are ignored so the reference is always
                        // cleared and the container hidden.
                        try {
                            youTubePlayer.pause();
                            youTubePlayer.release();
                        } catch (Exception e) {
                        }
                        youTubePlayer = null;
                        youTubeContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Repositions the player after layout, since the margins and sizes it reads depend on the
     * finished layout.
     */
    @Override
    public void layoutFinished() {
        super.layoutFinished();

        resizeYoutube();
    }

    /**
     * Back first leaves player fullscreen, then closes the player, then walks web history; only
     * when none applies is the superclass asked.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;

        if(youTubePlayer != null && isFullScreen) {
            youTubePlayer.setFullscreen(false);
        } else if(webView.canGoBack()) {
            // While a player is showing, back closes it instead of navigating, so the page behind
            // stays where it was.
            if(youTubePlayer != null) {
                youTubePlayer.pause();
                youTubePlayer.release();
                youTubePlayer = null;
                youTubeContainer.setVisibility(View.INVISIBLE);
            } else {
                webView.goBack();
            }
        } else {
            if(youTubePlayer != null) {
                youTubePlayer.pause();
                youTubePlayer.release();
                youTubePlayer = null;
                youTubeContainer.setVisibility(View.INVISIBLE);
            }

            // The result comes from the superclass only in this branch; every other branch reports
            // the press as handled.
            handled = super.onBackPressed();
        }

        return handled;
    }

    /**
     * Replaces the content value; a change from a non-null value drops the player and the web view
     * stack before the new value is opened.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);

        // An unchanged value, or a first value while none was set, keeps the current player and
        // history.
        if(this.value != null && !this.value.equals(value)) {
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(youTubePlayer != null) {
                            youTubePlayer.pause();
                            youTubePlayer.release();
                            youTubePlayer = null;
                            youTubeContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            webView.clearStack();
        }

        this.value = value;
        // Opens the new value right away only while loaded; otherwise it is stored, and load opens
        // it if the init flag is still set.
        if(isLoaded.get() && activity != null) {
            if (webLayerType == 1) {
                webView.open(baseUrl, value);
            } else {
                if (!handleUrl(value)) {
                    webView.open(value, null);
                }
            }
        }
    }
}
