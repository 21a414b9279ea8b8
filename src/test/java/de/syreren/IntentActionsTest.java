/*
 * Checks that buttons of a form and links of a web page start the expected intent for another app.
 * Each test launches a node and taps a button or link. It then takes the next started activity
 * from the Robolectric shadow with nextStarted and compares action, data and extras in
 * assertStarted or assertMail. The shadow package manager lets a test install a mail composer or
 * another package, which changes what the app starts. Without a mail activity a dialog is shown
 * instead. nextStarted consumes the queue of started activities, so each expected intent is read
 * once, in the order of the taps.
 */
package de.syreren;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Actions that hand over to another app: buttons of a form and links of a web page start the
 * intent of the dialer, mail app, browser, maps, calendar, share target, Facebook and the store.
 */
public class IntentActionsTest extends ActionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Packages and filters added through this shadow change what the app can resolve for the rest
     * of the test.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    @Test
    public void dialerBrowserMapsAndStore() throws Exception {
        launch("/actions2/intents.json");
        tap("Call");
        assertStarted(Intent.ACTION_DIAL, "tel:+49301234567");
        tap("Website");
        assertStarted(Intent.ACTION_VIEW, "https://example.org/news");
        // decimal commas become dots, latitude first
        tap("Route");
        assertStarted(Intent.ACTION_VIEW, "google.navigation:q=52.52,13.40");
        tap("Rate the app");
        assertStarted(Intent.ACTION_VIEW, "market://details?id=de.syreren");
    }

    @Test
    public void facebookAppElseSite() throws Exception {
        launch("/actions2/intents.json");
        tap("Facebook");
        assertStarted(Intent.ACTION_VIEW, "https://www.facebook.com/syreren");

        // Once this package is installed, the same button switches from the web address to the
        // app's own scheme.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        packages.installPackage(facebook);
        tap("Facebook");
        assertStarted(Intent.ACTION_VIEW, "fb://page/syreren");
    }

    @Test
    public void mailDraftsGoToTheMailApp() throws Exception {
        // A mail draft needs an activity that handles ACTION_SENDTO with mailto. assertMail also
        // requires the intent to be aimed at that composer's package.
        installMailApp();
        launch("/actions2/intents.json");
        tap("Mail us");
        assertMail(nextStarted(), new String[]{"info@example.org"}, "Question", "Hi");

        // the form's content is the draft, filled with the form's data
        tap("Mail the form");
        assertMail(nextStarted(), new String[]{"erika@example.org"}, "Greetings", "Hello from Erika.");

        // a layered screen's draft is the action's parameter, filled with the screen's data
        launch("/actions2/mail.json");
        // Waiting for the shown value means the screen's data is there before the draft is filled
        // from it.
        waitForText("4");
        tap("Rate us by mail");
        assertMail(nextStarted(), new String[]{"info@example.org", "office@example.org"}, "Rating", "I give 4 stars.");
    }

    /**
     * The composer component plus a SENDTO filter on the mailto scheme is the least the package
     * manager needs to resolve a mail intent.
     */
    private void installMailApp() {
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mailer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailer, filter);
    }

    @Test
    public void mailWithoutMailAppSaysSo() throws Exception {
        launch("/actions2/intents.json");
        tap("Mail us");
        // With no composer registered, the app shows a dialog with the no_mail_client_found
        // message and starts nothing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(current.getString(R.string.no_mail_client_found), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(current).getNextStartedActivity());

        // recreated by the system, the dialog has lost its draft and closes
        current = controller().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("selectMailer"));
    }

    @Test
    public void calendarEntry() throws Exception {
        launch("/actions2/intents.json");
        // a date the action cannot read starts nothing
        tap("Remind me later");
        // Running posted work first means that a late start would show up here, so the null check
        // is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(current).getNextStartedActivity());

        tap("Remind me");
        Intent event = nextStarted();
        // The expected millis are these local times read in the JVM's default zone with the same
        // pattern, so the app's beginTime and endTime must be read in that zone too.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Open day", event.getStringExtra("title"));
        assertEquals("Berlin", event.getStringExtra("eventLocation"));
        assertEquals(format.parse("20250301T100000").getTime(), event.getLongExtra("beginTime", 0));
        assertEquals(format.parse("20250301T120000").getTime(), event.getLongExtra("endTime", 0));
    }

    @Test
    public void shareTextAndFile() throws Exception {
        // The leaflet is written to external storage, which is read at the end of the test, so
        // write permission is granted before launch.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch("/actions2/intents.json");
        tap("Share");
        Intent text = nextStarted();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("Visit the open day", text.getStringExtra(Intent.EXTRA_TEXT));

        // the file is downloaded and handed over through the app's file provider
        tap("Share the leaflet");
        Intent file = nextStarted();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        // startsWith lets the type carry parameters after text/plain; the message shows the actual
        // type on failure.
        assertTrue(file.getType(), file.getType().startsWith("text/plain"));
        Uri uri = file.getData();
        assertEquals("de.syreren.fileprovider", uri.getAuthority());
        // the provider's "external" path is the external storage
        File shared = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external".length()));
        assertEquals("Open day: 1 March, 10 to 12.\n", new String(Files.readAllBytes(shared.toPath()), "UTF-8"));
    }

    @Test
    public void linksOfAPage() throws Exception {
        // The mailto link below resolves only because the composer is registered.
        installMailApp();
        launch("/actions2/links.json");
        tapLink("tel:+49301234567");
        assertStarted(Intent.ACTION_DIAL, "tel:+49301234567");
        // a mailto link's address, subject and body
        tapLink("mailto:info@example.org/Open%20day/See%20you");
        assertMail(nextStarted(), new String[]{"info@example.org"}, "Open day", "See you");
        tapLink("af://openBrowser/https%3A%2F%2Fexample.org%2Fmap");
        assertStarted(Intent.ACTION_VIEW, "https://example.org/map");
        // a link whose parameter part is only the cache-busting suffix still runs its action
        tapLink("af://rating/_=1718000000");
        assertStarted(Intent.ACTION_VIEW, "market://details?id=de.syreren");

        // no app for it: the user is told
        shadowOf(app).checkActivities(true);
        tapLink("tel:+49301234567");
        waitForToast(current.getString(R.string.actionNotPossible));
    }

    /** Waits for the next activity the app starts (waitFor would take it). */
    private Intent nextStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each found intent is consumed.
        // The looper runs on each pass, for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // fail throws, so the null return after it is only there for the compiler.
        fail("no activity started");
        return null;
    }

    private void assertStarted(String action, String data) throws Exception {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * The recipients are compared as an ordered array, so the draft must list the addresses in the
     * order given.
     */
    private static void assertMail(Intent mail, String[] to, String subject, String body) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("org.example.mail", mail.getPackage());
        assertArrayEquals(to, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
