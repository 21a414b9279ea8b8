/*
 * Each test launches the same messages content and taps one layer, then waits for the visible
 * effect: a toast, a dialog, a notification or a playing media player. Shadow state is set before
 * the tap that reads it, such as sensors, location, permissions, media info and the ringer volume.
 * The question helper waits for the latest alert dialog and checks its title and message. Actions
 * can also arrive through controller().newIntent with actionType and actionParams extras, the way
 * a notification's tap hands them over.
 */
package de.syreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dialogs and messages: a toast in front, a notification in the background that opens the app,
 * a question whose answer fires an event, location tracking without location, the accelerometer's
 * calibration and the notification sound.
 */
public class MessageActionsTest extends ActionTest {

    /**
     * The application context used to reach system services and their shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageAndQuestion() throws Exception {
        launch("/actions2/messages.json");
        tap("Say hello");
        waitForToast("Hello\nNice to see you");

        // a question without buttons is not asked
        tap("Ask nothing");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No alert dialog exists at all after tapping Ask nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap("Newsletter");
        AlertDialog dialog = question("Newsletter", "Do you want the newsletter?");
        // the first button fires the first event
        shadowOf((ListView) dialog.findViewById(R.id.list)).performItemClick(1);
        waitForToast("Subscribed.");
        // Choosing an entry also dismisses the dialog.
        assertFalse(dialog.isShowing());

        // the same action handed over by an intent, as a notification's tap does
        ShadowAlertDialog.reset();
        // The action's parameters are a JSON string with title, message and buttons; here one
        // button is given, so the question is asked.
        controller().newIntent(new Intent(app, NodeActivity.class).putExtra("actionType", "askUser")
                .putExtra("actionParams", "{\"title\":\"Welcome back\",\"message\":\"Still there?\",\"buttons\":[\"Yes\"]}"));
        question("Welcome back", "Still there?");
    }

    private AlertDialog question(String title, String message) throws Exception {
        // Waits for any alert dialog, then checks the title through the dialog's shadow and the
        // message through the view with id message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void messageInTheBackgroundIsNotifiedAndOpensTheApp() throws Exception {
        launch("/actions2/messages.json");
        // the calibration's message comes after the user has left the app
        tapLevelAndTilt();
        // Pausing and stopping the activity puts it in the background before the calibration
        // reports its result, so the message becomes a notification.
        controller().pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, carrying the calibration's text.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Level set.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent targets NodeActivity.
        assertEquals(NodeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Activity left = current;
        // Sending the content intent must bring up a different activity showing the Level layer.
        notification.contentIntent.send();
        waitFor(() -> current != left && texts(current.getWindow().getDecorView()).contains("Level"));
    }

    @Test
    public void calibration() throws Exception {
        launch("/actions2/messages.json");
        tapLevelAndTilt();
        waitForToast("Level set.");
    }

    /** Taps "Level", then the accelerometer reports the device a little tilted. */
    private void tapLevelAndTilt() throws Exception {
        // The accelerometer is registered before the tap, so the action finds a sensor to listen
        // to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        tap("Level");
        // The reading is mostly gravity on z (9.8) with small x and y parts, the little tilt the
        // calibration records.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.3f, 0.1f, 9.8f}).build());
    }

    @Test
    public void locationOffIsReported() throws Exception {
        // Permission is granted but location is disabled, so the toast shows location being off
        // rather than a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        launch("/actions2/messages.json");
        tap("Track me");
        waitForToast("Location is off.");
    }

    @Test
    public void notificationSound() throws Exception {
        // Registers the default notification sound as playable media with a duration of 500 and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can check that the Ding tap creates
        // exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the device's ringer volume is up (a ringtone plays on the ring stream)
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        launch("/actions2/messages.json");
        tap("Ding");
        // The single player must have started playing.
        waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getDataSource());
    }
}
