package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Forwards the date only when the activity from getActivity() implements OnDateSetListener; otherwise it
     * is dropped. month is 0-based, with January 0.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        FragmentActivity host = getActivity();
        if (host instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener) host).onDateSet(view, year, month, dayOfMonth);
        }
    }

    // Creates the date picker dialog, starting at today's date
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based like DatePickerDialog's month argument, so it passes through
        // unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int theme = android.R.style.Theme_Material_Light_Dialog;
        return new DatePickerDialog(getActivity(), theme, this, year, month, day);
    }
}
