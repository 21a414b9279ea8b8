package de.syreren;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import de.syreren.utils.GCMIntentService;
import de.syreren.utils.SystemHelper;
import de.syreren.views.TabView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the app registers with the push url of the root context; a push message reaches
 * GCMIntentService through the broadcast receiver and shows a notification, whose tap runs the
 * message's action.
 */
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PushTest extends ServicesAppTest {

    @Test
    public void registersAndShowsPushMessage() throws Exception {
        launch("/index.json");
        waitForText("Contact form");
        waitFor(() -> !server.getPushTokens().isEmpty());
        String token = server.getPushTokens().get(0);
        assertEquals(token, SystemHelper.GetSharedPrefString(current, "gmcRegId", null));

        // the user leaves the app; GCM delivers the message as a broadcast to the app's receiver
        started.get(started.size() - 1).pause().stop();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("token", token)
                .putExtra("contentTitle", "News")
                .putExtra("contentText", "The tabs have changed.")
                .putExtra("payload", "{\"type\": \"showNode\", \"params\": \"" + server.getBaseUrl() + "/views/tabs.json\"}");
        app.sendBroadcast(message);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMIntentService.class, startedService(GCMIntentService.class)).create().handleIntent();

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("News", shadowOf(notifications.get(0)).getContentTitle().toString());
        assertEquals("The tabs have changed.", shadowOf(notifications.get(0)).getContentText().toString());

        // its tap opens the app, which starts as usual and then shows the node of the message
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        startActivity(tap);
        waitFor(() -> ((NodeActivity) current).getRootView() instanceof TabView);
    }
}
