package de.syreren;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import de.syreren.utils.CookieStore;
import de.syreren.utils.SystemHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, against the backend stand-in on a free port: the host's
 * part that Robolectric leaves out (binding BackendService, starting the activities the app asks
 * for) is done here, nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected Activity current;
    protected final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0, new File("stubs/backend/content"));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // an installed app is signed; this one has no certificates
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        // and a device has its id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a new process keeps no cookies of an earlier one
        CookieStore.getInstance().getCookieStore().removeAll();
        BackendService service = Robolectric.setupService(BackendService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackendService.class), service.onBind(null));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The controller of the screen in front. */
    protected ActivityController<? extends Activity> controller() {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == current) {
                return controller;
            }
        }
        return null;
    }

    /** Starts the launcher activity with the root url of the given content file. */
    protected NodeActivity launch(String path) {
        SystemHelper.PutSharedPref(RuntimeEnvironment.getApplication(), "AFCustomRootUrl", server.getBaseUrl() + path);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        follow(intent, NodeActivity.class);
        return (NodeActivity) current;
    }

    private void follow(Intent intent, Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        current = controller.get();
    }

    /** Runs the main looper and follows each started activity until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(NodeActivity.class.getName())) {
                follow(next, NodeActivity.class);
                continue;
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; screen shows: " + texts(current.getWindow().getDecorView()));
    }

    /** Waits until the current screen shows the text. */
    protected void waitForText(final String text) throws Exception {
        waitFor(() -> texts(current.getWindow().getDecorView()).contains(text));
    }

    /** The first view of the type in the tree, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
