/*
 * Shows a TimePickerDialog opened at the hour and minute given to setHM, in 24-hour or 12-hour
 * form per the device setting, and reports a chosen time to the listener at most once. setHM has
 * to run before the dialog is created, since onCreateDialog reads the fields then.
 */
package net.lormelix.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker dialog
 */
public class FTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
    private static final String TAG = "FTimePicker";

    private int startH, startM;
    private boolean wasSet;

    private OnSetListener onSetListener;

    /**
     * Set start H and min. Default start value is 00:00.
     * @param startH int
     * @param startM int
     */
    public void setHM(int startH, int startM){
        this.startH = startH;
        this.startM = startM;
    }

    public interface OnSetListener {
        void onSet(int H, int M);
    }

    /**
     * Set OnSetListener
     * @param listener OnSetListener
     */
    public void setOnSetListener(OnSetListener listener){
        onSetListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Log.v(TAG, "onCreateDialog");
        return new TimePickerDialog(getActivity(), this, startH, startM, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute){
        // Skips the callback when the picked time equals the start time, and after the first
        // report, since wasSet is never cleared; with start 08:30, picking 08:30 sends nothing,
        // then 09:00 sends onSet(9, 0).
        if(!wasSet && !(hourOfDay == startH && minute == startM)){
            Log.v(TAG, "onTimeSet");
            wasSet = true;
            if(onSetListener != null)
                onSetListener.onSet(hourOfDay, minute);
        }
    }

}
