/*
 * Backs an autocomplete field with medication names from the local database. The filter calls
 * findNames off the main thread with the typed text as a prefix. It then hands the resulting list
 * to publishResults on the main thread, which replaces the adapter's contents. For example, typing
 * "am" queries names matching "am%".
 */
package autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.List;

import app.db.RxDatabaseHelper;

/**
 * Suggests medication names for a text field: the saved medication names that start with what was
 * typed.
 */
public class MedicationNameAdapter extends ArrayAdapter<String> {
    private final Context appContext;

    /**
     * One filter is kept for the adapter's lifetime and returned by every getFilter call.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint yields an empty list, which clears the suggestions.
            List<String> names = constraint == null ? new ArrayList<String>() : findNames(constraint.toString());
            FilterResults results = new FilterResults();
            results.values = names;
            results.count = names.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifications are turned off so that clear and addAll do not each redraw the list.
            // The single notifyDataSetChanged afterwards redraws it once.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public MedicationNameAdapter(Context context) {
        super(context, R.layout.rx_spinner_dropdown_item, R.id.spinner_text);
        // The database helper is looked up with the application context.
        appContext = context.getApplicationContext();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private List<String> findNames(String prefix) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(appContext).getReadableDatabase();
        // DISTINCT shows a name once even when several saved prescriptions share it. SQLite's LIKE
        // ignores case for ASCII letters, so "AM" also matches "Amoxicillin".
        Cursor cursor = db.rawQuery("SELECT DISTINCT RxName FROM Medication WHERE RxName LIKE ? ORDER BY RxName",
                new String[]{prefix + "%"});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
