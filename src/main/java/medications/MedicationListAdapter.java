/*
 * Binds a person's MedicationItems to check-box rows and passes each change in selection to a
 * MedicationSelectionListener. The selected flag lives on the MedicationItem, so a recycled row
 * shows the right state when it is bound again. The listener is found by walking the view's
 * context chain to the hosting activity, and tapping anywhere on the row works the same as tapping
 * the box.
 */
package medications;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.List;

import items.MedicationItem;
import refill.MedicationSelectionListener;

/**
 * Lists a person's medications with a check box each. Checking or unchecking one tells the hosting
 * activity through {@link MedicationSelectionListener}.
 */
public class MedicationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MedicationItem> items;

    public void setItems(List<MedicationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.medication_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MedicationItem item = items.get(position);
        MedicationAdapter.showMedication(holder.itemView, item.getPrescription());
        final CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.select_checkbox);
        // Restores the stored selection on each bind; setChecked does not trigger the click
        // listener set below.
        checkBox.setChecked(item.isSelected());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is updated before the listener is looked up, so the flag changes even
                // if no listener is found.
                item.setSelected(checkBox.isChecked());
                MedicationSelectionListener listener = findListener(view.getContext());
                if (listener == null) {
                    return;
                }
                if (item.isSelected()) {
                    listener.onMedicationSelected(item.getPrescription());
                } else {
                    listener.onMedicationDeselected(item.getPrescription());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // performClick toggles the box and runs its click listener, so a row tap takes the
                // same path as a box tap.
                checkBox.performClick();
            }
        });
    }

    private static MedicationSelectionListener findListener(Context context) {
        // Unwraps wrapper contexts, such as a theme wrapper around the activity, until one
        // implements the listener or the chain ends at a context that is not a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof MedicationSelectionListener)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof MedicationSelectionListener ? (MedicationSelectionListener) context : null;
    }
}
