/*
 * Drives node forms in Robolectric: each test launches a JSON screen from the stub backend, finds
 * widgets by their text or hint through FormTestBase, acts on them and then waits for toasts or
 * reads what the backend stored. Form values are read through FormView.getFormValue on the
 * activity's root view, and posted data through server.getData and server.getRequests. The
 * withText and find lookups read the current activity, so they only work after launch.
 * waitForToast only proves that a toast was shown, while assertToasts also checks the count and
 * clears the record.
 */
package de.syreren.forms;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import de.syreren.NodeActivity;
import de.syreren.views.FormElement;
import de.syreren.views.FormElementButton;
import de.syreren.views.FormElementCheckbox;
import de.syreren.views.FormElementDatePicker;
import de.syreren.views.FormElementDateTimePicker;
import de.syreren.views.FormElementImage;
import de.syreren.views.FormElementImagePicker;
import de.syreren.views.FormElementImageState;
import de.syreren.views.FormElementLabel;
import de.syreren.views.FormElementMultiImagePicker;
import de.syreren.views.FormElementSelectBox;
import de.syreren.views.FormElementTextBox;
import de.syreren.views.FormElementTimePicker;
import de.syreren.views.FormView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Node forms (FormView): the element types with loaded data, validation and form rules, submit,
 * login, form values.
 */
public class FormViewTest extends FormTestBase {

    @Test
    public void emptyRequiredFieldFailsThenFilledFormIsSubmitted() throws Exception {
        // Both lookups wait until the form has been built, which also makes sure the send button
        // exists before it is clicked.
        launch("/views/form.json");
        EditText name = withText(EditText.class, "Your name");
        Button send = withText(Button.class, "Send");

        // The required name is still empty, so the click must stop at validation, and null from
        // getData shows that nothing reached the backend.
        send.performClick();
        waitForToast("Please enter your name.");
        assertNull(server.getData("/forms/contact.json"));

        name.setText("Erika");
        send.performClick();
        waitForToast("Saved");
        // The backend keeps the posted body as JSON, so the name arrives as a field of that
        // object.
        assertEquals("Erika", new JSONObject(server.getData("/forms/contact.json")).getString("name"));
    }

    @Test
    public void loginSucceedsOnlyWithTheSessionCookieOfTheBackend() throws Exception {
        launch("/views/login.json");
        Button login = withText(Button.class, "Log in");
        // find returns views in layout order, so the first field is the user and the second is the
        // password.
        List<EditText> fields = find(EditText.class);
        fields.get(0).setText("demo");
        fields.get(1).setText("wrong");
        login.performClick();
        waitForToast("Wrong user or password.");

        // Only the password changes, and the same user "demo" is posted again.
        fields.get(1).setText("demo");
        login.performClick();
        waitForToast("Logged in.");
        // The last request the backend received is the successful login post, and its fields hold
        // the posted form values.
        BackendServer.Received post = server.getRequests().get(server.getRequests().size() - 1);
        assertEquals("demo", post.fields.get("password"));
        // the session goes on to the web views
        assertTrue(CookieManager.getInstance().getCookie(server.getBaseUrl() + "/").contains("SESSIONID="));
    }

    @Test
    public void showsEachElementTypeWithLoadedData() throws Exception {
        // The form loads its data, and the greeting only appears once that data is in.
        launch("/forms/elements.json");
        waitForText("Hello Erika");
        List<Class<?>> types = new ArrayList<>();
        for (FormElement element : find(FormElement.class)) {
            types.add(element.getClass());
        }
        // The classes of all visible form elements are listed in layout order, so any missing,
        // extra or reordered element fails the check, including the four buttons at the end.
        assertEquals(Arrays.asList(FormElementLabel.class, FormElementTextBox.class, FormElementDatePicker.class,
                FormElementTimePicker.class, FormElementDateTimePicker.class, FormElementSelectBox.class,
                FormElementCheckbox.class, FormElementImage.class, FormElementImageState.class,
                FormElementImagePicker.class, FormElementMultiImagePicker.class, FormElementButton.class,
                FormElementButton.class, FormElementButton.class, FormElementButton.class), types);
        // The text box shows the loaded name "Erika", the spinner shows "France" and the check box
        // is checked.
        withText(EditText.class, "Erika");
        assertEquals("France", find(Spinner.class).get(0).getSelectedItem());
        assertTrue(find(CheckBox.class).get(0).isChecked());

        // the date picker writes the picked date into the form data
        EditText birthday = find(EditText.class).get(1);
        // A touch down on the field opens the picker dialog, and the test waits until that dialog
        // is the latest one shown.
        birthday.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May: 2024, 4, 17 becomes "17.05.2024" in the
        // form data and "17. May 2024" in the field.
        dialog.updateDate(2024, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "17.05.2024".equals(((FormView) ((NodeActivity) current).getRootView()).getFormValue("birthday")));
        assertTrue(birthday.getText().toString().contains("17. May 2024"));

        // recreated by the system, the time picker has lost the field that it fills, and closes
        find(EditText.class).get(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        // Recreating the activity replaces current, and idling the main looper runs the fragment
        // work still pending, after which no fragment with the tag "tag" may remain.
        current = controller().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((FragmentActivity) current).getSupportFragmentManager().findFragmentByTag("tag"));
    }

    @Test
    public void checkboxWithCustomValuesShowsAndKeepsTheStoredCheckedValue() throws Exception {
        // The stored value is "yes", so the custom check box starts checked.
        launch("/forms/newsletter.json");
        waitForText("Send me news");
        FormView form = (FormView) ((NodeActivity) current).getRootView();
        CheckBox box = find(CheckBox.class).get(0);
        assertTrue(box.isChecked());
        assertEquals("yes", form.getFormValue("newsletter"));

        // unchecking and checking again sticks
        box.performClick();
        // Its custom values are written as they are, "no" when unchecked and "yes" when checked,
        // rather than as booleans.
        assertEquals("no", form.getFormValue("newsletter"));
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("yes", form.getFormValue("newsletter"));
    }

    @Test
    public void selectBoxShowsAndStoresTheOptionNamedByItsFormText() throws Exception {
        launch("/forms/size.json");
        // The value arrives after the spinner is shown, so the test waits until getFormValue no
        // longer returns an empty string.
        waitFor(() -> !find(Spinner.class).isEmpty());
        FormView form = (FormView) ((NodeActivity) current).getRootView();
        waitFor(() -> !form.getFormValue("size").isEmpty());
        // The stored value is the option's key "m", while the spinner shows its text "Medium".
        assertEquals("m", form.getFormValue("size"));
        assertEquals("Medium", find(Spinner.class).get(0).getSelectedItem());
    }

    @Test
    public void setsShowsClearsAndResetsFormValues() throws Exception {
        launch("/forms/elements.json");
        EditText name = withText(EditText.class, "Erika");
        Button show = withText(Button.class, "Show");

        // Fill puts "Max" into the name field, and Show then reports the name together with the
        // country key "fr" of the loaded "France".
        withText(Button.class, "Fill").performClick();
        waitFor(() -> "Max".equals(name.getText().toString()));
        show.performClick();
        waitForToast("Name: Max, country: fr");

        // Clear only empties the name, so the country keeps "fr".
        withText(Button.class, "Clear").performClick();
        waitFor(() -> name.getText().length() == 0);
        show.performClick();
        waitForToast("Name: , country: fr");

        // the reset form data is empty, and the select box puts its first value back
        withText(Button.class, "Reset").performClick();
        // Unlike Clear and Fill, Reset is followed by no wait, and the next Show already reports
        // the first select value "de".
        show.performClick();
        waitForToast("Name: , country: de");
    }

    @Test
    public void formRulesShowTheMessagesAndRunTheActionsOfTheFailedRules() throws Exception {
        launch("/forms/rules.json");
        // Age and code are found by their loaded texts "15" and "ab".
        EditText age = withText(EditText.class, "15");
        EditText code = withText(EditText.class, "ab");
        Button signUp = withText(Button.class, "Sign up");

        signUp.performClick();
        // With age 15 and code "ab", each failing rule shows its message and runs its action, and
        // "Check the form." comes last. assertToasts then clears the count, so every round counts
        // from zero.
        assertToasts("Too young.", "The code has three capitals.", "See the rules.", "Check the form.");
        age.setText("20");
        code.setText("ABC");
        signUp.performClick();
        assertToasts("ABC is for over 20.", "Check the form.");
        age.setText("150");
        code.setText("XXX");
        signUp.performClick();
        // The age of 150 breaks both the upper limit and the number rule, and "XXX" is rejected as
        // taken.
        assertToasts("Too old.", "Age is no number up to 120.", "XXX is taken.", "Check the form.");
        // After three failed rounds nothing has been posted.
        assertNull(server.getData("/forms/signup"));

        age.setText("21");
        code.setText("ABC");
        signUp.performClick();
        assertToasts("Saved");
        // The body is compared as an exact string, so both the field order and the string value of
        // the age matter.
        assertEquals("{\"age\":\"21\",\"code\":\"ABC\"}", server.getData("/forms/signup"));
    }
}
