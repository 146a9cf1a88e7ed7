/*
 * Hosts the medications screen with its title. It adds the health menu after the base menu
 * entries, and the addMedicationReminder item opens ReminderActivity. Any other item goes to the
 * base handling.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

/** Container for all prescriptions for a user. */
public class MedicationActivity extends BaseToolbarActivity {

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_medication;
  }

  @Override
  protected boolean createExtraMenu(Menu menu) {
    // The base entries are added first and kept; returning true shows the combined menu.
    super.createExtraMenu(menu);
    getMenuInflater().inflate(R.menu.health_menu, menu);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.medications_title);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // A null item is reported as not handled.
    if (item == null)  {
      return false;
    }

    if (item.getItemId() == R.id.addMedicationReminder) {
      startActivity(new Intent(this, ReminderActivity.class));
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
