package de.syreren;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The form actions, light: run by taps on actions/form.json (a layered form) and
 * actions/login.json (a node form), and by a link of actions/web.json.
 */
public class FormActionsTest extends ActionTest {

    private static final String FORM = "/actions/form.json";

    @Test
    public void setValidateAndClearFormValue() throws Exception {
        open(FORM, "Fill in");
        tap("Fill in");
        waitForText("Ada");
        tap("Check");
        waitForToast("Form valid");
        ShadowToast.reset();
        tap("Clear name and check");
        waitForToast("Form invalid");
    }

    @Test
    public void submitAndResetForm() throws Exception {
        open(FORM, "Fill in");
        // the remark is set first, the name shown last
        tap("Fill in");
        waitForText("Ada");
        tap("Send");
        waitForToast("Form sent");
        JSONObject sent = new JSONObject(server.getData("/actions/entry"));
        assertEquals("Ada", sent.getString("name"));
        assertEquals("later", sent.getString("remark"));

        // the reset empties the view's data; the form layers put their values back
        tap("Reset and post");
        waitFor(() -> server.getData("/actions/posted") != null);
        assertFalse(new JSONObject(server.getData("/actions/posted")).has("remark"));
    }

    @Test
    public void login() throws Exception {
        open("/actions/login.json", "Fill in");
        tap("Fill in");
        tap("Log in");
        waitForToast("Logged in");
        assertEquals("demo", server.getRequests().stream()
                .filter(r -> r.path.equals("/login") && r.method.equals("POST")).findFirst().get().fields.get("username"));
    }

    @Test
    public void loginFromWebView() throws Exception {
        open("/actions/login.json", "Fill in");
        tap("Fill in");
        tap("Log in");
        waitForToast("Logged in");
        // the web page takes over the session of the app's login
        launch("/actions/web.json");
        tapLink("af://loginFromWebView/%7B%22sessionId%22%3A%7B%22name%22%3A%22SESSIONID%22%7D%2C%22onSuccess%22%3A%22webLoggedIn%22%7D");
        waitForToast("Session taken over");
    }
}
