/*
 * Shows search results as name and address rows and starts a pharmacy save when a row is tapped.
 * setResults replaces the list and redraws it. Each holder remembers the selection it last bound,
 * and its click listener reads that at click time. A recycled holder therefore saves whichever
 * pharmacy it currently shows.
 */
package app.search.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.PharmacyLocation;
import app.model.PharmacySelection;
import app.task.PharmacySaveTask;

/**
 * The pharmacies a search found. Tapping one saves it as the app's pharmacy; the saved pharmacy
 * then closes the search and the home screen downloads its config.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultHolder> {
    /**
     * Null until the first setResults call.
     */
    private ArrayList<PharmacySelection> results;

    public void setResults(ArrayList<PharmacySelection> results) {
        this.results = results;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null result list shows no rows rather than failing.
        return results == null ? 0 : results.size();
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        holder.bind(results.get(position));
    }

    static class ResultHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView address;
        /**
         * Set by bind. The click listener, created once in the constructor, reads it when tapped.
         */
        private PharmacySelection selection;

        ResultHolder(View view) {
            super(view);
            name = view.findViewById(R.id.title);
            address = view.findViewById(R.id.address);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task receives the selection's pharmacy, not the location that the row
                    // displays.
                    new PharmacySaveTask(v.getContext()).execute(selection.getPharmacy());
                }
            });
        }

        void bind(PharmacySelection selection) {
            this.selection = selection;
            Context context = itemView.getContext();
            PharmacyLocation location = selection.getPharmacyLocation();
            name.setText(location.getLocationName());
            // Two lines: the street line, then city, state and zip formatted through the
            // city_state_zip string resource.
            address.setText(location.getAddressLine1() + "\n" + context.getString(R.string.city_state_zip,
                    location.getCity(), location.getState(), location.getZipCode()));
        }
    }
}
