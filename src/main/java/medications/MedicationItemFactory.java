/*
 * Turns PharmacyData into a flat row list of one header per profile that has medications, followed
 * by that profile's medication rows. In latestOnly mode each profile gets only its medication with
 * the greatest last-refill time, and a missing time counts as 0.
 */
package medications;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.PharmacyData;
import app.model.Prescription;
import app.model.Profile;
import app.ui.AppUtils;
import items.MedicationListItem;

/**
 * Builds the medications screen's rows: each person who has medications, followed by them.
 */
public class MedicationItemFactory {

    /**
     * @param latestOnly true to list only each person's most recently refilled medication
     */
    public static List<MedicationListItem> build(Context context, PharmacyData data, boolean latestOnly) {
        List<MedicationListItem> items = new ArrayList<>();
        // Null data or a null profile list gives an empty list rather than an exception.
        if (data == null || data.getRefills() == null) {
            return items;
        }
        for (Profile profile : data.getRefills()) {
            ArrayList<Prescription> medications = data.getDosesByKey(profile.getProfileId());
            // A profile with no medications gets no header either, so the list never shows an
            // empty group.
            if (AppUtils.isEmptyCollection(medications)) {
                continue;
            }
            items.add(MedicationListItem.header(profile.getFullName()));
            Prescription latest = null;
            for (Prescription medication : medications) {
                if (!latestOnly) {
                    items.add(MedicationListItem.medication(medication));
                } else if (latest == null || refillTime(medication) > refillTime(latest)) {
                    latest = medication;
                }
            }
            // Only set in latestOnly mode, since the other branch adds each medication inside the
            // loop.
            if (latest != null) {
                items.add(MedicationListItem.medication(latest));
            }
        }
        return items;
    }

    private static long refillTime(Prescription medication) {
        Long millis = medication.getLastRefilledMillis();
        // Treats a missing refill time as 0, which ranks it below any medication with a known
        // time.
        return millis == null ? 0 : millis;
    }
}
