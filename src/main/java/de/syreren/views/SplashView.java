/*
 * Shows the splash screen while the root node loads, then opens that node. The constructor picks
 * the fit or normal layout from a resource flag, shows the splash image remembered in shared
 * preferences along with one of three spinner sizes, and records the start time. getRootNode
 * starts a NodeTask for a custom root URL from preferences, or for the built-in start URL. If a
 * custom URL fails, onUpdateFailed retries once with the start URL. onUpdateComplete saves the
 * splash settings for the next launch, waits out the minimum display time, shows the node, sets up
 * tracking and finishes the activity.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.tasks.NodeTask;
import de.syreren.tasks.PriorityAsyncTask;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.ShowNodeContext;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SplashView extends AFView {

    /**
     * Time in milliseconds when the splash was created; the minimum display time is measured from
     * it.
     */
    private long blockUntil;

    public SplashView(Context ctx) {
        super(ctx);
    }

    public SplashView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SplashView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public SplashView(AppContext context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The resource flag is compared case-insensitively, so "TRUE" also selects the fit layout.
        if (getResources().getString(R.string.splash_fit).equalsIgnoreCase("true")) {
            inflater.inflate(R.layout.view_splash_fit, this, true);
        } else {
            inflater.inflate(R.layout.view_splash, this, true);
        }

        String splashUrl = SystemHelper.GetSharedPrefString(mActivity,
                "afSplashScreenUrl", null);
        blockUntil = new Date().getTime();
        if (splashUrl != null) {
            ImageView image = (ImageView) findViewById(R.id.image);
            StyleHelper.setImage(mActivity, image, splashUrl, null);
        }

        // Only "small", "medium" or "large", in any case, make a spinner visible; any other value
        // shows none.
        String spinner_size = getResources().getString(R.string.splash_spinner_size).toLowerCase(Locale.UK);

        if("small".equals(spinner_size)) {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBarSmall);
            spinner.setVisibility(VISIBLE);
        }

        if("medium".equals(spinner_size)) {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBarMedium);
            spinner.setVisibility(VISIBLE);
        }

        if("large".equals(spinner_size)) {
            ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBarLarge);
            spinner.setVisibility(VISIBLE);
        }
    }

    /**
     * Any exception here shows the no-network error page instead of the node.
     */
    @Override
    public void onUpdateComplete(final AFNode node, AFDefaultAction action) {

        try {

            if (mActivity != null) {

                // -1 stands for no minimum, and it is stored even then.
                int splashMinSeconds = SystemHelper.getNullable(node.getExtras().getContext().getSplashMinSeconds(), -1);
                SystemHelper.PutSharedPrefLong(mActivity, "afSplashScreenMinSeconds",
                        splashMinSeconds);

                final String splashUrl = node.getStyle()
                        .getContentSplashScreenImage(false);
                // Stored so the constructor of the next splash can show this image right away.
                if (splashUrl != null) {
                    SystemHelper.PutSharedPref(mActivity,
                            "afSplashScreenUrl", splashUrl);
                }

                // With no minimum (-1) the wait is 2 seconds. If 0.5 s have passed since
                // blockUntil, waitMills = 2000 + blockUntil - now = 1500. A minimum of 0 gives a
                // negative value, so there is no wait.
                long waitMills = splashMinSeconds < 0 ? 2 : splashMinSeconds;
                waitMills *= 1000;
                waitMills += blockUntil;
                waitMills -= new Date().getTime();

                if (waitMills > 0) {

                    // The new image is swapped in only when time is left for it to be seen.
                    if (splashUrl != null) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null) {
                                    ImageView image = (ImageView) findViewById(R.id.image);
                                    StyleHelper.setImage(mActivity, image,
                                            splashUrl, null);
                                }
                            }
                        });
                    }

                    // An interruption is ignored, so the splash simply ends early.
                    try {
                        Thread.sleep(waitMills);
                    } catch (Exception e) {
                    }
                }

                mActivity.showNode(ShowNodeContext.builder().node(node).callback(this).container(new MergeContainer(mStyle, new JSONObject())).build());

                String googleTrackerId = node.getExtras().getContext().getGoogleTrackerId();
                boolean trackUser =  node.getExtras().getContext().getTrackUser();
                boolean anonymizeTrackingIP = node.getExtras().getContext().getSettingAnonymizeTrackingIP();

                Application.setupTracker(googleTrackerId, trackUser, anonymizeTrackingIP);

                // Runs after the node is shown and tracking is set up, and before this activity
                // finishes.
                Application.initAfterRootNode(mActivity, node);

                mActivity.finish();
            }
        } catch(Exception e) {
            Application.showErrorPage(this, mActivity.getString(R.string.noNetworkConnection), false);
            Logger.e("Error in On Update Complete", e);
        }

    }

    /**
     * Set by getRootNode only for a custom root URL. It is cleared before the retry, so a second
     * failure shows the error page.
     */
    private boolean tryAgain = false;

    @Override
    public void onUpdateFailed(AFDefaultAction action) {
        if (tryAgain) {
            tryAgain = false;
            mNode = new AFNode(getResources().getString(R.string.start_url));
            NodeTask task = new NodeTask(this, mActivity, getResources().getString(R.string.start_url), null, true);
            task.executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        } else {
            Application.showErrorPage(this, mActivity.getString(R.string.noNetworkConnection), false);
            Logger.e("On Update Failed");
        }
    }

    public void getRootNode() {

        // A missing or empty custom URL falls back to the start URL and leaves tryAgain unset.
        // mNode gets the URL after prepareUrl, while the task receives the unprepared URL.
        String rootUrl = SystemHelper.GetSharedPrefString(mActivity, "AFCustomRootUrl", null);
        if (rootUrl == null || rootUrl.length() == 0) {
            rootUrl = getResources().getString(R.string.start_url);
        } else {
            tryAgain = true;
        }

        mNode = new AFNode(mActivity.getSystemHelper().prepareUrl(mActivity, rootUrl));
        NodeTask task = new NodeTask(this, mActivity, rootUrl, null, false);
        task.executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
    }

}
