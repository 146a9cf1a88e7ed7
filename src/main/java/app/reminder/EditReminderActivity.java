/*
 * Abstract screen for creating or editing a Reminder2; subclasses supply the title, the button
 * text, delete support and a refill hook. onCreate finds the views and wires listeners that write
 * straight into the shared reminder field, which ensureReminder creates on demand. Picker results
 * come back through onTimeSet, keyed by callback id, and through onDateSet. saveReminder validates
 * the form, copies its values into the reminder, sets savePending and starts ReminderUpdateTask.
 * The loader then delivers the stored reminders, and when the matching one arrives with
 * savePending set, its alarms are scheduled and the screen closes.
 */
package app.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import acceptConsent.ReminderLoader;

import app.model.Reminder;
import app.model.Reminder2;
import app.task.ReminderUpdateTask;
import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.DatePickerFragment;
import app.ui.DialogUtils;
import app.ui.ThemeColors;
import app.ui.TimePickerFragment;

import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.Calendar;

import autocomplete.MedicationNameAdapter;

public abstract class EditReminderActivity extends BaseToolbarActivity
		implements TimePickerFragment.OnTimeSetListener,
				DatePickerDialog.OnDateSetListener,
				TriggerViewHolder.OnTriggerDeleteListener
{
	/**
	 * Callback ids passed to TimePickerFragment so onTimeSet can tell which button opened the
	 * picker: CALLBACK_ID_TIME adds a dose slot and CALLBACK_ID_DATE sets the refill time.
	 */
	private static final int CALLBACK_ID_TIME = 1;
	private static final int CALLBACK_ID_DATE = 2;

	/**
	 * Loader id; it must be unique within this activity's LoaderManager.
	 */
	private static final int LOADER_REMINDERS = 6;

	private static final String FRAG_TAG_TIME = "rxpharmacy.common.TIME_FRAG_TAG";
	private static final String FRAG_TAG_DATE = "rxpharmacy.common.DATE_FRAG_TAG";
	/**
	 * Bundle key that keeps reminderId across activity recreation.
	 */
	private static final String EXTRA_REMINDER_ID = "rxpharmacy.reminder.EXTRA_REMINDER_ID";

	private MedicationNameAdapter messageAdapter;
	private DaysBeforeAdapter daysAdapter;
	private TriggerListAdapter triggerAdapter;

	/**
	 * Working reminder that every form listener writes into; it stays null until ensureReminder
	 * runs or the loader supplies a match.
	 */
	protected Reminder2 reminder;

	/**
	 * Id used to pick the reminder out of the loaded list; it is restored from saved state and set
	 * again on each save.
	 */
	protected String reminderId;

	protected AutoCompleteTextView doseMessage;
	private View addDoseButton;
	private RecyclerView triggerList;
	private View cancelButton;
	private Button editButton;
	protected View loadingSpinner;
	protected SwitchCompat refillSwitch;
	private View refillContainer;
	protected AutoCompleteTextView refillMessage;
	protected TextView startDateText;
	private View startDateButton;
	protected TextView refillTimeText;
	private View refillTimeButton;
	protected Spinner daysBeforeSpinner;
	protected EditText dosePerRefill;
	protected CheckBox sundayBox;
	protected CheckBox mondayBox;
	protected CheckBox tuesdayBox;
	protected CheckBox wednesdayBox;
	protected CheckBox thursdayBox;
	protected CheckBox fridayBox;
	protected CheckBox saturdayBox;

	/**
	 * True from the start of an update task until the next non-empty loader delivery, which then
	 * schedules alarms and finishes the activity.
	 */
	private boolean savePending;

	/**
	 * Runs after the views are found and the colors applied, but before the listeners are
	 * attached, so a check box changed here does not write into reminder.
	 */
	protected void onPreInit()
	{
	}

	protected abstract int getContentLayoutRes();

	protected abstract int getEditButtonTextRes();

	/**
	 * Drives the visibility of the delete menu item in onPrepareOptionsMenu; the default false
	 * hides it.
	 */
	protected boolean canDelete()
	{
		return false;
	}

	/**
	 * Called after a non-empty loader delivery, once the trigger list has been refreshed.
	 */
	protected void onReminderLoaded()
	{
	}

	/**
	 * Called when the delete menu item is chosen; by default it does nothing.
	 */
	protected void onDeleteReminder()
	{
	}

	/**
	 * Called by saveReminder with the switch state just before the update task starts.
	 */
	protected abstract void setRefillEnabled(boolean enabled);

	protected void hideLoading()
	{
		loadingSpinner.setVisibility(View.INVISIBLE);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_edit_reminder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(getContentLayoutRes());

		doseMessage = (AutoCompleteTextView) findViewById(R.id.dose_message);
		addDoseButton = findViewById(R.id.add_dose_button);
		triggerList = (RecyclerView) findViewById(R.id.dose_trigger_list);
		cancelButton = findViewById(R.id.cancel_button);
		editButton = (Button) findViewById(R.id.edit_button);
		loadingSpinner = findViewById(R.id.loading_spinner);

		refillSwitch = (SwitchCompat) findViewById(R.id.refill_switch);
		refillContainer = findViewById(R.id.refill_container);
		refillMessage = (AutoCompleteTextView) findViewById(R.id.refill_message);
		startDateText = (TextView) findViewById(R.id.start_date);
		startDateButton = findViewById(R.id.start_date_button);
		refillTimeText = (TextView) findViewById(R.id.refill_time);
		refillTimeButton = findViewById(R.id.refill_time_button);
		daysBeforeSpinner = (Spinner) findViewById(R.id.days_before_spinner);
		dosePerRefill = (EditText) findViewById(R.id.dose_per_refill);
		sundayBox = (CheckBox) findViewById(R.id.sunday_button);
		mondayBox = (CheckBox) findViewById(R.id.monday_button);
		tuesdayBox = (CheckBox) findViewById(R.id.tuesday_button);
		wednesdayBox = (CheckBox) findViewById(R.id.wednesday_button);
		thursdayBox = (CheckBox) findViewById(R.id.thursday_button);
		fridayBox = (CheckBox) findViewById(R.id.friday_button);
		saturdayBox = (CheckBox) findViewById(R.id.saturday_button);

		savePending = false;

		// On a first launch there is no saved state, so reminderId starts null and the loader
		// result is matched by the working reminder's id instead.
		reminderId = savedInstanceState == null ? null : savedInstanceState.getString(EXTRA_REMINDER_ID);
		// Must run after the views are found; with a theme primary color it also creates the
		// working reminder and stores that color on it.
		applyColors();
		onPreInit();

		editButton.setText(getEditButtonTextRes());

		messageAdapter = new MedicationNameAdapter(appContext);
		daysAdapter = new DaysBeforeAdapter(appContext);
		daysBeforeSpinner.setAdapter(daysAdapter);

		triggerAdapter = new TriggerListAdapter();
		triggerList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
		triggerList.setAdapter(triggerAdapter);
		// Keeps the trigger list out of nested scrolling, so it moves with the surrounding layout
		// instead of scrolling on its own.
		triggerList.setNestedScrollingEnabled(false);

		addDoseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The result returns to onTimeSet with CALLBACK_ID_TIME and becomes a new dose
				// slot.
				TimePickerFragment.newInstance(CALLBACK_ID_TIME)
						.show(getSupportFragmentManager(), FRAG_TAG_TIME);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveReminder();
			}
		});

		refillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// GONE, rather than INVISIBLE, removes the refill fields from the layout while the
				// switch is off.
				refillContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		startDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatePickerFragment frag = new DatePickerFragment();
				frag.show(getSupportFragmentManager(), FRAG_TAG_DATE);
			}
		});

		refillTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the same fragment tag as the dose picker; only the callback id makes
				// onTimeSet set the refill time instead.
				TimePickerFragment.newInstance(CALLBACK_ID_DATE)
						.show(getSupportFragmentManager(), FRAG_TAG_TIME);
			}
		});

		// Each day box writes its state directly into the reminder; saveReminder later rejects a
		// reminder with no days via hasNoDays.
		sundayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setSunday(isChecked);
			}
		});

		mondayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setMonday(isChecked);
			}
		});

		tuesdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setTuesday(isChecked);
			}
		});

		wednesdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setWednesday(isChecked);
			}
		});

		thursdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setThursday(isChecked);
			}
		});

		fridayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setFriday(isChecked);
			}
		});

		saturdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ensureReminder();
				reminder.setSaturday(isChecked);
			}
		});

		// initLoader reuses an existing loader with this id across configuration changes and only
		// otherwise creates a new ReminderLoader.
		getSupportLoaderManager().initLoader(LOADER_REMINDERS, null, new LoaderManager.LoaderCallbacks<ArrayList<Reminder2>>()
		{
			@Override
			public Loader<ArrayList<Reminder2>> onCreateLoader(int id, Bundle args)
			{
				return new ReminderLoader(appContext);
			}

			@Override
			public void onLoadFinished(Loader<ArrayList<Reminder2>> loader, ArrayList<Reminder2> data)
			{
				// A null or empty result skips all of this, so the spinner stays visible and
				// savePending stays set; only bindAdapters runs.
				if (!AppUtils.isEmptyCollection(data))
				{
					// With no known id, falls back to the id of the in-memory reminder, such as
					// one just created by ensureReminder.
					if (TextUtils.isEmpty(reminderId))
						reminderId = reminder == null ? null : reminder.getReminderId();

					// The loop variable shadows the field, so the match is stored through
					// EditReminderActivity.this; the last match wins, and with no match the
					// in-memory reminder is kept.
					if (!TextUtils.isEmpty(reminderId))
						for (Reminder2 reminder : data)
						{
							if (reminderId.equals(reminder.getReminderId()))
								EditReminderActivity.this.reminder = reminder;
						}

					// A save is finished once the stored reminder comes back: schedule its alarms and close.
					if (reminder != null && savePending)
					{
						RxAlarmReceiver.scheduleDoseAlarm(appContext, reminder);
						RxAlarmReceiver.scheduleRefillAlarm(appContext, reminder);
						finish();
					}

					// Hiding the spinner and clearing savePending let saveReminder's duplicate
					// guard accept the next tap.
					hideLoading();
					savePending = false;
					// Hands the adapter the reminder's own dose slot list, or clears the list when
					// there is no reminder.
					triggerAdapter.setTriggers(reminder == null ? null : reminder.getDoseSlots());
					onReminderLoaded();
				}

				// Runs on every delivery, including an empty one, and attaches the medication name
				// suggestions to both message fields.
				bindAdapters();
			}

			@Override
			public void onLoaderReset(Loader<ArrayList<Reminder2>> loader)
			{
			}
		});
	}

	/**
	 * The picker can answer before any reminder exists, so one is created first; callback ids
	 * other than the two known ones are ignored.
	 */
	@Override
	public void onTimeSet(int callbackId, int hour, int minutes)
	{
		ensureReminder();

		switch (callbackId)
		{
			case CALLBACK_ID_DATE:
				reminder.setRefillTriggerTime(hour, minutes);
				refillTimeText.setText(reminder.getRefillTriggerTimeText(appContext));
				break;

			case CALLBACK_ID_TIME:
				reminder.addDoseSlot(hour, minutes);
				triggerAdapter.setTriggers(reminder.getDoseSlots());
				break;
		}
	}

	/**
	 * Starts from the current instant and replaces only the date fields, so the stored time keeps
	 * today's clock time; monthOfYear is zero-based, as Calendar.MONTH expects.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		ensureReminder();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.DATE, dayOfMonth);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.YEAR, year);
		// Calendar resolves the three set fields together here, so the order of the set calls does
		// not matter.
		final long time = calendar.getTimeInMillis();

		reminder.setRefillStartTimeMillis(time);
		startDateText.setText(reminder.getRefillStartDateText(appContext));
	}

	/**
	 * Reached from TriggerViewHolder through its context; the list is refreshed from the reminder
	 * after the slot is removed.
	 */
	@Override
	public void onTriggerDelete(Reminder trigger)
	{
		if (reminder == null)
			triggerAdapter.setTriggers(null);
		else
		{
			reminder.removeDoseSlot(trigger);
			triggerAdapter.setTriggers(reminder.getDoseSlots());
		}
	}

	@Override
	protected boolean createExtraMenu(Menu menu)
	{
		super.createExtraMenu(menu);
		getMenuInflater().inflate(R.menu.edit_reminder_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_delete:
				onDeleteReminder();
				return true;

			case R.id.action_settings:
				openNotificationSettings();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Delete is shown only when canDelete allows it and settings only on API 26 or newer; the menu
	 * is displayed if the superclass or either item asks for it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final boolean superResult = super.onPrepareOptionsMenu(menu);
		final boolean showDelete = canDelete();
		menu.findItem(R.id.action_delete).setVisible(showDelete);

		final boolean showSettings = notificationsSupported();
		menu.findItem(R.id.action_settings).setVisible(showSettings);

		return superResult || showDelete || showSettings;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_REMINDER_ID, reminderId);
	}

	/**
	 * The lint warning is suppressed because this settings action and extra need API 26;
	 * notificationsSupported guards the call at run time.
	 */
	@SuppressLint("InlinedApi")
	private void openNotificationSettings()
	{
		if (!notificationsSupported())
			return;

		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// Opens the system notification settings page for this app's package.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(intent);
	}

	/**
	 * True on Android O (API 26) and newer.
	 */
	private boolean notificationsSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Does nothing without a theme primary color, or while addDoseButton is still null before
	 * onCreate has found the views. A missing light color falls back to the primary color, and the
	 * primary color is also stored on the reminder.
	 */
	private void applyColors()
	{
		Integer primary = ThemeColors.getInstance().getPrimaryColor();
		if (primary == null || addDoseButton == null)
			return;

		Integer light = ThemeColors.getInstance().getLightColor();
		if (light == null)
			light = primary;

		addDoseButton.setBackgroundColor(primary);
		cancelButton.setBackgroundColor(light);
		editButton.setBackgroundColor(primary);
		startDateButton.setBackgroundColor(primary);
		refillTimeButton.setBackgroundColor(primary);

		ColorStateList tintList = ColorStateList.valueOf(primary);
		sundayBox.setBackgroundTintList(tintList);
		mondayBox.setBackgroundTintList(tintList);
		tuesdayBox.setBackgroundTintList(tintList);
		wednesdayBox.setBackgroundTintList(tintList);
		thursdayBox.setBackgroundTintList(tintList);
		fridayBox.setBackgroundTintList(tintList);
		saturdayBox.setBackgroundTintList(tintList);

		ensureReminder();
		reminder.setColor(primary);
	}

	/**
	 * Re-tints the form whenever the toolbar colors are applied again.
	 */
	@Override
	protected void applyToolbarColors()
	{
		super.applyToolbarColors();
		applyColors();
	}

	private void bindAdapters()
	{
		doseMessage.setAdapter(messageAdapter);
		refillMessage.setAdapter(messageAdapter);
	}

	/**
	 * Creates a blank reminder on demand; every writer to reminder calls this first, so reminder
	 * is non-null after it.
	 */
	private void ensureReminder()
	{
		if (reminder == null)
			reminder = new Reminder2();
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its error anchored on the dose
	 * message field and returns without saving. Without an AlarmManager the method returns without
	 * any message.
	 */
	private void saveReminder()
	{
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (alarmService == null)
			return;

		ensureReminder();

		String doseOrder = doseMessage.getText().toString();
		if (TextUtils.isEmpty(doseOrder))
		{
			DialogUtils.showError(this, doseMessage, R.string.dose_message_missing);
			return;
		}

		if (reminder.hasNoDays())
		{
			DialogUtils.showError(this, doseMessage, R.string.dose_days_missing);
			return;
		}

		if (AppUtils.isEmptyCollection(reminder.getDoseSlots()))
		{
			DialogUtils.showError(this, doseMessage, R.string.dose_triggers_missing);
			return;
		}

		// With refill off, the refill message, dose count and days-before values are all saved as
		// null.
		final boolean refillEnabled = refillSwitch.isChecked();
		reminder.setRefillActive(refillEnabled);

		final String refillOrder;
		final Integer refillPerOrder;
		final Integer notifyDaysBefore;
		if (!refillEnabled)
		{
			refillOrder = null;
			refillPerOrder = null;
			notifyDaysBefore = null;
		}
		else
		{
			String message = refillMessage.getText().toString();
			String dosePerRefill = this.dosePerRefill.getText().toString();

			if (TextUtils.isEmpty(message))
			{
				DialogUtils.showError(this, doseMessage, R.string.refill_reminder_message_missing);
				return;
			}

			// A start time of zero or less means no date has been picked yet.
			if (reminder.getRefillStartTimeMillis() <= 0)
			{
				DialogUtils.showError(this, doseMessage, R.string.start_date_missing);
				return;
			}

			if (reminder.getRefillTriggerSeconds() == null)
			{
				DialogUtils.showError(this, doseMessage, R.string.refill_reminder_time_missing);
				return;
			}

			if (TextUtils.isEmpty(dosePerRefill))
			{
				DialogUtils.showError(this, doseMessage, R.string.dose_per_refill_missing);
				return;
			}

			refillOrder = message;
			// For example "30" gives 30, while "abc" or an overflowing "99999999999" throws and
			// shows the generic save error.
			try
			{
				refillPerOrder = Integer.parseInt(dosePerRefill);
			}
			catch (NumberFormatException e)
			{
				DialogUtils.showError(this, doseMessage, R.string.save_reminder_error);
				return;
			}

			// Catches "0" and negative input such as "-2", which parse without error.
			if (refillPerOrder <= 0)
			{
				DialogUtils.showError(this, doseMessage, R.string.dose_per_refill_negative);
				return;
			}

			// DaysBeforeAdapter supplies an Integer from 0 to 7; a null selection fails the
			// instanceof test.
			Object selectedItem = daysBeforeSpinner.getSelectedItem();
			if (!(selectedItem instanceof Integer))
			{
				DialogUtils.showError(this, doseMessage, R.string.save_reminder_error);
				return;
			}

			notifyDaysBefore = (Integer) selectedItem;
		}

		// These values are written only after every check passes; day flags, dose slots and picked
		// times were already written by their listeners.
		reminder.setDoseMessage(doseOrder);
		reminder.setRefillMessage(refillOrder);
		reminder.setDosePerRefill(refillPerOrder);
		reminder.setRemindDaysBeforeRefill(notifyDaysBefore);

		// Remembered so the next loader delivery can pick out the stored copy of this reminder.
		reminderId = reminder.getReminderId();

		// While the spinner is visible, a tap is a no-op, so repeated taps start at most one
		// update task; onLoadFinished hides the spinner again.
		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;

		loadingSpinner.setVisibility(View.VISIBLE);

		// Set before the task starts, so the loader delivery that follows the write completes the
		// save.
		savePending = true;
		setRefillEnabled(refillEnabled);
		new ReminderUpdateTask(appContext).execute(reminder);
	}
}
