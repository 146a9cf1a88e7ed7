/*
 * Shows a list of Reminder2 objects in reminder_item rows. setReminders replaces the whole list
 * reference and redraws every row; a null list shows zero rows.
 */
package app.reminder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.AppUtils;

import java.util.ArrayList;

import app.model.Reminder2;

public class ReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private ArrayList<Reminder2> reminders;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.reminder_item, parent, false);
		return new ReminderViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof ReminderViewHolder)
			bindReminder(((ReminderViewHolder) holder), position);
	}

	public void setReminders(ArrayList<Reminder2> reminders)
	{
		this.reminders = reminders;
		notifyDataSetChanged();
	}

	private void bindReminder(ReminderViewHolder holder, int position)
	{
		// AppUtils picks each row's background from the item count and the row's position, so the
		// same position can get a different background when the count changes.
		int background = AppUtils.getListItemBackground(getItemCount(), position);
		holder.itemView.setBackgroundResource(background);

		holder.bind(reminders.get(position));
	}

	/**
	 * The list sets stable ids, so each row's id follows its reminder.
	 */
	@Override
	public long getItemId(int position)
	{
		// Uses the reminder id string's hashCode, widened to long, so every reminder in the list
		// needs a non-null id.
		return reminders.get(position).getReminderId().hashCode();
	}

	@Override
	public int getItemCount()
	{
		return reminders == null ? 0 : reminders.size();
	}
}
