/*
 * A view that pre-fetches app content. It crawls node URLs outward from a start URL, gathers image
 * URLs and web URLs along the way, then fetches the images and the web data in turn.
 * `onUpdateComplete` wires at most two buttons from the node's sub-nodes: one that cancels and one
 * that starts the crawl. If no ok button is wired, the crawl starts by itself. `loadAll` runs one
 * `URLLoader` task, guarded by the `task` field, and `cancel` stops it and finishes the activity.
 * While the crawl runs, the loader's counters `i` and `count` are written on the background thread
 * and read by UI-thread runnables that update the status text and progress bar.
 */
package de.syreren.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFExtras;
import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFViewType;
import de.syreren.layers.Layer;
import de.syreren.layers.LayoutStore;
import de.syreren.layers.enums.LayerType;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.AppContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom view.
 */
public class DeeploadView extends AFView {

    /**
     * Looked up in `init()`, so these fields are only set when the `AppContext` constructor ran;
     * the other constructors neither inflate the layout nor call `init()`.
     */
    private Button buttonLeft;
    private Button buttonRight;
    private TextView statusText;
    private ProgressBar progressBar;
    private ProgressBar progressBarCircle;
    /**
     * Serves both as the crawl queue and as the visited set: `URLLoader` appends to it and reads
     * it by index, and the `contains()` checks before each add keep every URL in it once.
     * `loadAll()` clears it and seeds it with the start URL.
     */
    List<String> loadUrls = new ArrayList<>();

    /**
     * Non-null from the first `loadAll()` until `cancel()`. It is not reset when the task
     * completes, so a later `loadAll()` call does nothing.
     */
    private AsyncTask<String, Integer, Boolean> task;

    public DeeploadView(Context ctx) {
        super(ctx);
    }

    public DeeploadView(Context ctx, AttributeSet attributeSet) {
        super(ctx, attributeSet);
    }

    public DeeploadView(Context ctx, AttributeSet attributeSet, int defStyleAttr) {
        super(ctx, attributeSet, defStyleAttr);
    }

    /**
     * Inflation must come before `init()`, because `init()` finds its child views by ID inside the
     * inflated layout attached to this view.
     */
    public DeeploadView(AppContext context) {
        super(context);
        LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_deepload, this, true);
        init();
    }

    /**
     * Reads `mStyle` and `mNode` from the superclass, so both must already be set by
     * `super(context)`. `mNode.getExtras()` is dereferenced here without a null check.
     */
    private void init() {
        boolean isLandscape = Application.isLandscape(mActivity);
        this.setBackgroundColor(SystemHelper.parseColor(mStyle.getContentBackgroundColor(isLandscape), "#FFFFFF"));

        String contentBackgroundImage = mStyle.getContentBackgroundImage(isLandscape);
        if (contentBackgroundImage != null) {
            ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
            StyleHelper.setImage(mActivity, backgroundImage, contentBackgroundImage, AFScaleType.scaleAspectFill);
            backgroundImage.setVisibility(VISIBLE);
        }

        TextView subTitle = (TextView) findViewById(R.id.container_title);
        // `getNullable` substitutes an empty string when the node has no subtitle.
        subTitle.setText(SystemHelper.getNullable(mNode.getExtras().getSubTitle(), ""));
        TypefaceManager.setTypeface(subTitle, mStyle.getPreviewSubtitleFont(isLandscape));
        mActivity.getSystemHelper().setFontSize(subTitle, StyleHelper.getPreviewSubTitleFontSize(mActivity, mStyle, isLandscape));
        subTitle.setTextColor(SystemHelper.parseColor(mStyle.getPreviewSubtitleForegroundColor(isLandscape), "#000000"));
        subTitle.setGravity(EnumConverter.getGravity(mStyle.getPreviewSubtitleScaleType(isLandscape)));
        subTitle.setVisibility(VISIBLE);

        buttonLeft = (Button)findViewById(R.id.buttonLeft);
        buttonRight = (Button)findViewById(R.id.buttonRight);
        statusText = (TextView) findViewById(R.id.statusText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarCircle = (ProgressBar) findViewById(R.id.progressBarCircle);

        // The variable holds the preview foreground colour, which tints the linear progress bar.
        // When the style has none, the bar keeps its default drawable.
        String contentBackgroundColor = mStyle.getPreviewForegroundColor(isLandscape);
        if (contentBackgroundColor != null) {
            // From API 21 the progress is tinted through a tint list. Older versions colour the
            // progress drawable with MULTIPLY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressTintList(ColorStateList.valueOf(SystemHelper.parseColor(contentBackgroundColor, "#00FF00")));
                progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
            } else {
                progressBar.getProgressDrawable().setColorFilter(SystemHelper.parseColor(contentBackgroundColor, "#00FF00"), PorterDuff.Mode.MULTIPLY);
            }
        }
        String contentLoadingSpinnerColor = mStyle.getContentLoadingSpinnerColor(isLandscape);
        if (contentLoadingSpinnerColor != null) {
            // Unlike the linear bar, the spinner is coloured with `MULTIPLY` on every API level.
            progressBarCircle.getIndeterminateDrawable().setColorFilter(SystemHelper.parseColor(contentLoadingSpinnerColor, "#333333"),
                    PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onUpdateComplete(AFNode node, AFDefaultAction action) {
        mNode = node;
        boolean isLandscape = Application.isLandscape(mActivity);
        int i = 0;
        // Set when an ok button gets wired, not when it is clicked. It decides whether the crawl
        // starts automatically.
        boolean okPressed = false;
        Button button;

        for (final AFNode subNode : node.getNodes()) {
            if (i == 0) {
                button = buttonLeft;
            } else {
                button = buttonRight;
            }
            button.setVisibility(Button.VISIBLE);

            button.setText(subNode.getPreview());
            TypefaceManager.setTypeface(button, mStyle.getPreviewFont(isLandscape));
            mActivity.getSystemHelper().setFontSize(button, StyleHelper.getPreviewFontSize(mActivity, mStyle, isLandscape));
            String backColor = mStyle.getPreviewBackgroundColor(isLandscape);
            if (backColor != null) {
                button.setBackgroundColor(SystemHelper.parseColor(backColor, "#00000000"));
            }
            String previewBackgroundImage = mStyle.getPreviewBackgroundImage(isLandscape);
            if (previewBackgroundImage != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // With no backend service the image is skipped, and the colour set above stays
                    // as the background.
                    BackendService backendService = mActivity.getBackendService(null);

                    if (backendService != null) {
                        // `button` is reassigned on each pass, so the callback needs its own final
                        // reference to the button it belongs to.
                        final Button imageButton = button;
                        backendService.getImageManager().getImage(new ImageOptions(previewBackgroundImage, ImageOptions.DeliveryMode.opportunistic), new ImageManager.ImageCallback() {
                            @Override
                            public void gotImage(final Bitmap bitmap) {
                                if (bitmap != null) {
                                    // The thread the callback runs on is not assumed, so the
                                    // background change is posted to the UI thread. When the
                                    // bitmap arrives it replaces any background colour set above.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // `setBackground` needs API 16, so the inner check
                                            // repeats the outer one inside the runnable.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                imageButton.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void gotRedirect(String url) {
                            }
                        });
                    }
                }
            }
            button.setTextColor(SystemHelper.parseColor(mStyle.getPreviewForegroundColor(isLandscape), "#000000"));

            String purpose = subNode.getExtras().getNodePurpose();
            boolean handled = false;
            // Only the purposes "cancel" and "ok" get a button. Any other sub-node leaves its
            // button hidden.
            if ("cancel".equals(purpose)) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
                handled = true;
            } else if ("ok".equals(purpose)) {
                okPressed = true;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadAll();
                    }
                });
                handled = true;
            }
            // The decrement cancels the increment below, so the next sub-node reuses the same
            // button and makes it visible again.
            if (!handled) {
                button.setVisibility(Button.GONE);
                i--;
            }
            i++;
            // Stops after two buttons are wired, so later sub-nodes are ignored.
            if (i > 1) {
                break;
            }
        }
        // With no ok button the crawl begins at once, posted to the UI thread.
        if (!okPressed) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadAll();
                }
            });
        }
    }

    /**
     * Does nothing while a task exists, so pressing ok twice starts only one crawl.
     */
    private void loadAll() {
        if (task == null) {
            loadUrls.clear();
            loadUrls.add(getResources().getString(R.string.start_url));
            // One URL is known at this point. `URLLoader` raises the maximum as it finds more.
            progressBar.setMax(1);
            progressBar.setProgress(0);
            progressBarCircle.setVisibility(VISIBLE);
            URLLoader loader = new URLLoader();
            // The string argument is not read by `doInBackground`.
            task = loader.execute("");
        }
    }

    /**
     * `cancel(true)` may interrupt the worker, and the loader also checks `isCancelled()` before
     * each fetch. The activity is finished even when no task was running.
     */
    private void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        mActivity.finish();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Runs three phases in turn: node crawl, images, web data. `i` and `count` are fields, and
     * each posted runnable reads them when it runs, not when it is posted. The shown numbers can
     * therefore be ahead of the step that posted them.
     */
    private class URLLoader extends AsyncTask<String, Integer, Boolean> {
        private int i = 0;
        private int count = 0;

        private List<String> parseHTML(String html) {
            List<String> urls = new ArrayList<>();
            Pattern p = Pattern.compile("(\"https?://.*?\")|('https?://.*?')");
            Matcher m = p.matcher(html);
            while (m.find()) {
                String s = m.group();
                // Drops the opening and closing quote characters captured by the pattern.
                urls.add(s.substring(1, s.length() - 1));
            }
            p = Pattern.compile("(\"af://showNode/.*?\")|('af://showNode/.*?')");
            m = p.matcher(html);
            while (m.find()) {
                String s = m.group();
                urls.add(s.substring(1, s.length() - 1));
            }
            return urls;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // `count` starts at the queue size and rises with each added URL, so the progress
            // maximum follows the number of known nodes.
            i = 0;
            count = loadUrls.size();
            List<String> images = new ArrayList<>();
            List<String> webUrls = new ArrayList<>();
            BackendService backendService = mActivity.getBackendService(null);

            if (backendService == null) return false;

            // loadUrls grows while this loop runs, and size() is re-read on every pass, so newly
            // found URLs are fetched in the same crawl. Each add is guarded by contains(), so
            // every URL is fetched once at most, and cyclic links between nodes cannot loop
            // forever. A cancelled crawl ends before its next fetch, in each phase.
            while (i < loadUrls.size()) {
                if (isCancelled()) return false;
                String url = loadUrls.get(i);
                // Incremented before the fetch, so the log shows a 1-based position, e.g. "1/1"
                // for the start URL.
                i++;
                // A synchronous fetch on this worker thread. A null node adds no URLs but still
                // advances progress.
                AFNode node = backendService.getNodeManager().getNodeSync(new NetworkOptions(url));
                if (node != null) {
                    Logger.d(i + "/" + count + " URL loaded: " + url);
                    // A sub-node adds its own URL, plus its default-action parameter when that
                    // action is `loadMore`.
                    for (AFNode subNode : node.getNodes()) {
                        String subUrl = subNode.getUrl();
                        if (subUrl != null && subUrl.length() > 0) {
                            if (!loadUrls.contains(subUrl)) {
                                loadUrls.add(subUrl);
                                count++;
                            }
                        }
                        AFExtras extras = subNode.getExtras();
                        if (extras.getDefaultAction() == AFDefaultAction.loadMore) {
                            subUrl = extras.getDefaultActionParameter();
                            if (subUrl != null && subUrl.length() > 0) {
                                if (!loadUrls.contains(subUrl)) {
                                    loadUrls.add(subUrl);
                                    count++;
                                }
                            }
                        }
                    }
                    // Takes the URL values of the node's sub-node map. Empty and null entries are
                    // skipped.
                    for (String subNodeUrl : node.getSubNodes().values()) {
                        if (subNodeUrl != null && subNodeUrl.length() > 0) {
                            if (!loadUrls.contains(subNodeUrl)) {
                                loadUrls.add(subNodeUrl);
                                count++;
                            }
                        }
                    }
                    // Child URLs found in the node's events are queued the same way.
                    for (String childUrl : StyleHelper.getChildUrls(node.getEvents())) {
                        if (childUrl != null && childUrl.length() > 0) {
                            if (!loadUrls.contains(childUrl)) {
                                loadUrls.add(childUrl);
                                count++;
                            }
                        }
                    }

                    // A preview beginning with "http" counts as an image URL. Other previews are
                    // ignored.
                    String previewImage = node.getPreview();

                    if (previewImage != null && previewImage.startsWith("http")) {
                        Logger.d("Preview image found");

                        if (!images.contains(previewImage)) {
                            images.add(previewImage);
                        }
                    }
                    // Every layout in the store is scanned after each node. The `contains()` check
                    // keeps each image-layer value once, and unlike previews it only needs to be
                    // non-empty.
                    LayoutStore layoutStore = backendService.getLayoutStore();

                    for (String name : layoutStore.getLayoutNames()) {
                        for (Layer layer : layoutStore.getLayout(name).getLayers()) {
                            if (layer.getType() == de.syreren.layers.enums.LayerType.image) {
                                String layoutImage = layer.getValue();

                                if (layoutImage != null && layoutImage.length() > 0) {
                                    if (!images.contains(layoutImage)) {
                                        Logger.d("Preview layout image found");
                                        images.add(layoutImage);
                                    }
                                }
                            }
                        }
                    }

                    // preview data image
                    JSON previewData = node.getPreviewData();

                    // Each key is expected to map to an object. A `JSONException` for one key is
                    // logged and the loop moves on to the next key.
                    if (previewData.toJSONObject() != null) {
                        JSONObject previewDataO = previewData.toJSONObject();
                        //noinspection unchecked
                        Iterator<String> keys = previewDataO.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                JSONObject jo = previewDataO.getJSONObject(key);
                                if (jo.has("value")) {
                                    String picture = jo.getString("value");

                                    if (picture != null && picture.startsWith("http")) {
                                        if (!images.contains(picture)) {
                                            Logger.d("Preview data image found");
                                            images.add(picture);
                                        }
                                    }
                                }
                                // `showNode` entries in the action array queue their `param` as a
                                // node URL, which joins this same crawl.
                                if (jo.has("action")) {
                                    JSONArray actions = jo.getJSONArray("action");
                                    for (int j=0;j < actions.length();j++) {
                                        JSONObject action = actions.getJSONObject(j);
                                        if (action.has("action") && "showNode".equals(action.getString("action"))) {
                                            if (action.has("param")) {
                                                String subUrl = action.getString("param");
                                                if (subUrl != null && subUrl.length() > 0) {
                                                    if (!loadUrls.contains(subUrl)) {
                                                        loadUrls.add(subUrl);
                                                        count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.e("JSON error in preview data.", e);
                            }
                        }
                    }
                    if (node.getViewType() == AFViewType.webViewFromSource) {
                        String content = node.getContent();

                        List<String> htmlUrls = parseHTML(content);

                        for (String htmlUrl : htmlUrls) {
                            if (htmlUrl != null && htmlUrl.startsWith("http")) {
                                if (!webUrls.contains(htmlUrl)) {
                                    Logger.d("Web View URL found");
                                    webUrls.add(htmlUrl);
                                }
                            } else if (htmlUrl != null && htmlUrl.startsWith("af://showNode/")) {
                                htmlUrl = htmlUrl.substring(14);
                                if (!loadUrls.contains(htmlUrl)) {
                                    loadUrls.add(htmlUrl);
                                    count++;
                                }
                            }
                        }
                    }
                }
                publishProgress(i);
                // Re-reads the progress maximum each time, because `count` may have grown while
                // processing this node.
                mActivity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        statusText.setText("Nodes\n" + i + "/" + count);
                        progressBar.setMax(count);
                        progressBar.setProgress(i);
                    }
                });
            }
            // Resets the counters for the image phase. The bar's maximum becomes the image count
            // before any image is fetched.
            i = 0;
            count = images.size();
            mActivity.runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    statusText.setText("Nodes\n" + i + "/" + count);
                    progressBar.setMax(count);
                    progressBar.setProgress(i);
                }
            });
            // Images are fetched one at a time in high-quality mode, in the order they were found.
            for (String image : images) {
                if (isCancelled()) return false;
                // load image
                backendService.getImageManager().getImageSync(new ImageOptions(image, ImageOptions.DeliveryMode.highQuality));
                i++;
                publishProgress(i);
                mActivity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        statusText.setText("Images\n"+ i + "/" + count);
                        // Only the progress changes here, since the maximum was set before the
                        // loop.
                        progressBar.setProgress(i);
                    }
                });
            }
            i = 0;
            // The web phase reuses the same counters, reset to the number of web URLs collected
            // from HTML.
            count = webUrls.size();
            mActivity.runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    statusText.setText("Nodes\n" + i + "/" + count);
                    progressBar.setMax(count);
                    progressBar.setProgress(i);
                }
            });
            for (String webUrl : webUrls) {
                if (isCancelled()) return false;
                // load web data
                backendService.getWebManager().getData(new NetworkOptions(webUrl));
                i++;
                publishProgress(i);
                mActivity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        statusText.setText("Web\n"+ i + "/" + count);
                        progressBar.setProgress(i);
                    }
                });
            }
            // The activity is finished only after all three phases have run. With no backend
            // service, the early return above leaves it open; cancel() has finished it already.
            mActivity.finish();

            // Reached only after all three phases ran without cancellation.
            return true;
        }
    }
}
