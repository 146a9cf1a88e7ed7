/*
 * Base for the app's spinner adapters: rows come in through setRows, and every closed and dropdown
 * row view has its spinner_text set from the subclass's getLabel, in place of ArrayAdapter's
 * toString text.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.Collection;

/**
 * Spinner adapter whose rows show a label chosen per item.
 */
public abstract class LabelAdapter<T> extends ArrayAdapter<T> {

    protected LabelAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text);
        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
    }

    protected abstract CharSequence getLabel(T item);

    /**
     * Replaces the rows; a null collection leaves none.
     */
    protected void setRows(Collection<? extends T> rows) {
        // Turned off so clear and addAll do not each notify; the single notifyDataSetChanged below
        // reports the new rows and, in ArrayAdapter, turns automatic notifying back on.
        setNotifyOnChange(false);
        clear();
        if (rows != null) {
            addAll(rows);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Runs after ArrayAdapter inflates or reuses the view, so recycled rows get their label
     * rewritten too.
     */
    private View label(View view, int position) {
        ((TextView) view.findViewById(R.id.spinner_text)).setText(getLabel(getItem(position)));
        return view;
    }
}
