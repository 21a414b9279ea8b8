package de.syreren;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
    Calendar c = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener mListener;

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected date as the default values for the picker
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), mListener, year, month, day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c.setTime(new Date(getArguments().getLong("selectedDate")));
        // Recreated by the system, the fragment has no listener to pass the choice to, so it
        // closes without showing the dialog.
        if (mListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void setOnSetListener( DatePickerDialog.OnDateSetListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (this.mListener != null)
            this.mListener.onDateSet(view,year,month,dayOfMonth);
    }
}
