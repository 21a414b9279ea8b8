package de.syreren;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import backend.BackendServer;
import de.syreren.utils.SystemHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the action tests: the user taps the layers of the example content in
 * stubs/backend/content/actions/, whose actions run through AFEventHandling.
 */
public abstract class ActionTest extends AppTest {

    /** Starts the app on the content file and waits for its screen to show the text. */
    protected NodeActivity open(String path, String text) throws Exception {
        launch(path);
        waitForText(text);
        return (NodeActivity) current;
    }

    /** Waits for the text and taps what shows it: the click overlay of its layer, or the view itself. */
    protected void tap(String text) throws Exception {
        waitForText(text);
        View view = find(current.getWindow().getDecorView(),
                found -> found instanceof TextView && text.equals(((TextView) found).getText().toString()));
        while (!view.hasOnClickListeners()) {
            ViewGroup parent = (ViewGroup) view.getParent();
            View overlay = parent.getChildAt(parent.getChildCount() - 1);
            view = overlay.getClass() == View.class && overlay.hasOnClickListeners() ? overlay : parent;
        }
        view.performClick();
    }

    /** Waits for a web page with the link and taps it: the web view hands the url to its client. */
    protected void tapLink(String href) throws Exception {
        Predicate<View> page = view -> view instanceof WebView
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains("href=\"" + href + "\"");
        waitFor(() -> find(current.getWindow().getDecorView(), page) != null);
        WebView view = (WebView) find(current.getWindow().getDecorView(), page);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
    }

    private static View find(View view, Predicate<View> condition) {
        if (condition.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** As on a device, the screen below comes back to the front when the current one closes. */
    protected void followBack() throws Exception {
        waitFor(() -> current.isFinishing());
        while (current.isFinishing()) {
            ActivityController<? extends Activity> below = null;
            for (ActivityController<? extends Activity> controller : started) {
                if (!controller.get().isFinishing()) {
                    below = controller;
                }
            }
            below.pause().resume();
            current = below.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app again from the launcher, without setting its root url. */
    protected void restart() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<NodeActivity> controller = Robolectric.buildActivity(NodeActivity.class, intent).setup();
        started.add(controller);
        current = controller.get();
    }

    protected void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Number of requests the backend received for the path. */
    protected int requests(String path) {
        int count = 0;
        for (BackendServer.Received received : server.getRequests()) {
            if (received.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    protected static String pref(String key) {
        return SystemHelper.GetSharedPrefString(RuntimeEnvironment.getApplication(), key, null);
    }
}
