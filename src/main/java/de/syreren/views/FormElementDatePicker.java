/*
 * Shows a read-only text box that opens a date picker dialog when touched. When a date is chosen,
 * it shows that date in a long device format and stores it in day.month.year form through putData.
 * Only the constructor that takes the activity and node builds the UI: init inflates the text box
 * layout, wires the touch listener and then runs the base init. The listener creates one dialog
 * fragment on first touch and reuses it afterwards. The shared Calendar holds the latest choice
 * and is passed to the dialog each time it opens.
 */
package de.syreren.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.BaseActivity;
import de.syreren.DatePickerDialogFragment;
import de.syreren.NodeActivity;
import de.syreren.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FormElementDatePicker extends FormElement {

    private EditText textBox;
    /**
     * Created on the first touch and reused for every later touch, so each element has at most one
     * date dialog.
     */
    private DatePickerDialogFragment dpdf = null;
    /**
     * Starts at the current time when the element is created. Each chosen date updates it in
     * place, and its millisecond value is passed to the dialog under the key selectedDate.
     */
    private Calendar selectedDate = Calendar.getInstance();

    public FormElementDatePicker(Context context) {
        super(context);
    }

    public FormElementDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementDatePicker(NodeActivity activity, AFView parentView, AFNode node, AFNode parentNode, AFStyle style, JSONObject data) {
        super(activity, parentView, node, parentNode, style, data);
        // Only this constructor calls init, so only elements built this way get a text box and a
        // touch handler.
        this.init(activity);
    }

    @Override
    public boolean validateData() {
        boolean valid = true;

        // A null or empty expression accepts any text. Otherwise Pattern.matches requires the
        // whole displayed text to match, so the pattern must fit the device format (weekday, day,
        // month abbreviation, year), not the stored day.month.year value.
        if (this.formValidationExpression != null && !this.formValidationExpression.isEmpty()) {
            String txt = this.textBox.getText().toString();
            valid = Pattern.matches(this.formValidationExpression, txt);
        }

        return valid;
    }

    private void init(final BaseActivity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the text box layout either to this element itself or, when a parent view was
        // given, to that parent.
        if (this.parentView == null)
            inflater.inflate(R.layout.item_form_textbox, this, true);
        else inflater.inflate(R.layout.item_form_textbox, this.parentView, true);

        this.textBox = (EditText)this.findViewById(R.id.textBox);

        this.textBox.setVisibility(View.VISIBLE);
        // Not focusable, so touching the box never starts text editing; the value can only come
        // from the dialog.
        this.textBox.setFocusable(false);
        this.textBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Acts only on the initial press, so one tap opens the dialog once rather than on
                // every move or release event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // mActivity supplies the fragment manager; when it is null, touches do
                    // nothing.
                    if (mActivity != null) {
                        if (dpdf == null)
                            dpdf = new DatePickerDialogFragment();

                        // Skips showing the reused fragment a second time while it is already
                        // added.
                        if (!dpdf.isAdded()) {
                            // The listener is set again before each show, so the callback always
                            // writes into this element's Calendar and text box.
                            dpdf.setOnSetListener(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Calendar months are zero-based, like the picker's
                                    // monthOfYear, so they pass through unchanged. The hour,
                                    // minute and second fields keep whatever values they held
                                    // before.
                                    selectedDate.set(year, monthOfYear, dayOfMonth);

                                    //format for device
                                    SimpleDateFormat sdf_device = new SimpleDateFormat("EE, dd. MMM yyyy");
                                    // Example: choosing 5 March 2015 shows "Thu, 05. Mar 2015" in
                                    // an English default locale. The day and month names follow
                                    // the device locale.
                                    textBox.setText(sdf_device.format(selectedDate.getTime()));

                                    //format for server
                                    SimpleDateFormat sdf_server = new SimpleDateFormat("dd.MM.yyyy");
                                    // The same choice is stored as "05.03.2015", independent of
                                    // what the text box shows.
                                    putData(sdf_server.format(selectedDate.getTime()));
                                }
                            });

                            FragmentActivity faActivity = mActivity;
                            Bundle args = new Bundle();
                            args.putLong("selectedDate", selectedDate.getTime().getTime());

                            dpdf.setArguments(args);
                            dpdf.show(faActivity.getSupportFragmentManager(), "tag");
                            // Runs the show transaction at once, so isAdded becomes true
                            // immediately and a quick second tap skips the block above instead of
                            // adding the fragment twice.
                            faActivity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }

                // Returns false, so the touch is not consumed and the text box still receives the
                // rest of the gesture.
                return false;
            }
        });

        this.init();
    }
}
