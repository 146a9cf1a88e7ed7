/*
 * Shows one dose slot's display time and sends delete taps to the hosting context, when that
 * context implements OnTriggerDeleteListener as EditReminderActivity does.
 */
package app.reminder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Reminder;

public class TriggerViewHolder extends RecyclerView.ViewHolder
{
	private Context appContext;

	private TextView doseTimeText;

	private Reminder trigger;

	public interface OnTriggerDeleteListener
	{
		void onTriggerDelete(Reminder trigger);
	}

	public TriggerViewHolder(View itemView)
	{
		super(itemView);
		appContext = itemView.getContext().getApplicationContext();

		doseTimeText = itemView.findViewById(R.id.dose_time);

		// Reads the trigger field at tap time, so the delete applies to the slot currently bound;
		// a context that is not a listener ignores the tap.
		itemView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context context = v.getContext();
				if (!(context instanceof OnTriggerDeleteListener))
					return;

				((OnTriggerDeleteListener) context).onTriggerDelete(trigger);
			}
		});
	}

	/**
	 * A null trigger clears the time text.
	 */
	public void bind(Reminder trigger)
	{
		this.trigger = trigger;

		String doseTime = trigger == null ? null : trigger.getDisplayTime(appContext);
		doseTimeText.setText(doseTime);
	}
}
