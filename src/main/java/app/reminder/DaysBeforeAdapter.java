/*
 * Fills a spinner with the day offsets 0 through 7 and shows each one as localized text. Zero uses
 * a fixed string and every other count uses a plural resource. The closed spinner view and the
 * drop-down rows are built by one shared method that differs only in the layout it inflates.
 */
package app.reminder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.List;

public class DaysBeforeAdapter extends ArrayAdapter<Integer>
{
	public DaysBeforeAdapter(@NonNull Context context)
	{
		// Starts with an empty backing list bound to the spinner_text view; the real items are
		// added just below.
		super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList<Integer>());
		setDropDownViewResource(R.layout.rx_spinner_dropdown_item);

		List<Integer> collection = new ArrayList<>();
		// Adds eight entries, 0 to 7 inclusive, so a spinner position always equals its value:
		// position 3 holds 3.
		for (int i = 0; i < 8; ++i)
			collection.add(i);

		clear();
		addAll(collection);
		notifyDataSetChanged();
	}

	/**
	 * Reuses the recycled view when one is given, otherwise inflates layoutId without attaching
	 * it, because the spinner adds the view itself. Both layouts must contain a TextView with id
	 * spinner_text.
	 */
	private View createItemView(int position, View convertView, @NonNull ViewGroup parent, int layoutId)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(layoutId, parent, false);
		}

		TextView text = (TextView) convertView.findViewById(R.id.spinner_text);
		Integer value = getItem(position);
		text.setText(value == null ? "" : formatDaysBefore(value));
		return convertView;
	}

	/**
	 * For 3 this asks the plural resource for quantity 3 and passes 3 as its format argument; 0
	 * never reaches getQuantityString.
	 */
	private String formatDaysBefore(int number)
	{
		Resources resources = getContext().getResources();
		if (number == 0)
			return resources.getString(R.string.zero_days_before);
		else
			return resources.getQuantityString(R.plurals.number_of_days_before, number, number);
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
	{
		return createItemView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		return createItemView(position, convertView, parent, R.layout.rx_spinner_item);
	}
}
