/*
 * Adapts a PharmacyLocationSet to location_row views. setLocations keeps the set's list and its
 * selected location, then redraws everything. Each bind checks the row's location against the
 * selected one with equals and fills in name, address, phone and hours. It also stores the
 * location in the holder, so the address and phone listeners act on the row as it is currently
 * shown.
 */
package locations;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.PharmacyHours;
import app.model.PharmacyLocation;
import app.model.PharmacyLocationSet;
import app.ui.AppUtils;

/**
 * The pharmacy's locations, each with address, phone and opening hours; the primary location is
 * marked. The address opens a map and the phone number the dialer.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    /**
     * Null until a non-null set arrives; getItemCount then reports zero.
     */
    private ArrayList<PharmacyLocation> locations;
    /**
     * Matched to rows with equals, so the mark follows PharmacyLocation's equality, not object
     * identity. When this is null, no row is marked.
     */
    private PharmacyLocation selectedLocation;

    public void setLocations(PharmacyLocationSet locationSet) {
        locations = locationSet == null ? null : locationSet.getLocations();
        selectedLocation = locationSet == null ? null : locationSet.getSelectedLocation();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return locations == null ? 0 : locations.size();
    }

    @Override
    public long getItemId(int position) {
        // Derived from hashCode, so two locations that hash alike report the same id.
        return locations.get(position).hashCode();
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_row, parent, false);
        return new LocationHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, int position) {
        PharmacyLocation location = locations.get(position);
        holder.bind(location, location.equals(selectedLocation));
    }

    static class LocationHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final View selected;
        private final TextView address;
        private final TextView phone;
        private final TextView hours;
        private PharmacyLocation location;

        LocationHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.title);
            selected = view.findViewById(R.id.location_selected);
            address = (TextView) view.findViewById(R.id.location_address);
            phone = (TextView) view.findViewById(R.id.phone_number);
            hours = (TextView) view.findViewById(R.id.location_hours);
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMap(v.getContext(), location.getLatitude(), location.getLongitude(), location.getLocationName());
                }
            });
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires the row's context to be an Activity, otherwise the cast throws.
                    AppUtils.callNumber((Activity) v.getContext(), location.getPhoneNumber());
                }
            });
        }

        void bind(PharmacyLocation location, boolean isSelected) {
            this.location = location;
            Context context = itemView.getContext();
            name.setText(location.getLocationName());
            selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            StringBuilder addressText = new StringBuilder();
            appendLine(addressText, location.getAddressLine1());
            appendLine(addressText, location.getAddressLine2());
            // The city, state and zip are formatted through the city_state_zip string resource.
            // The result is added as the last address line whenever it is non-empty, even when the
            // address lines before it were skipped.
            appendLine(addressText, context.getString(R.string.city_state_zip,
                    location.getCity(), location.getState(), location.getZipCode()));
            address.setText(addressText);

            phone.setText(location.getPhoneNumber());

            // One line a day, in the stored order: by day, then by opening time.
            StringBuilder hoursText = new StringBuilder();
            ArrayList<PharmacyHours> schedule = location.getHours();
            if (schedule != null) {
                for (PharmacyHours day : schedule) {
                    // Each line is the day name, two spaces, then that day's hours text. A day's
                    // line is never empty, so every entry adds one line.
                    appendLine(hoursText, day.getDayName() + "  " + day.getHoursText(context));
                }
            }
            hours.setText(hoursText);
            // Hidden only when no day produced a line, which happens when getHours is null or
            // empty.
            hours.setVisibility(hoursText.length() == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Skips null or empty lines and puts a newline only between lines, so the text never
         * starts or ends with a break. For example, appending A, then an empty string, then B
         * gives A, a newline, B.
         */
        private static void appendLine(StringBuilder text, String line) {
            if (TextUtils.isEmpty(line)) {
                return;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }
}
