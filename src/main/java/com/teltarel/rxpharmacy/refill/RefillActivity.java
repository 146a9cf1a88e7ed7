/*
 * Hosts the refill screen in a toolbar activity and forwards each medication selection and
 * deselection callback to the RefillFragment placed in its layout.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import androidx.fragment.app.Fragment;
import app.model.Prescription;
import refill.MedicationSelectionListener;
import app.ui.BaseToolbarActivity;

/**
 * Primary {@link Activity} for performing a refill operation. Houses a {@link RefillFragment}
 * to handle the selection of medications for the refill.
 */
public class RefillActivity extends BaseToolbarActivity implements MedicationSelectionListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_refill;
    }

    @Override
    public void onMedicationSelected(Prescription selection) {
        // The fragment is looked up by id on every callback rather than cached, so the current
        // instance is used; if it is missing or not a RefillFragment, the selection is ignored.
        Fragment refillFragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
        if (! (refillFragment instanceof RefillFragment)) return;
        ((RefillFragment) refillFragment).addMedication(selection);
    }

    @Override
    public void onMedicationDeselected(Prescription selection) {
        // This uses the same lookup as selection, and a deselection with no RefillFragment present
        // is dropped.
        Fragment refillFragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
        if (! (refillFragment instanceof RefillFragment)) return;
        ((RefillFragment) refillFragment).removeMedication(selection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.refills_title);
    }
}
