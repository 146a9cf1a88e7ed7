/*
 * Supplies the guest refill flow's medication list with the guest row layout and view holders. Its
 * delete action also removes the item from the shared RefillCart.
 */
package app.guest.form;

import android.view.View;

import refill.MedicationAdapter;
import refill.MedicationViewHolder;

import com.pocketrx.family_drug20160922095111.R;

public class GuestMedicationAdapter extends MedicationAdapter {

    @Override
    protected MedicationViewHolder createViewHolder(View view) {
        return new GuestMedicationViewHolder(view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.guest_refill_selected_medication_item;
    }
}
