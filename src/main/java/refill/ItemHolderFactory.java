package refill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Alert;

/**
 * Lists the results of a refill request, one row per alert. Subclasses choose the row holder.
 */
public abstract class ItemHolderFactory extends RecyclerView.Adapter<BaseMedicationViewHolder> {
    private ArrayList<Alert> items;
    private boolean editable;

    protected abstract BaseMedicationViewHolder createViewHolder(View view);

    /**
     * @param editable true while failed medications may still be corrected and sent again
     */
    public void setItems(ArrayList<Alert> items, boolean editable) {
        this.items = items;
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public BaseMedicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refill_result_item, parent, false);
        return createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseMedicationViewHolder holder, int position) {
        holder.bind(items.get(position), editable);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
