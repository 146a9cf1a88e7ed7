package app.ui.updateEmptyState;

import android.content.Context;

import com.pocketrx.family_drug20160922095111.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import adapters.LabelAdapter;

/**
 * Picks a month of birth. Row 0 is the "Month" prompt; rows 1 to 12 hold the Calendar month
 * values 0 (January) to 11 (December), so row = Calendar.MONTH + 1.
 */
public class MonthAdapter extends LabelAdapter<Object> {
    private final String[] monthNames = DateFormatSymbols.getInstance().getMonths();

    public MonthAdapter(Context context) {
        super(context);
        ArrayList<Object> rows = new ArrayList<>();
        rows.add(context.getString(R.string.month));
        for (int month = Calendar.JANUARY; month <= Calendar.DECEMBER; month++) {
            rows.add(month);
        }
        setRows(rows);
    }

    @Override
    protected CharSequence getLabel(Object item) {
        return item instanceof Integer ? monthNames[(Integer) item] : String.valueOf(item);
    }
}
