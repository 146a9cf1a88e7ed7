package app.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

/**
 * Time picker dialog that reports the chosen time, with the caller's callback id, to its activity.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_CALLBACK_ID = "rxpharmacy.common.ARG_CALLBACK_ID";

    public interface OnTimeSetListener {
        void onTimeSet(int callbackId, int hour, int minutes);
    }

    public static TimePickerFragment newInstance(int callbackId) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CALLBACK_ID, callbackId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Forwards the time only when the activity implements OnTimeSetListener; otherwise it is dropped.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        FragmentActivity host = getActivity();
        if (host instanceof OnTimeSetListener) {
            ((OnTimeSetListener) host).onTimeSet(getArguments().getInt(ARG_CALLBACK_ID), hourOfDay, minute);
        }
    }

    // Creates the time picker dialog, starting at the current time
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int theme = android.R.style.Theme_Material_Light_Dialog;
        return new TimePickerDialog(getActivity(), theme, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }
}
