/*
 * Shows a flat list of MedicationListItem entries, each either a header or a medication.
 * getItemViewType picks one of two layouts from isHeader. onBindViewHolder either sets the header
 * title or fills the row through showMedication and attaches an edit click. The holders are plain
 * ViewHolders, so each bind looks its views up again by id.
 */
package medications;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;

import java.util.List;

import app.model.Prescription;
import app.ui.AppUtils;
import items.MedicationListItem;

/**
 * Lists every person's medications under a header with the person's name. Tapping a medication
 * opens it for editing.
 */
public class MedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MEDICATION = 1;

    /**
     * Null until setItems is called; getItemCount counts null as zero rows. Kept by reference.
     */
    private List<MedicationListItem> items;

    public void setItems(List<MedicationListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader() ? TYPE_HEADER : TYPE_MEDICATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.medication_header_item : R.layout.medication_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (viewType == TYPE_MEDICATION) {
            // The medication_item layout has a selection checkbox. It is hidden once, when the row
            // is created; binding never changes it, so it stays hidden as the row is recycled.
            view.findViewById(R.id.select_checkbox).setVisibility(View.GONE);
        }
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MedicationListItem item = items.get(position);
        if (item.isHeader()) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.getTitle());
            return;
        }
        showMedication(holder.itemView, item.getPrescription());
        // A new listener is set on every bind and replaces the previous item's one, so clicks
        // always act on the item now shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches only when the row's context is an Activity; otherwise the click does
                // nothing.
                if (view.getContext() instanceof Activity) {
                    UpdateMedicationActivity.launch((Activity) view.getContext(), item.getPrescription(), true);
                }
            }
        });
    }

    /**
     * Fills a medication_item row: name, prescription number and, when known, the last refill.
     */
    static void showMedication(View row, Prescription medication) {
        Context context = row.getContext();
        ((TextView) row.findViewById(R.id.medication_name)).setText(medication.getRxName());
        ((TextView) row.findViewById(R.id.rx_number)).setText(AppUtils.formatPrescriptionNumber(context, medication));
        Long lastRefill = medication.getLastRefilledMillis();
        TextView lastRefillView = (TextView) row.findViewById(R.id.last_refill);
        // A null or non-positive time counts as unknown. A time of 0 hides the view and clears its
        // text, while a positive time shows the formatted date. Clearing the text keeps a recycled
        // row from showing an earlier medication's date.
        boolean known = lastRefill != null && lastRefill > 0;
        lastRefillView.setVisibility(known ? View.VISIBLE : View.GONE);
        lastRefillView.setText(known ? AppUtils.formatLastRefillDate(context, lastRefill, true) : "");
    }
}
