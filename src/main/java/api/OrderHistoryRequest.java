/*
 * Loads the details of one refill order and stores them in the order-history table. It reuses
 * LoginRequest's account constructor, so it sends no body, and overrides getUrl to
 * "refill/order_history/<order id>". parseResponse fills a CartItem from the order JSON, has
 * OrderHistoryUtils build an Order from it and saves that order. It notifies both order loaders
 * even when parsing fails and nothing is saved. Because parseResponse is overridden,
 * UserDataParser does not run for this request.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import loaders.OrderLoader;
import loaders.OrderHistoryCursorLoader;
import app.db.OrderHistoryDb;
import app.db.RxDatabaseHelper;
import app.model.Account2;
import app.model.CartItem;
import app.model.Order;
import app.orders.OrderHistoryUtils;
import app.telemetry.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryRequest extends LoginRequest {

    private final Account2 user;
    private final String orderId;

    public OrderHistoryRequest(Activity activity, Account2 user, String orderId,
            JsonRequest.ResponseListener<Void> listener) {
        super(activity, Method.GET, user, listener);
        this.user = user;
        this.orderId = orderId;
    }

    @Override
    protected boolean shouldAddAuth() {
        return true;
    }

    /**
     * Stores the order in general-purpose CartItem fields. The item id holds the order id,
     * quantity text the delivery method, variant the pharmacy name, unit of measure the pharmacy
     * id, position the status code, unit price the total, description the status text, unit label
     * the created date and notes the updated date. Code that reads the stored item must use the
     * same mapping.
     */
    private void parseOrder(JSONObject jsonObj, CartItem orderItem) throws JSONException {

        // This local is the id from the response, not the orderId field used in the URL.
        String orderId = JsonUtils.getRequiredString(jsonObj,
                "order_id");
        orderItem.setItemId(orderId);

        JSONArray medicationsJson = jsonObj.getJSONArray("profiles");
        // The item id is set first because it is passed to the profile parser as a key.
        orderItem.setGroups(OrderHistoryUtils.parseProfiles(orderItem.getItemId(),
                medicationsJson));

        String deliveryMethod = JsonUtils.getStringOrEmpty(jsonObj,
                "delivery_method");
        orderItem.setQuantityText(deliveryMethod);

        // Get the name of Pharmacy
        String pharmacyName = JsonUtils.getRequiredString(jsonObj,
                "pharmacy_name");
        orderItem.setVariant(pharmacyName);

        // Get the Pharmacy Id
        String pharmacyId = JsonUtils.getRequiredString(jsonObj,
                "pharmacy_id");
        orderItem.setUnitOfMeasure(pharmacyId);

        // Both addresses are optional; a missing one leaves that fulfillment unset instead of
        // failing the parse.
        JSONObject pharmacyAddressJson = jsonObj
                .optJSONObject("pharmacy_address");
        if (null != pharmacyAddressJson) {
            orderItem.setFulfillment(OrderHistoryUtils.parseAddress(pharmacyId,
                    pharmacyAddressJson));
        }

        JSONObject deliveryAddressJson = jsonObj
                .optJSONObject("delivery_address");
        if (null != deliveryAddressJson) {
            orderItem.setSecondaryFulfillment(OrderHistoryUtils.parseAddress(pharmacyId,
                    deliveryAddressJson));
        }

        // The status code and the total may be null when absent. Required keys such as
        // pharmacy_name or created_date throw and end the parse.
        Integer statusCode = JsonUtils.getIntOrNull(jsonObj,
                "order_status_code");
        orderItem.setPosition(statusCode);

        // Get total price
        Double price = JsonUtils.getDoubleOrNull(jsonObj,
                "order_total");
        orderItem.setUnitPrice(price);

        // Get status description
        String orderStatusDes = JsonUtils.getStringOrEmpty(jsonObj,
                "order_status_description");
        orderItem.setDescription(orderStatusDes);

        String createdDate = JsonUtils.getRequiredString(jsonObj,
                "created_date");
        orderItem.setUnitLabel(createdDate);

        String updatedDate = JsonUtils.getRequiredString(jsonObj,
                "updated_date");
        orderItem.setNotes(updatedDate);
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {

        JSONObject jsonObj = new JSONObject(response);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // A JSON error inside this block is logged and swallowed, so the request still completes
        // with nothing saved. A malformed top-level response throws from the JSONObject
        // constructor above, before this block runs.
        try {
            CartItem orderItem = new CartItem();
            parseOrder(jsonObj, orderItem);

            Order order = OrderHistoryUtils.parseOrder(jsonObj, orderItem, user);
            // OrderHistoryUtils may return null, and then nothing is stored.
            if (order != null) {
                OrderHistoryDb.saveOrder(db, order);
            }
        } catch (JSONException e) {
            AppLogger.getInstance().error("OrderHistoryRequest",
                    "Cannot process OrderHistory details from Json Object");
        }

        OrderHistoryCursorLoader.notifyChanged(context);
        OrderLoader.notifyChanged(context);

        return null;
    }

    @Override
    public String getUrl() {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("refill")
                .appendPath("order_history")
                .appendPath(orderId)
                .build().toString();
    }
}
