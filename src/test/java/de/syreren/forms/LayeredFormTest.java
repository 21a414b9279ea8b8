/*
 * Tests layered forms: a layer is reached by name through FormTestBase, tap clicks the last child
 * of the layer's frame, which lies on top, and child returns the frame's first child, the layer's
 * own widget. One test checks the validation and submit toasts, the other how each layer widget
 * shows the loaded data and what it posts. Values are read back through LayeredView.getFormValue
 * and from the JSON the backend stored.
 */
package de.syreren.forms;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.syreren.NodeActivity;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.LayerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Layered forms (LayeredView with FormLayerViews): validation, submit, form values, the element
 * types.
 */
public class LayeredFormTest extends FormTestBase {

    @Test
    public void emptyRequiredLayerFailsThenFilledFormIsSubmitted() throws Exception {
        // The name is found by its loaded text and then cleared, so the required check fails.
        launch("/forms/profile.json");
        EditText name = withText(EditText.class, "Erika");

        name.setText("");
        tap("check");
        // "check" shows the field message and then a summary, while "send" shows only the field
        // message and stores nothing.
        assertToasts("Please enter your name.", "Check your entries.");
        tap("send");
        assertToasts("Please enter your name.");
        assertNull(server.getData("/forms/profile-data.json"));

        // "fill" sets the name to "Max", after which both check and send pass, and the thank-you
        // toast quotes the name.
        tap("fill");
        waitFor(() -> "Max".equals(name.getText().toString()));
        tap("check");
        assertToasts("All fine.");
        tap("send");
        assertToasts("Thank you, Max!");
        assertEquals("Max", new JSONObject(server.getData("/forms/profile-data.json")).getString("name"));
    }

    @Test
    public void layerElementTypesShowLoadedDataAndPostWhatIsEntered() throws Exception {
        launch("/forms/profile.json");
        withText(EditText.class, "Erika");
        // Each layer's widget is the first child of its frame, so the casts depend on each layer's
        // type.
        ImageView newsletter = (ImageView) child(layer("newsletter"));
        RadioGroup size = (RadioGroup) child(layer("size"));
        Spinner color = (Spinner) child(layer("color"));
        SeekBar stars = (SeekBar) child(layer("stars"));
        // The loaded values come in later, so all four are awaited together: newsletter checked,
        // the second size, "Blue" and 3 stars.
        waitFor(() -> checked(newsletter) && ((RadioButton) size.getChildAt(1)).isChecked()
                && "Blue".equals(color.getSelectedItem()) && stars.getProgress() == 3);

        // the check box writes its value off the UI thread: done before other changes are told
        newsletter.performClick();
        // The form value is the string "false", and the wait covers the write made off the UI
        // thread.
        waitFor(() -> !checked(newsletter) && "false".equals(form().getFormValue("newsletter")));

        // text box with suggestions from the database, shown through the templates and layout
        AutoCompleteTextView city = withText(AutoCompleteTextView.class, "City");
        city.setText("Ber");
        // "Ber" brings two suggestions, and the first row is built without a view to reuse.
        waitFor(() -> city.getAdapter().getCount() == 2);
        View row = city.getAdapter().getView(0, null, (ViewGroup) city.getParent());
        // the list binds the row again on its next layout pass
        shadowOf(Looper.getMainLooper()).idle();
        // Binding again with that row as the reused view fills it with "Berlin, DE", and clicking
        // it puts only "Berlin" into the field.
        city.getAdapter().getView(0, row, (ViewGroup) city.getParent());
        waitFor(() -> texts(row).contains("Berlin, DE"));
        row.performClick();
        assertEquals("Berlin", city.getText().toString());

        // a PIN keeps its number pad and is masked
        AutoCompleteTextView pin = withText(AutoCompleteTextView.class, "PIN");
        // Only the class bits are compared, since a masked PIN can add variation flags.
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);

        ((RadioButton) size.getChildAt(0)).performClick();
        color.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        color.setSelection(0);
        stars.setProgress(1);

        tap("visit");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 4 is May, and both visit and visitText get "17.05.2024".
        dialog.updateDate(2024, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the touch layer takes its size from drawing
        View spot = child(layer("spot"));
        waitFor(() -> spot.getWidth() > 0 && spot.getHeight() > 0);
        spot.draw(new Canvas(Bitmap.createBitmap(spot.getWidth(), spot.getHeight(), Bitmap.Config.ARGB_8888)));
        // A touch at a quarter of the width and half the height gives "0.25,0.5" and spotX 0.25.
        spot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, spot.getWidth() / 4f, spot.getHeight() / 2f, 0));

        tap("send");
        waitForToast("Thank you, Erika!");
        // The city is nested under address in the posted JSON, while the other values are
        // top-level strings.
        JSONObject data = new JSONObject(server.getData("/forms/profile-data.json"));
        assertEquals("Berlin", data.getJSONObject("address").getString("city"));
        assertEquals("false", data.getString("newsletter"));
        assertEquals("s", data.getString("size"));
        assertEquals("red", data.getString("color"));
        assertEquals("2", data.getString("stars"));
        assertEquals("17.05.2024", data.getString("visit"));
        assertEquals("17.05.2024", data.getString("visitText"));
        assertEquals("0.25,0.5", data.getString("spot"));
        assertEquals(0.25, data.getDouble("spotX"), 0);
    }

    private LayeredView form() {
        // This cast only holds while the shown screen is a layered one.
        return (LayeredView) ((NodeActivity) current).getRootView();
    }

    /** The layer's own view, under its border and overlay. */
    private static View child(LayerView layer) {
        return ((ViewGroup) layer.getView()).getChildAt(0);
    }

    private static boolean checked(ImageView checkBox) {
        // The state is read from the resource the drawable was created from, so only the checked
        // image counts as checked.
        return checkBox.getDrawable() != null
                && shadowOf(checkBox.getDrawable()).getCreatedFromResId() == android.R.drawable.checkbox_on_background;
    }
}
