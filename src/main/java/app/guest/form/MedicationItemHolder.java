/*
 * Shows one prescription in the guest list, switching between a read-only view and edit fields,
 * and writes edits back to the cart after a pause in typing. Each text change restarts a 500 ms
 * CountDownTimer and records the row's current prescription as pending. When the timer finishes,
 * it copies the field's text into that prescription and calls RefillCart.updateItem.
 * setRxNumberAndName flushes pending edits before loading new values, so typed text reaches the
 * prescription it was typed for before the fields change.
 */
package app.guest.form;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Prescription;
import autocomplete.MedicationNameAdapter;
import refill.BaseMedicationViewHolder;

public class MedicationItemHolder extends BaseMedicationViewHolder
{
    private View medicationContainer;
    private View editMedicationContainer;

    private EditText rxNumberEdit;
    private AutoCompleteTextView rxNameEdit;
    private MedicationNameAdapter rxNameAdapter;

    /**
     * One-shot timers whose tick interval equals their 500 ms duration. Because each keystroke
     * restarts them, only the last change in a burst is saved.
     */
    private CountDownTimer rxNumberTimer;
    private CountDownTimer rxNameTimer;

    // Prescription each running timer writes to, taken when the text changed.
    private Prescription rxNumberPending;
    private Prescription rxNamePending;

    public MedicationItemHolder(View itemView)
    {
        super(itemView);

        medicationContainer = itemView.findViewById(R.id.medication_container);
        editMedicationContainer = itemView.findViewById(R.id.edit_medication_container);

        rxNumberEdit = itemView.findViewById(R.id.edit_rx_number);
        rxNameEdit = itemView.findViewById(R.id.edit_rx_name);

        rxNameAdapter = new MedicationNameAdapter(itemView.getContext());
        rxNameEdit.setAdapter(rxNameAdapter);

        rxNumberTimer = new CountDownTimer(500, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Do nothing
            }

            @Override
            public void onFinish()
            {
                // Skips the write while the holder has no item bound; the pending prescription is
                // then left in place.
                if (item == null)
                {
                    return;
                }

                Prescription prescription = rxNumberPending;
                // Cleared before the write, so a flush from setRxNumberAndName followed by a stray
                // onFinish cannot save twice.
                rxNumberPending = null;
                if (prescription == null)
                {
                    return;
                }

                // Reads the field when the timer finishes, so the saved value is the latest text,
                // not the text from the change that started the timer.
                prescription.setRxNumber(rxNumberEdit.getText().toString());
                RefillCart.getInstance().updateItem(prescription);
            }
        };

        rxNameTimer = new CountDownTimer(500, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                if (item == null)
                {
                    return;
                }

                Prescription prescription = rxNamePending;
                rxNamePending = null;
                if (prescription == null)
                {
                    return;
                }

                prescription.setRxName(rxNameEdit.getText().toString());
                RefillCart.getInstance().updateItem(prescription);
            }
        };


        rxNumberEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                rxNumberTimer.cancel();
                // Captured at change time, so the write targets the prescription shown while
                // typing even if the holder is rebound before the timer fires.
                rxNumberPending = item == null ? null : item.getPrescription();
                rxNumberTimer.start();
            }

        });

        rxNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                rxNameTimer.cancel();
                rxNamePending = item == null ? null : item.getPrescription();
                rxNameTimer.start();
            }

        });

    }

    /**
     * Exactly one of the two containers is visible: the read-only one outside editing, the edit
     * fields while editing.
     */
    @Override
    protected void setEditing(boolean editing)
    {
        medicationContainer.setVisibility(editing ? View.GONE : View.VISIBLE);
        editMedicationContainer.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setRxNumberAndName(String rxNumber, String rxName)
    {
        // Write any edit still waiting for its timer before the fields take the new values.
        if (rxNumberPending != null)
        {
            rxNumberTimer.cancel();
            rxNumberTimer.onFinish();
        }
        if (rxNamePending != null)
        {
            rxNameTimer.cancel();
            rxNameTimer.onFinish();
        }
        super.setRxNumberAndName(rxNumber, rxName);
        // setText fires the watchers above. Each field therefore restarts its timer and, 500 ms
        // later, writes the text just set back through RefillCart.updateItem, unless item is null
        // by then.
        rxNumberEdit.setText(rxNumber);
        rxNameEdit.setText(rxName);
    }

}
