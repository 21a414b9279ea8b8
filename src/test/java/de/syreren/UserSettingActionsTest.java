/*
 * Tests of the user setting actions: each opens actions/settings.json with open, taps layers that
 * run an action, and polls the preference through pref until the effect shows. List settings are
 * stored serialized and read back with SystemHelper.deserializeFromString. The root url test
 * restarts the app to see the new start node. The send test reads the body that the backend
 * received.
 */
package de.syreren;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import de.syreren.utils.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The user setting actions, run by taps on the layers of actions/settings.json; the settings are
 * the app's preferences.
 */
public class UserSettingActionsTest extends ActionTest {

    private static final String SETTINGS = "/actions/settings.json";

    @Test
    public void setAndDeleteUserSetting() throws Exception {
        open(SETTINGS, "Set color");
        // without "=" there is no value to set
        tap("Set without value");
        // The earlier tap has no visible effect to wait for, so only this tap's result is awaited;
        // shape is still unset after both taps.
        tap("Set color");
        waitFor(() -> "red".equals(pref("color")));
        assertNull(pref("shape"));
        tap("Delete color");
        waitFor(() -> pref("color") == null);
    }

    @Test
    public void addAndRemoveFromUserSetting() throws Exception {
        open(SETTINGS, "Add apple");
        tap("Add apple");
        // Each add appends in order and remove drops only the named entry: [apple], then [apple,
        // pear], then [pear].
        waitFor(() -> Arrays.asList("apple").equals(SystemHelper.deserializeFromString(pref("fruits"))));
        tap("Add pear");
        waitFor(() -> Arrays.asList("apple", "pear").equals(SystemHelper.deserializeFromString(pref("fruits"))));
        tap("Remove apple");
        waitFor(() -> Arrays.asList("pear").equals(SystemHelper.deserializeFromString(pref("fruits"))));
    }

    @Test
    public void incrementAndDecrementUserSetting() throws Exception {
        open(SETTINGS, "Count up");
        tap("Count up");
        // count starts unset, so count up gives 1; up by five gives 6; count down gives 5.
        waitFor(() -> "1".equals(pref("count")));
        tap("Count up by five");
        waitFor(() -> "6".equals(pref("count")));
        tap("Count down");
        waitFor(() -> "5".equals(pref("count")));
    }

    @Test
    public void setAndClearCustomRootUrl() throws Exception {
        open(SETTINGS, "Set root url");
        tap("Set root url");
        // Only the end of the url is compared, because the stored value starts with the test
        // server's base url.
        waitFor(() -> pref("AFCustomRootUrl").endsWith("/actions/target.json"));
        // the next start begins with that node
        restart();
        waitForText("Target node");

        // After the restart the app shows the target node, so the settings node has to be opened
        // again.
        open(SETTINGS, "Clear root url");
        tap("Clear root url");
        waitFor(() -> pref("AFCustomRootUrl") == null);
    }

    @Test
    public void sendUserSettings() throws Exception {
        open(SETTINGS, "Send settings");
        tap("Set color");
        tap("Add apple");
        waitFor(() -> pref("fruits") != null && pref("color") != null);
        // without a url nothing is sent
        tap("Send settings nowhere");
        tap("Send settings");
        waitForToast("Settings sent");
        // The body stored for /actions/settings is parsed as JSON: color comes back as a string,
        // fruits as an array.
        JSONObject sent = new JSONObject(server.getData("/actions/settings"));
        assertEquals("red", sent.getString("color"));
        assertEquals("apple", sent.getJSONArray("fruits").getString(0));
        // Exactly one POST in total, so the tap without a url sent nothing.
        assertEquals(1, server.getRequests().stream().filter(r -> r.method.equals("POST")).count());
    }
}
