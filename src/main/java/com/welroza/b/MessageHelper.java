/*
 * Holds a Context for showing short toasts from string resources and a time-picker dialog. The
 * hour and minute the user confirms go to the caller's TimeSetListener. Instances share no state.
 */
package com.welroza.b;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;
import android.widget.Toast;

public class MessageHelper{
    protected Context context;

    public interface TimeSetListener{
        void onTimeSet( int hour, int min );
    }

    protected MessageHelper( Context context ) {
        this.context = context;
    }

    /**
     * A helper for the given activity; each call makes a new one.
     */
    public static MessageHelper getInstance( Context context ) {
        return new MessageHelper(context);
    }

    public void showMessage( int stringRes ) {
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener runs only when the user confirms a time, and hourOfDay is always in 0–23
     * whatever is24Hour is set to.
     */
    public void showTimePicker( int hour, int minute, boolean is24Hour, final TimeSetListener listener ) {
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet( TimePicker view, int hourOfDay, int min ) {
                listener.onTimeSet(hourOfDay, min);
            }
        }, hour, minute, is24Hour).show();
    }
}
