/*
 * Shows a read-only text box that collects a date and then a time through two chained dialogs,
 * displays the result in a long device format and stores it as year-month-day hours:minutes
 * through putData. Touching the box creates a date dialog fragment on first use. Its callback
 * writes the date into the shared Calendar, keeps the previous hour and minute, and then opens a
 * time dialog fragment created the same way. Only the time callback updates the text box and the
 * stored data. If the user picks a date and cancels the time dialog, the Calendar already holds
 * the new date while the text and data stay unchanged.
 */
package de.syreren.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.DatePickerDialogFragment;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.TimePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FormElementDateTimePicker extends FormElement {

    private EditText textBox;
    /**
     * Date dialog, created on the first touch and reused afterwards.
     */
    private DatePickerDialogFragment dpdf = null;
    /**
     * Time dialog, created the first time a date is set and reused afterwards.
     */
    private TimePickerDialogFragment tpdf = null;
    /**
     * Shared by both dialogs. The date callback fills in year, month and day; the time callback
     * fills in hour and minute.
     */
    private Calendar selectedDate = Calendar.getInstance();

    public FormElementDateTimePicker(Context context) {
        super(context);
    }

    public FormElementDateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementDateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementDateTimePicker(NodeActivity activity, AFView parentView, AFNode node, AFNode parentNode, AFStyle style, JSONObject data) {
        super(activity, parentView, node, parentNode, style, data);
        // Only this constructor calls init, so only elements built this way get a text box and a
        // touch handler.
        this.init(activity);
    }

    @Override
    public boolean validateData() {
        boolean valid = true;

        // A null or empty expression accepts any text. Otherwise the whole displayed device-format
        // string must match, not the stored year-month-day value.
        if (this.formValidationExpression != null && !this.formValidationExpression.isEmpty()) {
            String txt = this.textBox.getText().toString();
            valid = Pattern.matches(this.formValidationExpression, txt);
        }

        return valid;
    }

    private void init(final NodeActivity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches the text box layout either to this element itself or, when a parent view was
        // given, to that parent.
        if (this.parentView == null)
            inflater.inflate(R.layout.item_form_textbox, this, true);
        else inflater.inflate(R.layout.item_form_textbox, this.parentView, true);

        this.textBox = (EditText)this.findViewById(R.id.textBox);

        this.textBox.setVisibility(View.VISIBLE);
        // Not focusable, so no typing is possible; the value comes only from the two dialogs.
        this.textBox.setFocusable(false);
        this.textBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the initial press opens the date dialog, and only when mActivity is
                // available to supply a fragment manager.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (mActivity != null) {
                        if (dpdf == null)
                            dpdf = new DatePickerDialogFragment();

                        // Skips showing the reused date fragment again while it is already added.
                        if (!dpdf.isAdded()) {
                            dpdf.setOnSetListener(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                    // Keeps the earlier hour and minute while replacing the date.
                                    // Example: with 14:30 held, choosing 5 March 2015 gives 5
                                    // March 2015 14:30 before the time dialog opens. Seconds and
                                    // milliseconds are left as they were.
                                    selectedDate.set(year,  monthOfYear, dayOfMonth, selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE));


                                    if (tpdf == null)
                                        tpdf = new TimePickerDialogFragment();

                                    // Opens the time dialog only if that fragment is not currently
                                    // visible.
                                    if (!tpdf.isVisible()) {
                                        tpdf.setOnSetListener(new TimePickerDialog.OnTimeSetListener() {

                                            @Override
                                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                                // Re-reads year, month and day from the Calendar so
                                                // that only hour and minute change. Example:
                                                // choosing 09:05 after 5 March 2015 shows "Thu, 05.
                                                // Mar. 2015  09:05" in an English locale and stores
                                                // "2015-03-05 09:05".
                                                selectedDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE), hourOfDay, minute);

                                                //format for device
                                                SimpleDateFormat sdf_device = new SimpleDateFormat("EE, dd. MMM. yyyy  HH:mm");
                                                textBox.setText(sdf_device.format(selectedDate.getTime()));

                                                //format for server
                                                SimpleDateFormat sdf_server = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                putData(sdf_server.format(selectedDate.getTime()));
                                            }
                                        });

                                        FragmentActivity faActivity = mActivity;
                                        Bundle args = new Bundle();
                                        // The full date-time in milliseconds is passed under the
                                        // key selectedTime, so the time dialog receives the date
                                        // just chosen together with the previous hour and minute.
                                        args.putLong("selectedTime", selectedDate.getTime().getTime());

                                        tpdf.setArguments(args);
                                        tpdf.show(faActivity.getSupportFragmentManager(), "tag");
                                    }
                                }
                            });

                            FragmentActivity faActivity = mActivity;
                            Bundle args = new Bundle();
                            // Passes the current selection as epoch milliseconds under the key
                            // selectedDate.
                            args.putLong("selectedDate", selectedDate.getTime().getTime());

                            dpdf.setArguments(args);
                            dpdf.show(faActivity.getSupportFragmentManager(), "tag");
                            // Runs the show transaction at once, so isAdded is already true if the
                            // box is tapped again quickly.
                            faActivity.getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }

                // Returns false, so the touch is not consumed.
                return false;
            }
        });

        this.init();
    }
}
