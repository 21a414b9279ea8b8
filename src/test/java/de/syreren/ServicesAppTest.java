package de.syreren;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.syreren.utils.SystemHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the jobs that run beside the screens: what a device's system does for the app that
 * Robolectric only records (starting a service, an activity of a notification or intent).
 */
public abstract class ServicesAppTest extends AppTest {

    /** The last start of the app's service of this class since the previous call, null if none. */
    protected Intent startedService(Class<?> type) {
        return startedService(type, null);
    }

    /** The same for the starts with the given intent action. */
    protected Intent startedService(Class<?> type, String action) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                found = intent;
            }
        }
        return found;
    }

    /** Starts NodeActivity with the intent, as the system does for a notification's tap. */
    protected void startActivity(Intent intent) {
        started.add(Robolectric.buildActivity(NodeActivity.class, intent).setup());
        current = started.get(started.size() - 1).get();
    }

    /** Starts the launcher activity with the given root url. */
    protected void launchUrl(String url) {
        SystemHelper.PutSharedPref(RuntimeEnvironment.getApplication(), "AFCustomRootUrl", url);
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
