/*
 * Item view holder whose delete click runs the base handling first and then removes its medication
 * from the shared RefillCart, which notifies listeners.
 */
package app.guest.form;

import android.view.View;

import refill.MedicationViewHolder;

public class GuestMedicationViewHolder extends MedicationViewHolder {

    public GuestMedicationViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void onDeleteClicked(View view) {
        super.onDeleteClicked(view);

        RefillCart.getInstance().removeItem(view.getContext(), this.medication);
    }
}
