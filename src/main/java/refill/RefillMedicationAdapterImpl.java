package refill;

import android.view.View;

/**
 * Adapter whose items allow the user to update medications.
 */
public class RefillMedicationAdapterImpl extends ItemHolderFactory {
    /**
     * Every row uses the editable holder, so rows can open the update screen while editing is
     * enabled.
     */
    @Override
    protected BaseMedicationViewHolder createViewHolder(View view) {
        return new EditableMedicationViewHolder(view);
    }
}
