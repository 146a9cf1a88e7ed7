package loaders;

import android.content.Context;

import java.util.ArrayList;

import app.guest.form.RefillCart;
import app.model.Alert;
import app.model.ListState;
import app.model.Prescription;
import app.model.TextItem;
import loader.RefillLoader;

/**
 * Loads the result of the guest's last refill request from the refill cart. Each alert is matched
 * to the cart medication whose id it carries.
 */
public class ConfirmationLoader extends DataLoader<ListState> {

    public ConfirmationLoader(Context context) {
        super(context);
    }

    @Override
    public ListState loadInBackground() {
        RefillCart cart = RefillCart.getInstance();
        ArrayList<Alert> alerts = cart.getMedications();
        TextItem order = cart.getOrder();
        if (alerts != null && order != null && order.getSelections() != null) {
            for (Alert alert : alerts) {
                for (Prescription prescription : order.getSelections()) {
                    if (prescription.getMedicationId() != null
                            && prescription.getMedicationId().equals(alert.getMessage())) {
                        alert.setAction(prescription);
                    }
                }
            }
        }
        return RefillLoader.buildResult(alerts, cart.getTotal(), order);
    }
}
