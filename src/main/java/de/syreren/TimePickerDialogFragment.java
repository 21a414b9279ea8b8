package de.syreren;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
    Calendar c = Calendar.getInstance();
    TimePickerDialog.OnTimeSetListener mListener;

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected time as the default values for the picker
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), mListener, hour, minute,
                true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c.setTime(new Date(getArguments().getLong("selectedTime")));
        // Recreated by the system, the fragment has no listener to pass the choice to, so it
        // closes without showing the dialog.
        if (mListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void setOnSetListener( TimePickerDialog.OnTimeSetListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (this.mListener != null)
            this.mListener.onTimeSet(view,hourOfDay,minute);
    }
}
