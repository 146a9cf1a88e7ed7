/*
 * Spinner adapter mixing Profile rows, labelled by full name, with a trailing AddProfileItem
 * labelled through String.valueOf.
 */
package adapters;

import android.content.Context;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Profile;
import app.ui.AddProfileItem;

/**
 * Picks a person: one row per profile, then a row that adds a person.
 */
public class ProfileAdapter extends LabelAdapter<Object> {

    public ProfileAdapter(Context context) {
        super(context);
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        ArrayList<Object> rows = new ArrayList<>();
        if (profiles != null) {
            rows.addAll(profiles);
        }
        // Added last even for a null or empty list, so two profiles give three rows with the add
        // row at position 2.
        rows.add(new AddProfileItem(getContext().getString(R.string.add_person)));
        setRows(rows);
    }

    @Override
    protected CharSequence getLabel(Object item) {
        return item instanceof Profile ? ((Profile) item).getFullName() : String.valueOf(item);
    }
}
