/*
 * A form field that shows a non-focusable text box and opens a time picker dialog when the box is
 * touched. The picked hour and minute are written to the box and to stored data as "HH:mm".
 * selectedTime keeps the last picked time and is handed to the dialog in milliseconds under
 * "selectedTime". A single dialog fragment is created on first touch and reused afterwards.
 */
package de.syreren.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.TimePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FormElementTimePicker extends FormElement {

	private EditText textBox;
	private TimePickerDialogFragment tpdf = null;
    /**
     * Set to the current time by each constructor and overwritten with each picked time.
     */
    private Calendar selectedTime;
    
	@SuppressWarnings("deprecation")
	public FormElementTimePicker(Context context) {
		super(context);
		selectedTime = Calendar.getInstance();
	}
 
	public FormElementTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedTime = Calendar.getInstance();
	}
 
	public FormElementTimePicker(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		selectedTime = Calendar.getInstance();
	}
	
	public FormElementTimePicker(NodeActivity ctx, AFView view, AFNode node,
			AFNode parentNode, AFStyle style, JSONObject storedData) {
		super(ctx, view, node, parentNode, style, storedData);
		selectedTime = Calendar.getInstance();
		init(ctx);
	}
	
	@Override
	public boolean validateData() {
		boolean result = true;
		if(formValidationExpression != null && !formValidationExpression.isEmpty()) {
			String txt = textBox.getText().toString();
			result = (Pattern.matches(formValidationExpression, txt));
		}
		return result;
	}
	
	private void init(NodeActivity ctx){
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (parentView == null) inflater.inflate(R.layout.item_form_textbox, this, true);
    	else inflater.inflate(R.layout.item_form_textbox, parentView, true);
    	textBox = (EditText)findViewById(R.id.textBox);
    	textBox.setVisibility(VISIBLE);
    	// Not focusable, so touching the box does not bring up the soft keyboard.
    	textBox.setFocusable(false);
    	// Touching the text box opens the time picker dialog instead of the keyboard
    	textBox.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the initial press opens the dialog, so one tap does not trigger it again on
				// move or lift.
				if(   event.getAction() == MotionEvent.ACTION_DOWN && mActivity != null )
				{
					if( tpdf == null )
						tpdf = new TimePickerDialogFragment();
					
					// A fragment that is already showing is not shown a second time.
					if( !tpdf.isAdded() )
					{
						tpdf.setOnSetListener(new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							    // The date fields are set to fixed values, so only hour and minute
							    // differ between picks.
							    selectedTime.set(Calendar.YEAR, 1);
							    selectedTime.set(Calendar.MONTH, 1);
							    selectedTime.set(Calendar.DAY_OF_MONTH, 1);
								selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
								selectedTime.set(Calendar.MINUTE, minute);
								
								// Two-digit 24-hour format: hour 9 and minute 5 give "09:05".
								SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
								textBox.setText( sdf.format(selectedTime.getTime()));
								putData(sdf.format(selectedTime.getTime()));
							}
						});
						FragmentActivity fa = mActivity;
		                Bundle args = new Bundle();
		                args.putLong("selectedTime", selectedTime.getTime().getTime());
		                tpdf.setArguments(args);
		                tpdf.show(fa.getSupportFragmentManager(), "tag");
		                // Runs the show transaction now, so isAdded is already true if another
		                // touch arrives straight away.
		                fa.getSupportFragmentManager().executePendingTransactions();
					}
				}
				// Returning false leaves the touch to the text box's normal handling.
				return false;
			}
		});
    	
    	init();
	}	
}
