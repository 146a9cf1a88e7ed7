/*
 * Lists dose time slots, as Reminder objects, in dose_trigger_item rows. setTriggers swaps the
 * whole list and redraws every row; a null list shows no rows.
 */
package app.reminder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Reminder;

public class TriggerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private ArrayList<Reminder> triggers;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.dose_trigger_item, parent, false);
		return new TriggerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof TriggerViewHolder)
			bindTrigger(((TriggerViewHolder) holder), position);
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list appear only after another
	 * setTriggers call, which is what EditReminderActivity makes after each change.
	 */
	public void setTriggers(ArrayList<Reminder> triggers)
	{
		this.triggers = triggers;
		notifyDataSetChanged();
	}

	private void bindTrigger(TriggerViewHolder holder, int position)
	{
		holder.bind(triggers.get(position));
	}

	@Override
	public int getItemCount()
	{
		return triggers == null ? 0 : triggers.size();
	}
}
