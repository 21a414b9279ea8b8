/*
 * Shows a preload screen made of a subtitle, up to two buttons taken from the node's children, a
 * horizontal progress bar and a spinner, all styled for the current orientation. A child with
 * purpose "ok" starts the preload when its button is clicked, and one with purpose "cancel"
 * cancels it. If no "ok" button was bound, the preload starts as soon as an update completes.
 * loadNodes creates the PreloadManager once from the node's content. loadInstantly then runs the
 * instant items on a background thread, advancing the bar per item, and on completion finishes the
 * activity, starts delayed loading and stores the node's preload hash.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.PreloadManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.AppContext;

public class PreloadView extends AFView {

    /**
     * Created by loadNodes. Once it is non-null, loading has started, so further taps on the ok
     * button do nothing.
     */
    private PreloadManager preloadManager;

    /**
     * Counts finished instant items; progressBarCircle is the spinner made visible when loading
     * begins.
     */
    private ProgressBar progressBar;
    private ProgressBar progressBarCircle;

    public PreloadView(Context ctx) {
        super(ctx);
    }

    public PreloadView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public PreloadView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public PreloadView(AppContext context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_preload, this, true);

        init();

    }

    /**
     * Applies all styling and binds the buttons. It also resets hasOk, which onUpdateComplete
     * reads to decide whether to start loading without a tap.
     */
    private void init() {

        boolean isLandscape = Application.isLandscape(mActivity);

        setBackgroundColor(SystemHelper.parseColor(
                mStyle.getContentBackgroundColor(isLandscape), "#FFFFFF"));

        String background = mStyle.getContentBackgroundImage(isLandscape);
        // The background image view is made visible only when the style names an image.
        if (background != null) {
            ImageView image = (ImageView) findViewById(R.id.backgroundImage);
            StyleHelper.setImage(mActivity, image, background, null);
            image.setVisibility(View.VISIBLE);
        }

        TextView text = (TextView) findViewById(R.id.container_title);
        // A missing subtitle shows as an empty string rather than being hidden.
        text.setText(SystemHelper.getNullable(mNode.getExtras().getSubTitle(),
                ""));
        TypefaceManager.setTypeface(text,
                mStyle.getPreviewSubtitleFont(isLandscape));
        mActivity.getSystemHelper().setFontSize(
                text,
                StyleHelper.getPreviewSubTitleFontSize(mActivity, mStyle,
                        isLandscape));
        text.setTextColor(SystemHelper.parseColor(
                mStyle.getPreviewSubtitleForegroundColor(isLandscape),
                "#000000"));
        text.setGravity(EnumConverter.getGravity(mStyle
                .getPreviewSubtitleScaleType(isLandscape)));
        text.setVisibility(View.VISIBLE);

        Button buttonLeft = (Button) findViewById(R.id.buttonLeft);
        Button buttonRight = (Button) findViewById(R.id.buttonRight);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarCircle = (ProgressBar) findViewById(R.id.progressBarCircle);

        String progressBarForeground = mStyle
                .getPreviewForegroundColor(isLandscape);
        // A custom progress drawable is built only when a preview foreground colour exists. It is
        // a rounded rectangle with radius-5 corners, clipped horizontally from the left so its
        // width follows the progress, drawn over the platform's horizontal progress background.
        if (progressBarForeground != null) {

            float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };

            ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
                    roundedCorners, null, null));
            pgDrawable.getPaint().setColor(
                    SystemHelper.parseColor(progressBarForeground, "#00FF00"));
            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(progress);
            progressBar.setBackgroundDrawable(mActivity.getResources()
                    .getDrawable(android.R.drawable.progress_horizontal));
        }

        String loadingSpinnerColor = mStyle
                .getContentLoadingSpinnerColor(isLandscape);
        if (loadingSpinnerColor != null) {
            // Tints the spinner by multiplying its drawable with the colour, falling back to
            // #333333 if the value can't be parsed.
            progressBarCircle
                    .getIndeterminateDrawable()
                    .setColorFilter(
                            SystemHelper.parseColor(loadingSpinnerColor,
                                    "#333333"), PorterDuff.Mode.MULTIPLY);
        }

        // count is the number of buttons filled so far: the first recognised child takes the left
        // button, the second takes the right one, and the loop stops after two. A child with any
        // other purpose hides the button it was given and undoes the increment, so the next child
        // reuses that button. For example, children [ok, other, cancel] put ok on the left, hide
        // the right button for other, then show cancel on the right.
        int count = 0;
        hasOk = false;
        for (final AFNode node : mNode.getNodes()) {

            final Button button = count == 0 ? buttonLeft : buttonRight;

            button.setVisibility(View.VISIBLE);
            button.setText(node.getPreview());
            TypefaceManager.setTypeface(button, mStyle.getPreviewFont(isLandscape));
            mActivity.getSystemHelper().setFontSize(
                    button,
                    StyleHelper.getPreviewFontSize(mActivity, mStyle,
                            isLandscape));

            String backgroundColor = mStyle.getPreviewBackgroundColor(isLandscape);
            if (backgroundColor != null) {
                // The fallback is fully transparent, used when the colour can't be parsed.
                button.setBackgroundColor(SystemHelper.parseColor(
                        backgroundColor, "#00000000"));
            }

            String backgroundImage = mStyle.getPreviewBackgroundImage(isLandscape);

            // The image is fetched only from API 16 up, because View.setBackground(Drawable) needs
            // that level. The bitmap is applied inside runOnUiThread, and only while mActivity is
            // still set.
            if (backgroundImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                BackendService backendService = mActivity.getBackendService(null);

                if (backendService != null) {

                    backendService.getImageManager().getImage(new ImageOptions(
                            backgroundImage,
                            ImageOptions.DeliveryMode.opportunistic),
                            new ImageManager.ImageCallback() {

                                @Override
                                public void gotImage(final Bitmap bitmap) {

                                    if (bitmap != null) {


                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mActivity != null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        button.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
                                                    }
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

            // Button text uses the same preview foreground colour that tints the progress bar,
            // with black as the fallback.
            button.setTextColor(SystemHelper.parseColor(
                    mStyle.getPreviewForegroundColor(isLandscape), "#000000"));

            String purpose = node.getExtras().getNodePurpose();

            if ("cancel".equals(purpose)) {

                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancel();
                    }

                });

            } else if ("ok".equals(purpose)) {

                // Records that an ok button exists, so onUpdateComplete leaves starting the
                // preload to the user's tap.
                hasOk = true;

                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadNodes();
                    }

                });

            } else {
                button.setVisibility(View.GONE);
                count--;

            }

            count++;
            if (count > 1)
                break;
        }

    }

    /**
     * True only when init bound an ok button.
     */
    private boolean hasOk;

    /**
     * Replaces the node. Without an ok button the preload starts at once on the UI thread;
     * otherwise it waits for the tap.
     */
    @Override
    public void onUpdateComplete(AFNode node, AFDefaultAction action) {

        mNode = node;

        if (!hasOk) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadNodes();
                }
            });
        }
    }

    private void loadNodes() {
        if (preloadManager == null) {
            // A node without content yields an empty JSON object string for the manager.
            preloadManager = new PreloadManager(SystemHelper.getNullable(
                    mNode.getContent(), "{}"), mActivity);

            loadInstantly();
        }
    }

    /**
     * The bar's maximum is the instant-item count, and each per-item callback adds 1 on the UI
     * thread. For example, four items give a maximum of 4, and four callbacks fill the bar.
     */
    private void loadInstantly() {

        int count = preloadManager.getInstantlyCount();

        progressBar.setMax(count);
        progressBar.setProgress(0);

        progressBarCircle.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (mActivity != null) {

                    boolean complete = preloadManager
                            .loadInstantly(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            progressBar.setProgress(progressBar
                                                    .getProgress() + 1);
                                        }

                                    });
                                }
                            });
                    // Only a completed instant load closes the activity, starts delayed loading,
                    // and stores the node's preload hash (an empty string if none) under the node
                    // URL plus "_preloadHash".
                    if (complete) {

                        mActivity.finish();

                        preloadManager.loadDelayed();

                        final String hashKey = mNode.getUrl() + "_preloadHash";

                        SystemHelper.PutSharedPref(mActivity, hashKey,
                                SystemHelper.getNullable(mNode.getExtras()
                                        .getPreloadUrlHash(), ""));

                    }
                }

            }
        }).start();
    }

    /**
     * Stops the manager only if loading has started, but finishes the activity in either case.
     */
    private void cancel() {

        if (preloadManager != null) {

            preloadManager.cancel();

        }

        mActivity.finish();

    }

    /**
     * Reports every back press as handled, so back never leaves the preload screen through the
     * default handling.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

}
