/*
 * Process-wide singleton holding the in-progress refill order. addItem, removeItem and updateItem
 * edit the order's selected prescriptions, while setOrder, restore and clear replace or drop the
 * order outright. Every change except updateItem calls RefillDataLoader.notifyCartChanged so that
 * loaders see the new cart. Only getInstance is synchronized; the mutating methods carry no
 * locking.
 */
package app.guest.form;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

import loaders.RefillDataLoader;
import app.model.Alert;
import app.model.Prescription;
import app.model.TextItem;
import app.ui.AppUtils;

/**
 * RefillCart holds the state of the refill cart (ie: the user is currently
 * moving through the refill steps).
 */
public class RefillCart {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RefillCart instance;
    private TextItem order;
    /**
     * medications and total are only set through restore and read back through their getters.
     */
    private ArrayList<Alert> medications;
    private int total;

    private RefillCart() {
    }

    public static synchronized RefillCart getInstance() {
        // Lazy initialization of the singleton.
        if (instance == null) {
            instance = new RefillCart();
        }

        return instance;
    }

    public void addItem(final Context context, final Prescription medication) {//maintain selected medications
        if (this.order == null) {
            this.order = new TextItem();
        }

        ArrayList<Prescription> medications = this.order.getSelections();
        if (medications == null) {
            medications = new ArrayList<>();
        }

        // Each added item gets a fresh random id, replacing any id it had, so updateItem can later
        // find it.
        String id = java.util.UUID.randomUUID().toString();
        medication.setMedicationId(id);
        medications.add(medication);
        // Written back because the list may have been created just above when the order had none.
        this.order.setSelections(medications);
        RefillDataLoader.notifyCartChanged(context);
    }

    public void clear(final Context context) {
        // Drops the whole order; medications and total keep their values.
        this.order = null;
        RefillDataLoader.notifyCartChanged(context);
    }

    /**
     * Removes this medication from the list (if found) and notifies that the cart changed.
     */
    public void removeItem(final Context context, final Prescription medication) {
        if (null == this.order || null == medication) {
            return;
        }

        ArrayList<Prescription> medications = this.order.getSelections();

        if (medications == null) {
            return;
        }

        // ArrayList.remove uses Prescription equality and removes only the first match; a missing
        // item still triggers a change notification.
        medications.remove(medication);
        this.order.setSelections(medications);
        RefillDataLoader.notifyCartChanged(context);
    }

    public int getTotal() {
        return this.total;
    }

    public ArrayList<Alert> getMedications() {
        return this.medications;
    }

    public TextItem getOrder() {
        return this.order;
    }

    public void setOrder(final Context context, final TextItem order) {//maintain selected medications
        this.order = order;
        RefillDataLoader.notifyCartChanged(context);
    }

    public void updateItem(final Prescription medication) {
        if (medication == null || this.order == null) {
            return;
        }

        // Only items carrying an id, as addItem assigns, are updated.
        if (TextUtils.isEmpty(medication.getMedicationId())) {
            return;
        }

        ArrayList<Prescription> medications = this.order.getSelections();
        if (AppUtils.isEmptyCollection(medications)) {
            return;
        }
        // Removing and then re-adding replaces the first equal entry and moves the item to the
        // end; with no equal entry the item is simply appended. No change notification is sent
        // here.
        medications.remove(medication);
        medications.add(medication);
        this.order.setSelections(medications);
    }

    public void restore(final Context context, final TextItem order, final ArrayList<Alert> marks,
                        final int total) {
        // Restore the current state of the refill cart from the values given.
        this.order = order;
        this.medications = marks;
        this.total = total;
        RefillDataLoader.notifyCartChanged(context);
    }

}
