/*
 * Supplies what the base refill confirmation screen needs: the medication adapter, the loader, the
 * pending request and the network call that submits it. The pending request is read from the
 * shared RefillSession, and submission builds a RegisteredRefillRequest carrying the account
 * stored as that request's payload. Refill outcomes go to the analytics tracker under the
 * refillResults network event, and a page view is logged on each resume.
 */
package com.teltarel.rxpharmacy.refill;

import androidx.loader.content.Loader;
import loader.RefillLoader;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Account2;
import app.model.ObjectItem;
import app.model.OrderRequest;

import api.JsonRequest;
import api.RegisteredRefillRequest;

import app.telemetry.AnalyticsTracker;

import com.android.volley.Request;

import refill.ItemHolderFactory;
import refill.RefillMedicationAdapterImpl;
import refill.RefillSession;

import tracking.ProfileValueField;
import tracking.MessageTracker;
import tracking.RefillTracking;

/**
 * Confirmation {@link Activity} for a refill operation, submitted as a
 * {@link RegisteredRefillRequest}.
 */
public class RefillConfirmationActivity extends refill.RefillConfirmationActivity {

    @Override
    protected ItemHolderFactory createAdapter() {
        return new RefillMedicationAdapterImpl();
    }

    @Override
    protected Loader createLoader() {
        return new RefillLoader(appContext);
    }

    @Override
    protected Request<String> submitRefill(OrderRequest refillRequest, JsonRequest.ResponseListener<String> listener) {
        // Only ObjectItem requests can be submitted; any other OrderRequest yields null instead of
        // a network request.
        if (!(refillRequest instanceof ObjectItem)) return null;
        ObjectItem request = (ObjectItem) refillRequest;
        Account2 acct = request.getPayload();

        return new RegisteredRefillRequest(this, acct, request, listener);
    }

    @Override
    protected OrderRequest getRefillRequest() {
        // This reads the session singleton, so the request reflects whatever the session holds
        // when this is called.
        return RefillSession.getInstance().getConfig();
    }

    @Override
    protected void onRefillFailure(MessageTracker trackingData, ProfileValueField refillEvent, RefillTracking refillResults) {
        // A failure records only the start of the refillResults event, with the same contexts that
        // success passes.
        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.refillResults, trackingData, refillEvent, refillResults);
    }

    @Override
    protected void onRefillSuccess(MessageTracker trackingData, ProfileValueField refillEvent, RefillTracking refillResults) {
        // On success the reported result value is overwritten with the session's selection limit
        // before the end event is tracked.
        refillResults.setSelectionLimit(RefillSession.getInstance().getSelectionLimit());
        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.refillResults, trackingData, refillEvent, refillResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs after super.onResume on every resume, so returning to the screen logs another
        // page view.
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_REGISTERED_REFILL_RESULTS);
    }
}
