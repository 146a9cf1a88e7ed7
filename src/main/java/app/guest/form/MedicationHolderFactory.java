/*
 * Supplies ItemHolderFactory with MedicationItemHolder instances, so each list row gets this
 * package's editable medication holder.
 */
package app.guest.form;

import android.view.View;

import refill.BaseMedicationViewHolder;
import refill.ItemHolderFactory;

public class MedicationHolderFactory extends ItemHolderFactory {
    @Override
    protected BaseMedicationViewHolder createViewHolder(View itemView) {
        return new MedicationItemHolder(itemView);
    }
}
