/*
 * Fetches the account's order history as a JSON array and replaces that account's stored order
 * history in the local SQLite database with it. parseResponse deletes the account's saved orders
 * first. For each array element it builds a CartItem with parseOrder, passes it with the raw JSON
 * to OrderHistoryUtils.parseOrder to get an Order, and saves that Order. Elements that fail are
 * logged and skipped, so one bad order does not stop the rest. Afterwards the order loaders are
 * reloaded, and the listener gets a null Void result.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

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

public class OrderHistoryRequest2 extends LoginRequest {

  /**
   * Held so parseResponse can clear and save orders for this account.
   */
  private final Account2 user;

  public OrderHistoryRequest2(Activity activity, Account2 user,
      JsonRequest.ResponseListener<Void> listener) {
    super(activity, 0, user, listener);
    this.user = user;
  }

  /**
   * Maps one order object onto CartItem's general-purpose setters: order id to item id, status
   * code to position, status text to description, dates to unit label and notes, pharmacy id and
   * name to unit of measure and variant, and delivery method to quantity text. Any JSONException
   * from the reads below makes it log and return null, which parseResponse treats as a skipped
   * order.
   */
  private CartItem parseOrder(JSONObject jsonObject) {
    CartItem order;
    try {
      order = new CartItem();

      order.setItemId(JsonUtils.getRequiredString(jsonObject, "order_id"));

      // ORDER PROFILES
      JSONArray jsonProfiles = jsonObject.getJSONArray("profiles");
      // The order id is passed along with the profiles, and getJSONArray throws when profiles is
      // missing, which aborts this order.
      order.setGroups(OrderHistoryUtils.parseProfiles(order.getItemId(), jsonProfiles));

      // ORDER STATUS
      order.setPosition(JsonUtils.getIntOrNull(jsonObject, "order_status_code"));
      order.setDescription(JsonUtils.getStringOrEmpty(jsonObject, "order_status_description"));

      // Both dates are stored as the raw strings from the reply, not parsed.
      order.setUnitLabel(JsonUtils.getRequiredString(jsonObject, "created_date"));
      order.setNotes(JsonUtils.getRequiredString(jsonObject, "updated_date"));

      // PHARMACY
      String pharmacyId = JsonUtils.getRequiredString(jsonObject, "pharmacy_id");
      String pharmacyName = JsonUtils.getRequiredString(jsonObject, "pharmacy_name");
      // The pharmacy id is also reused below as the key for parsing the pharmacy address.
      order.setUnitOfMeasure(pharmacyId);
      order.setVariant(pharmacyName);

      // DELIVERY
      order.setQuantityText(JsonUtils.getStringOrEmpty(jsonObject, "delivery_method"));

      // PHARMACY ADDRESS
      JSONObject jsonAddress = jsonObject.optJSONObject("pharmacy_address");
      // pharmacy_address is optional; when it is absent the fulfillment is left unset instead of
      // failing the order.
      if (jsonAddress != null) {
        order.setFulfillment(OrderHistoryUtils.parseAddress(pharmacyId, jsonAddress));
      }
    } catch (JSONException e) {
      AppLogger.getInstance().error("OrderHistoryRequest", "Cannot parse OrderHistory");
      // Returning null rather than throwing lets the caller's loop continue with the next element.
      return null;
    }

    return order;
  }

  //
  // Request
  //

  @Override
  protected boolean shouldAddAuth() {
    // Returning true asks the base request to attach the account's auth to this call.
    return true;
  }

  //
  // Response
  //

  @Override
  protected Void parseResponse(String jsonString) throws JSONException {
    // A reply that is not a JSON array throws here, before anything is deleted.
    JSONArray jsonArray = new JSONArray(jsonString);

    SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

    // Delete the entire stored history for this account before saving the new one
    OrderHistoryDb.deleteAllForAccount(db, user);

    // The old history is already gone at this point, so a reply whose elements all fail leaves the
    // account with no stored orders.
    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        final JSONObject jsonObject = jsonArray.getJSONObject(i);

        final CartItem item = parseOrder(jsonObject);
        // OrderHistoryUtils.parseOrder is skipped when parseOrder returned null, and either null
        // means nothing is saved for this element.
        final Order thickOrder = item == null ? null : OrderHistoryUtils.parseOrder(jsonObject, item, user);
        if (thickOrder != null) {
          OrderHistoryDb.saveOrder(db, thickOrder);
        }
      } catch (JSONException e) {
        // A JSONException from reading element i or from building its Order is logged with the
        // index, and the loop moves on.
        AppLogger.getInstance().error("OrderHistoryRequest", "Skipped OrderHistory from Json Object With Index: " + i);
      }
    }

    // Update order list for this user.
    loaders.OrderLoader.reload(context);
    // Both loaders are reloaded after all saves, so order screens re-query the rewritten rows;
    // null is the Void result.
    loaders.OrderHistoryCursorLoader.reload(context);
    return null;
  }

  @Override
  public String getUrl() {
    // The URL is the configured web service base, then the API version, then refill and
    // order_history as path segments, e.g. base B and version V give B/V/refill/order_history.
    return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
        .appendPath(context.getString(R.string.rx_api_version))
        .appendPath("refill")
        .appendPath("order_history")
        .build().toString();
  }
}
