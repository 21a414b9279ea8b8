/*
 * Shows a date, time or date-and-time picker when the overlay is tapped, and writes the chosen
 * moment into the shared form data as a string. init turns the layer's mode and patterns into two
 * SimpleDateFormat instances. format is used for the stored value, and displayFormat for an
 * optional second entry under formDisplayKey. A tap parses the stored value with format to seed
 * the dialog, and the dialog listeners format the result back through putData and putDisplayData.
 * setData refreshes the display entry when new data arrives, and update re-reads the layer so both
 * formats follow it.
 */
package de.syreren.views.layer.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.orhanobut.logger.Logger;

import de.syreren.DatePickerDialogFragment;
import de.syreren.JSON;
import de.syreren.TimePickerDialogFragment;
import de.syreren.enums.DatePickerMode;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.DatePickerLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerLayerView extends FormLayerView {

    /**
     * Prompt written to the display entry when the stored value is an empty string; a built-in
     * string is used when the layer has no title.
     */
    private String title;
    /**
     * format reads and writes the stored value; displayFormat writes the display entry and takes
     * format's pattern when the layer gives none.
     */
    private SimpleDateFormat format, displayFormat;
    /**
     * Dot-separated path of the display entry; null turns off every display write.
     */
    private String formDisplayKey;
    private DatePickerMode mode;

    /**
     * Dialog fragments are created on first use and kept, so later taps reuse the same instance.
     */
    private DatePickerDialogFragment datePicker = null;
    private TimePickerDialogFragment timePicker = null;

    public DatePickerLayerView(LayerContext context, DatePickerLayer layer) {
        super(context, layer);
        // The super constructor has already read the form fields, so this init only adds the
        // picker settings.
        init(layer);

        overlay.setHapticFeedbackEnabled(true);
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                overlay.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // getValue reads the stored string fresh from data, so a value written elsewhere
                // since the last tap is used.
                String currentValue = getValue();
                // Falls back to the current moment when nothing is stored or the stored string
                // doesn't match format; the parse error is only logged.
                Date dateTemp = new Date();
                try {
                    if (currentValue != null){
                        dateTemp = format.parse(currentValue);
                    }
                } catch (ParseException e) {
                    Logger.e("Error during parse value");
                }
                final Date date = dateTemp;

                if (activity != null) {

                    switch (mode) {
                        case date:
                            // The fragment is kept and reused between taps; the isAdded check
                            // stops a second tap from showing it again while it is added. The
                            // listener is set again on each tap because it captures this tap's
                            // date.
                            if (datePicker == null) {
                                datePicker = new DatePickerDialogFragment();
                            }
                            if (!datePicker.isAdded()) {

                                datePicker.setOnSetListener(new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // GregorianCalendar takes a zero-based month, the same as
                                        // the picker's monthOfYear, so it passes through
                                        // unchanged; the time of day is midnight.
                                        GregorianCalendar gregorianCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                        putData(format.format(gregorianCalendar.getTime()));
                                        // putDisplayData dereferences both the key and data, so
                                        // the display write is skipped until data has been set.
                                        if (formDisplayKey != null && data != null) {
                                            putDisplayData(displayFormat.format(gregorianCalendar.getTime()));
                                        }
                                    }
                                });

                                Bundle extras = new Bundle();
                                if (date != null) {
                                    // The dialog receives its start value as epoch milliseconds.
                                    extras.putLong("selectedDate", date.getTime());
                                }
                                datePicker.setArguments(extras);
                                datePicker.show(activity.getSupportFragmentManager(), "tag");
                                // Runs the show transaction at once, so isAdded is already true
                                // when the next tap is handled.
                                activity.getSupportFragmentManager().executePendingTransactions();
                            }
                        break;

                        // Chains two dialogs: choosing a date opens the time picker, and only the
                        // time listener writes the value.
                        case dateAndTime:
                            if (datePicker == null) {
                                datePicker = new DatePickerDialogFragment();
                            }
                            if (!datePicker.isAdded()) {

                                datePicker.setOnSetListener(new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // Final so the time listener can finish this same
                                        // calendar, which holds the picked day at midnight.
                                        final GregorianCalendar gregorianCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                        if (timePicker == null) {
                                            timePicker = new TimePickerDialogFragment();
                                        }
                                        // The time fragment is created once and reused; this
                                        // branch shows it only while it isn't visible.
                                        if (!timePicker.isVisible()) {
                                            timePicker.setOnSetListener(new TimePickerDialog.OnTimeSetListener() {

                                                @Override
                                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                                    // Year, month and day are read back unchanged, so
                                                    // only hour and minute move; picking 14 and 30 gives
                                                    // the chosen day at 14:30.
                                                    gregorianCalendar.set(gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                                                    putData(format.format(gregorianCalendar.getTime()));
                                                    if (formDisplayKey != null && data != null) {
                                                        putDisplayData(displayFormat.format(gregorianCalendar.getTime()));
                                                    }
                                                }
                                            });
                                            Bundle extras = new Bundle();
                                            if (date != null) {
                                                // The time dialog is seeded from the tapped value,
                                                // not from the day just picked.
                                                extras.putLong("selectedTime", date.getTime());
                                            }
                                            timePicker.setArguments(extras);
                                            timePicker.show(activity.getSupportFragmentManager(), "tag");
                                        }
                                    }
                                });

                                Bundle extras = new Bundle();
                                if (date != null) {
                                    extras.putLong("selectedDate", date.getTime());
                                }
                                datePicker.setArguments(extras);
                                datePicker.show(activity.getSupportFragmentManager(), "tag");
                                activity.getSupportFragmentManager().executePendingTransactions();
                            }
                            break;

                        case time:
                            if (timePicker == null) {
                                timePicker = new TimePickerDialogFragment();
                            }
                            if (!timePicker.isAdded()) {
                                timePicker.setOnSetListener(new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // Only hour and minute carry meaning; with the default
                                        // "HH:mm" pattern the placeholder year, month and day drop
                                        // out, so 9 and 5 become "09:05".
                                        GregorianCalendar gregorianCalendar = new GregorianCalendar(1, 1, 1, hourOfDay, minute);
                                        putData(format.format(gregorianCalendar.getTime()));
                                        if (formDisplayKey != null && data != null) {
                                            putDisplayData(displayFormat.format(gregorianCalendar.getTime()));
                                        }
                                    }
                                });
                                Bundle extras = new Bundle();
                                if (date != null) {
                                    extras.putLong("selectedTime", date.getTime());
                                }
                                timePicker.setArguments(extras);
                                timePicker.show(activity.getSupportFragmentManager(), "tag");
                                activity.getSupportFragmentManager().executePendingTransactions();
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if (layer instanceof DatePickerLayer) {
            init((DatePickerLayer) layer);
        }
    }

    @Override
    protected void registerActions() {
    }

    /**
     * Re-run on every update, so each field here is replaced from the layer.
     */
    private void init(DatePickerLayer layer) {
        // A null mode means date.
        mode = SystemHelper.getNullable(layer.getDateMode(), DatePickerMode.date);
        String localFormatString = null;
        String displayFormatString = layer.getDisplayFormat();
        String formatString = layer.getFormat();
        title = SystemHelper.getNullable(layer.getTitle(), "Bitte w\u00e4hlen Sie ein Datum:");
        formDisplayKey = layer.getFormDisplayKey();

        // Without a pattern from the layer, the mode picks one: date gives day, month and
        // four-digit year joined by dots, time gives "HH:mm", and dateAndTime joins the two with a
        // space.
        if (formatString == null) {
            switch (mode) {
            case date:
                localFormatString = "dd.MM.yyyy";
                break;

            case dateAndTime:
                localFormatString = "dd.MM.yyyy HH:mm";
                break;
            case time:
                localFormatString = "HH:mm";
                break;
            }
            formatString = localFormatString;
        }

        // Without a display pattern the display entry shows the same text as the stored value.
        if (displayFormatString == null) {
            displayFormatString = formatString;
        }

        this.format = new SimpleDateFormat(formatString);
        this.displayFormat = new SimpleDateFormat(displayFormatString);

        // Replaces any list from an earlier init with a single default Action.
        this.actions = new ArrayList<Action>();
        this.actions.add(new Action());
    }

    /**
     * Writes the display entry the same way putData writes the main one: the string is stored, and
     * the listener is notified on a new thread only when a non-null value differs from what was
     * there. Callers check formDisplayKey and data first, since both are dereferenced here.
     */
    private void putDisplayData(String value) {
        String[] path = formDisplayKey.split("\\.");
        String oldValue = data.getString(path);
        data.put(value, path);
        if (value != null && !value.equals(oldValue) && this.dataChangedListener != null) {
            new Thread() {
                @Override
                public void run() {
                    dataChangedListener.dataChanged();
                }
            }.start();
        }
    }

    @Override
    public void setData(JSON data) {
        super.setData(data);

        if (formDisplayKey != null) {
            String value = getValue();
            // An empty stored value puts the title into the display entry as a prompt.
            if (value != null && value.length() < 1) {
                putDisplayData(title);
            } else {
                try {
                    // A null stored value also ends up here; the parse throws, the exception is
                    // caught and logged, and the display entry stays as it was.
                    Date d = format.parse(value);
                    putDisplayData(displayFormat.format(d));
                } catch (Exception e) {
                    Logger.e("Error during parse value");
                }
            }
        }
    }
}
