package refill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Prescription;

/**
 * Shows a list of selected prescriptions.
 */
public class MedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Data
    private ArrayList<Prescription> medications;

    /**
     * Binds the view holder to a list item.
     */
    private void bindItem(MedicationViewHolder holder, int position) {
        Prescription medication = medications.get(position);
        holder.bind(medication);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return medications == null ? 0 : medications.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only MedicationViewHolder instances are bound; any other holder is left untouched.
        if (holder instanceof MedicationViewHolder) {
            bindItem((MedicationViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating against the parent without attaching lets RecyclerView add the row itself.
        return createViewHolder(inflater.inflate(getLayoutResId(), parent, false));
    }

    /**
     * Creates the view holder which represents each item in the list. Override to provide custom actions.
     */
    protected MedicationViewHolder createViewHolder(View view) {
        return new MedicationViewHolder(view);
    }

    /**
     * Returns the ID of the layout which contains a single item in the list. The layout must contain
     * the following views:
     * <p>
     * {@link R.id#medication_label} TextView containing the medication's name
     */
    protected int getLayoutResId() {
        return R.layout.refill_selected_medication_item;
    }

    /**
     * Sets the medications displayed in the list.
     */
    public void setMedications(ArrayList<Prescription> medications) {
        // The caller's list is kept by reference. Later changes to it appear only after another
        // notify call.
        this.medications = medications;
        notifyDataSetChanged();
    }
}
