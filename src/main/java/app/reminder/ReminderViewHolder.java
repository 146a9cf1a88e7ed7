/*
 * Binds one Reminder2 into a list row: its dose message, next-dose text, dose count, active days
 * and refill text. The refill title and text are shown only while refill is active. Tapping the
 * row opens the editor through UpdateReminderActivity for the reminder most recently bound to this
 * holder.
 */
package app.reminder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.reminder.UpdateReminderActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.model.Reminder2;

public class ReminderViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * Holds the application context rather than the view's, and uses it for all text formatting.
	 */
	private Context appContext;

	private TextView doseMessageText;
	private TextView doseText;
	private TextView refillTitleText;
	private TextView refillText;
	private TextView doseCountText;
	private TextView daysOfWeekText;

	private Reminder2 reminder;

	public ReminderViewHolder(final View itemView)
	{
		super(itemView);
		appContext = itemView.getContext().getApplicationContext();

		doseMessageText = (TextView) itemView.findViewById(R.id.dose_message);
		doseText = (TextView) itemView.findViewById(R.id.dose);
		refillTitleText = (TextView) itemView.findViewById(R.id.refill_title);
		refillText = (TextView) itemView.findViewById(R.id.refill);
		doseCountText = (TextView) itemView.findViewById(R.id.number_of_doses);
		daysOfWeekText = (TextView) itemView.findViewById(R.id.days_of_week);

		// Reads the reminder field at tap time, so a recycled holder opens the reminder it
		// currently shows. A context that is not an Activity, or one that is finishing, ignores
		// the tap.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context context = v.getContext();
				if (!(context instanceof Activity))
					return;

				Activity activity = (Activity) context;
				if (activity.isFinishing())
					return;

				UpdateReminderActivity.startEditing(activity, reminder);
			}
		});
	}

	public Reminder2 getReminder()
	{
		return reminder;
	}

	/**
	 * A null reminder clears every text and hides the refill views.
	 */
	public void bind(Reminder2 reminder)
	{
		this.reminder = reminder;

		final boolean refillEnabled;
		final String doseOrder;
		final String doseTime;
		final String refillOrder;
		final String doseCount;
		final String daysActive;

		if (reminder == null)
		{
			refillEnabled = false;
			doseOrder = null;
			doseTime = null;
			refillOrder = null;
			doseCount = null;
			daysActive = null;
		}
		else
		{
			refillEnabled = reminder.isRefillActive();
			doseOrder = reminder.getDoseMessage();
			doseTime = reminder.getNextDoseText(appContext);
			doseCount = reminder.getDoseCountText(appContext);
			daysActive = reminder.describeDays(appContext);
			refillOrder = reminder.getRefillReminderText(appContext);
		}

		doseMessageText.setText(doseOrder);
		doseText.setText(doseTime);
		doseCountText.setText(doseCount);
		daysOfWeekText.setText(daysActive);

		refillText.setText(refillOrder);

		// GONE collapses the refill title and text so they take no space when refill is off.
		int visibility = refillEnabled ? View.VISIBLE : View.GONE;
		refillText.setVisibility(visibility);

		refillTitleText.setVisibility(visibility);
	}
}
