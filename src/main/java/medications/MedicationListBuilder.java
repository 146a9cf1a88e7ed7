package medications;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.PharmacyData;
import app.model.Prescription;
import app.model.Profile;
import items.MedicationItem;

/**
 * Builds the rows of a person's medications for the refill form.
 */
public class MedicationListBuilder {

    /**
     * @param markSelected true to check the rows whose medication id is in {@code selected}
     * @param selected     the medications already picked, keyed by medication id
     */
    public static List<MedicationItem> build(Context context, Profile profile, PharmacyData data,
                                             boolean markSelected, HashMap<String, Prescription> selected) {
        List<MedicationItem> items = new ArrayList<>();
        if (profile == null || data == null) {
            return items;
        }
        ArrayList<Prescription> medications = data.getDosesByKey(profile.getProfileId());
        if (medications == null) {
            return items;
        }
        for (Prescription medication : medications) {
            boolean isSelected = markSelected && selected != null && selected.containsKey(medication.getMedicationId());
            items.add(new MedicationItem(medication, isSelected));
        }
        return items;
    }
}
