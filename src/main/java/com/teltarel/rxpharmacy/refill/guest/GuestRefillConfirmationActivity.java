package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import loaders.ConfirmationLoader;
import loaders.DataLoader;

import app.model.OrderRequest;
import app.model.TextItem;

import api.GuestRefillRequest;
import api.JsonRequest;

import app.guest.form.RefillCart;
import app.guest.form.MedicationHolderFactory;

import app.telemetry.AnalyticsTracker;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;

import refill.ItemHolderFactory;
import refill.RefillConfirmationActivity;

import tracking.MessageTracker;
import tracking.ProfileValueField;
import tracking.RefillTracking;

/**
 * Shows the result of a refill submitted by a guest user and offers the guest user to sign up for
 * an account.
 */
public class GuestRefillConfirmationActivity extends RefillConfirmationActivity {
    private String refillId;

    /**
     * Show the refill confirmation activity for a guest refill.
     *
     * @param activity Activity that is requesting display of the refill confirmation UI.
     * @param refillId Refill identifier for the purchase.
     */
    public static void start(Activity activity, String refillId) {
        // Nothing starts without a refill ID and an activity.
        if (TextUtils.isEmpty(refillId) || activity == null) {
            return;
        }

        // show the activity and pass extra details used to display the confirmation
        Intent intent = new Intent(activity, GuestRefillConfirmationActivity.class);
        // The same key is read back in onBeforeLoad.
        intent.putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", refillId);
        activity.startActivity(intent);
    }

    /**
     * Creates the adapter used to display the refilled medications.
     *
     * @return The adapter that is used to display the refill medications.
     */
    @Override
    protected ItemHolderFactory createAdapter() {
        return new MedicationHolderFactory();
    }

    /**
     * Gets the loader that will provide the data used to display in the list of prescriptions that
     * were refilled in this purchase.
     *
     * @return The loader that will provide the data used to display in the list of prescriptions
     * that were refilled in this purchase.
     */
    @Override
    protected DataLoader createLoader() {
        return new ConfirmationLoader(appContext);
    }

    /**
     * Creates the request that submits the guest refill order.
     *
     * @param refillRequest Details used to create the refill request.
     * @param listener      Listener that manages the response.
     * @return The request that was created to submit the order to the server.
     */
    @Override
    protected Request<String> submitRefill(OrderRequest refillRequest, JsonRequest.ResponseListener<String> listener) {
        // ensure the refill request contains order details
        if (!(refillRequest instanceof TextItem)) {
            // Orders that are not TextItem produce no request, and null is returned.
            return null;
        }

        // get the pharmacy identifier stored on the order
        TextItem order = (TextItem) refillRequest;
        // The title is passed as the pharmacy argument of GuestRefillRequest. GuestRefillActivity
        // stores the pharmacy ID there before submitting.
        String pharmacyName = order.getTitle();

        // create the request
        return new GuestRefillRequest(appContext, pharmacyName, order, listener);
    }

    /**
     * Provides the refill request used to submit the refill order.
     *
     * @return The refill request used to submit the refill order.
     */
    @Override
    protected OrderRequest getRefillRequest() {
        // Reads the shared cart singleton, so the result reflects the cart at the time of the
        // call.
        return RefillCart.getInstance().getOrder();
    }

    /**
     * Called when the user chooses to sign-up for an account. Shows the registration UI, providing
     * the submitted refill identifier.
     */
    @Override
    protected void onSignUpClicked() {
        // refillId is null if the intent was missing or lacked the extra.
        RegistrationActivity.startWithRefillId(this, refillId);
        finish();
    }

    /**
     * Called before loading data and displaying the list of prescriptions that were refilled.
     */
    @Override
    protected void onBeforeLoad() {
        super.onBeforeLoad();

        // ensure there are extras
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // get the refill ID for the refill that was just submitted for this guest user
        refillId = intent.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");
    }

    /**
     * Reports the guest refill results event.
     *
     * @param messageTracker Telemetry for the network request.
     * @param profileField   Telemetry data for the user's current pharmacy.
     * @param refillTracking Telemetry for refill details.
     */
    @Override
    protected void onRefillFailure(MessageTracker messageTracker, ProfileValueField profileField,
                                   RefillTracking refillTracking) {
        // A new MessageTracker is sent rather than the one passed in. No medication count is added
        // on this path.
        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.guestRefillResults,
                new MessageTracker(), profileField, refillTracking);
    }

    /**
     * Reports the guest refill results event along with the number of medications in the cart.
     *
     * @param messageTracker Telemetry for the network request.
     * @param profileField   Telemetry data for the user's current pharmacy.
     * @param refillTracking Telemetry for refill details.
     */
    @Override
    protected void onRefillSuccess(MessageTracker messageTracker, ProfileValueField profileField,
                                   RefillTracking refillTracking) {
        // track the quantity of medications in the cart
        int numMedications = RefillCart.getInstance().getTotal();
        // The count is taken from the cart singleton, which the successful request has just updated.
        refillTracking.setMedicationCount(numMedications);
        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.guestRefillResults,
                new MessageTracker(), profileField, refillTracking);
    }

    /**
     * Shows or hides the buttons; the sign-up views are hidden while the buttons are visible.
     *
     * @param visible The flag that indicates whether the buttons should be visible.
     */
    @Override
    protected void setButtonsVisible(boolean visible) {
        super.setButtonsVisible(visible);

        // hide the sign-up UI while the buttons are visible
        int visibility = visible ? View.GONE : View.VISIBLE;
        signUpMessageView.setVisibility(visibility);
        signUpButton.setVisibility(visibility);
    }

    /**
     * Called when the screen should be viewable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_GUEST_REFILL_RESULTS);
    }
}
