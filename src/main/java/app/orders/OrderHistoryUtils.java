/*
 * Turns order-history JSON and cart items into Order and CartItem models, and binds those models
 * to list and detail text views. The parse methods log and swallow JSON errors, so they return
 * null, a partly filled object or a shorter list rather than throwing. Display methods map the
 * numeric status code through OrderStatus to a title, a details text and a color, and hide the
 * view for unrecognized codes. For the contact-pharmacy status the details text gets a tappable
 * phone number that opens the dialer through the given activity.
 */
package app.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import api.JsonUtils;
import app.model.Account2;
import app.model.CartItem;
import app.model.Order;
import app.model.PharmacyLocation;
import app.telemetry.AppLogger;
import app.ui.AppUtils;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryUtils {

    /**
     * Orders options alphabetically by medication name using String.compareTo, so the order is
     * case-sensitive and uppercase sorts before lowercase; parseMedications sorts with it.
     */
    public static final Comparator<CartItem.CartItemOption> medicationComparator = new Comparator<CartItem.CartItemOption>() {
        @Override
        public int compare(CartItem.CartItemOption lhs, CartItem.CartItemOption rhs) {
            return lhs.getMedicationName().compareTo(rhs.getMedicationName());
        }
    };

    private static class Constants {
        private static final String TAG = "OrderHistoryUtils";
    }

    /**
     * Each status carries a server code plus the string and color resources for its title and
     * details. Both contact-pharmacy constants share code 40000 and differ only in their details
     * text.
     */
    public enum OrderStatus {
        Processing(20000, R.string.order_status_processing, R.string.order_status_processing_details, R.color.dodger_blue),
        Ready(20001, R.string.order_status_ready, R.string.order_status_ready_details, R.color.light_green),
        Delivered(20002, R.string.order_status_delivered, R.string.order_status_delivered_details, R.color.form_text),
        PickedUp(20003, R.string.order_status_picked_up, R.string.order_status_picked_up_details, R.color.form_text),
        ContactPharmacyWithPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_with_phone_number, R.color.orange),
        ContactPharmacyWithoutPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_without_phone_number, R.color.orange),
        Unknown(-1, R.string.order_status_contact_unknown, R.string.order_status_contact_unknown, R.color.orange);

        private final int code;
        private final int colorRes;
        private final int titleRes;
        private final int detailsRes;

        OrderStatus(int code, int titleRes, int detailsRes, int colorRes) {
            this.code = code;
            this.titleRes = titleRes;
            this.detailsRes = detailsRes;
            this.colorRes = colorRes;
        }

        /**
         * Scans values in declaration order and returns the first match, so code 40000 always
         * yields ContactPharmacyWithPhoneNumber. Any code not listed, such as 0 or 30000, yields
         * Unknown.
         */
        public static OrderStatus fromCode(int c) {
            for (OrderStatus status : OrderStatus.values()) {
                if (status.getCode() == c) return status;
            }

            return Unknown;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves the color resource to an ARGB int against the given context.
         */
        public int getColor2(Context context) {
           return ContextCompat.getColor(context, colorRes);
        }

        public int getDetailsRes() {
            return detailsRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    public static Long parseDate(String dateString) {
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared. The
        // pattern has no zone field, so the text is read as UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Long date = null;

        try {
            Date parsed = dateFormat.parse(dateString);
            date = parsed.getTime();
        } catch (ParseException e) {
            AppLogger.getInstance().error(Constants.TAG, "Cannot parse date object");
        }

        // Null when the text does not match the pattern; the failure is logged, not thrown, so
        // callers may store a null created or updated time.
        return date;
    }

    /**
     * Builds an Order from a cart item plus its raw JSON. Profiles and addresses are kept both as
     * JSON text and as the parsed models the cart item already holds. Returns null when the JSON
     * has no profiles array, because getJSONArray throws.
     */
    public static Order parseOrder(JSONObject jsonObj, CartItem cartItem, Account2 currentAccount) {
        try {
            Order order = new Order();
            // The cart item carries order fields under its own getters: position is the status
            // code, unit label and notes are the created and updated dates, quantity is the
            // delivery method, unit price is the total, unit of measure and variant are the
            // pharmacy id and name.
            order.orderId = cartItem.getItemId();
            order.accountId = currentAccount.getAccountId();
            order.orderStatusCode = cartItem.getPosition();
            order.createdDateMillis = parseDate(cartItem.getUnitLabel());
            order.updatedDateMillis = parseDate(cartItem.getNotes());
            order.deliveryMethodId = cartItem.getQuantity();
            // A null unit price leaves orderTotal at its default.
            if (cartItem.getUnitPrice() != null) {
                order.orderTotal = cartItem.getUnitPrice();
            }
            order.profilesJson = jsonObj.getJSONArray("profiles").toString();
            order.itemGroups = cartItem.getGroups();

            // optJSONObject yields null for a missing or non-object key, so an order may lack
            // either address; each parsed address is copied only when its JSON is present.
            JSONObject pharmacyAddressObj = jsonObj.optJSONObject("pharmacy_address");
            if (pharmacyAddressObj != null) {
                order.pharmacyAddressJson = pharmacyAddressObj.toString();
                order.pharmacyAddress = cartItem.getFulfillment();
            }

            JSONObject deliveryAddressObj = jsonObj.optJSONObject("delivery_address");
            if (deliveryAddressObj != null) {
                order.deliveryAddressJson = deliveryAddressObj.toString();
                order.deliveryAddress = cartItem.getSecondaryFulfillment();
            }

            order.pharmacyId = cartItem.getUnitOfMeasure();
            order.pharmacyName = cartItem.getVariant();

            return order;
        } catch (JSONException e) {
            AppLogger.getInstance().error(Constants.TAG, "Cannot parse order history object");
        }

        return null;
    }

    /**
     * Builds the contact-pharmacy details text. It picks the with-phone or without-phone variant
     * by whether the order's pharmacy has a phone number, and turns that number into a blue link
     * that dials it.
     */
    private static SpannableString buildContactSpan(Order order, final Activity activity) {

        final String phone = getPharmacyPhone(order);
        Context applicationContext = activity.getApplicationContext();

        String details = TextUtils.isEmpty(phone) ?
                applicationContext.getString(OrderStatus.ContactPharmacyWithoutPhoneNumber.getDetailsRes(), phone) :
                applicationContext.getString(OrderStatus.ContactPharmacyWithPhoneNumber.getDetailsRes(), phone);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                dialPhone(phone, activity);
            }
        };

        SpannableString spannableString = new SpannableString(details);

        if (!TextUtils.isEmpty(phone)) {
            // The span covers the phone number as it appears in the text
            int start = details.lastIndexOf(phone);
            // lastIndexOf takes the last occurrence. For example, a 12-character number that ends
            // the text at index 40 gives start 28 and end 40.
            int end = start + phone.length();

            // EXCLUSIVE_EXCLUSIVE keeps both spans from growing when text is inserted at their
            // edges.
            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dodger_blue)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Returns null both when the order has no pharmacy address and when its phone number is empty,
     * so callers test the result with TextUtils.isEmpty.
     */
    private static String getPharmacyPhone(Order order) {
        final PharmacyLocation pharmacyLocation = order.pharmacyAddress;

        return (pharmacyLocation != null && !TextUtils.isEmpty(pharmacyLocation.getPhoneNumber())) ?
                order.pharmacyAddress.getPhoneNumber() : null;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private static void dialPhone(String phone, Activity activity) {
        Uri uri = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        activity.startActivity(intent);
    }

    /**
     * Returns null if location_id is missing. If a later required field is missing, the location
     * built so far is returned, with the fields after the failing one left unset. The phone number
     * is read through getStringOrEmpty rather than getString.
     */
    public static PharmacyLocation parseAddress(String modelId, JSONObject addressObj) {
        PharmacyLocation location = null;

        try {
            String locationId = addressObj.getString("location_id");

            location = new PharmacyLocation(modelId, locationId);

            location.setCity(addressObj.getString("city"));
            location.setCountry(addressObj.getString("country"));
            location.setState(addressObj.getString("state"));
            location.setAddressLine1(addressObj.getString("street_one"));
            location.setAddressLine2(addressObj.getString("street_two"));
            location.setZipCode(addressObj.getString("zip"));
            location.setPhoneNumber(JsonUtils.getStringOrEmpty(addressObj, "phone_number"));
        } catch (JSONException e) {
            AppLogger.getInstance().error(Constants.TAG, "Cannot parse address object");
        }

        return location;
    }

    /**
     * A null or empty array gives an empty list. A malformed entry is logged and skipped, so the
     * result can be shorter than the array, and the remaining options are sorted by medication
     * name. Each option's label is set to groupId, and refill_successful becomes the selected flag
     * that OrderDetailView colors by.
     */
    public static List<CartItem.CartItemOption> parseMedications(String groupId, JSONArray jsonArray) {
        List<CartItem.CartItemOption> options = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() <= 0) return options;

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject medObj = jsonArray.getJSONObject(i);

                CartItem.CartItemOption option = new CartItem.CartItemOption();
                option.setMedicationId(JsonUtils.getRequiredString(medObj, "medication_id"));
                option.setMedicationName(JsonUtils.getStringOrEmpty(medObj, "medication_name"));
                option.setRxNumber(JsonUtils.getRequiredString(medObj, "prescription_number"));
                option.setSelected(JsonUtils.getRequiredBoolean(medObj, "refill_successful"));
                option.setLabel(groupId);

                options.add(option);
            } catch (JSONException e) {
                AppLogger.getInstance().error(Constants.TAG, "Cannot parse medications array");
            }
        }

        Collections.sort(options, medicationComparator);

        return options;
    }

    /**
     * A profile missing its id, its name or its medication_list is logged and dropped, while later
     * profiles still parse. The itemId is passed to parseMedications as the label for every
     * option, not the profile id.
     */
    public static List<CartItem.CartItemGroup> parseProfiles(String itemId, JSONArray jsonArray) {
        List<CartItem.CartItemGroup> profiles = new ArrayList<>();

        if (jsonArray == null || jsonArray.length() <= 0) return profiles;

        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject profileObj = jsonArray.getJSONObject(i);

                CartItem.CartItemGroup profile = new CartItem.CartItemGroup();
                profile.setGroupId(profileObj.getString("profile_id"));
                profile.setName(profileObj.getString("profile_name"));

                List<CartItem.CartItemOption> options = parseMedications(itemId, profileObj.getJSONArray("medication_list"));
                profile.setOptions(options);

                profiles.add(profile);
            } catch (JSONException e) {
                AppLogger.getInstance().error(Constants.TAG, "Cannot parse profiles array");
            }
        }

        return profiles;
    }

    /**
     * With more than one item the text is a count. Otherwise it is the first option's medication
     * name, else its rx name, else empty.
     */
    public static void setDescription(Order order, TextView descriptionView, Context context) {

        String description = null;

        int itemCount = order.getItemCount();
        boolean hasMultipleMeds = itemCount > 1;

        Context applicationContext = context.getApplicationContext();

        if (hasMultipleMeds) {
            description = applicationContext.getString(R.string.order_description_multiple_meds, itemCount);
        } else {
            // With no groups or no options the view is left untouched; OrderHistoryViewHolder
            // clears it before calling this.
            if (AppUtils.isEmptyCollection(order.itemGroups))
                return;

            CartItem.CartItemGroup group = order.itemGroups.get(0);
            if (AppUtils.isEmptyCollection(group.getOptions())) return;

            CartItem.CartItemOption option = group.getOptions().get(0);

            String medicationName = option.getMedicationName();
            String rxName = option.getRxName();

            if (!TextUtils.isEmpty(medicationName)) {
                description = medicationName;
            } else if (!TextUtils.isEmpty(rxName)) {
                description = rxName;
            }
        }

        if (description == null) {
            description = "";
        }

        descriptionView.setText(description);
    }

    /**
     * More than one group gives a count of profiles, exactly one gives that profile's name, and
     * none leaves the text null and the view gone.
     */
    public static void setRecipients(Order order, TextView recipientView, Context context) {

        String recipients = null;
        int groupCount = order.getItemGroupCount();
        boolean hasMultipleRecipients = groupCount > 1;

        Context applicationContext = context.getApplicationContext();

        if (hasMultipleRecipients) {
            recipients = applicationContext.getString(R.string.number_of_order_recipients_multiple_profiles, groupCount);
        } else {
            if (!AppUtils.isEmptyCollection(order.itemGroups)) {
                recipients = applicationContext.getString(R.string.number_of_order_recipients_single_profile, order.itemGroups.get(0).getName());
            }
        }

        int vis = TextUtils.isEmpty(recipients) ? View.GONE : View.VISIBLE;
        recipientView.setVisibility(vis);
        recipientView.setText(recipients);
    }

    /**
     * Shows the status title in its color. The view is hidden for codes that OrderStatus does not
     * list, though its text and color are still set.
     */
    public static void setStatus(int statusCode, TextView statusView, Context context) {

        OrderStatus orderStatus = OrderStatus.fromCode(statusCode);

        int vis = orderStatus == OrderStatus.Unknown ? View.GONE : View.VISIBLE;
        String statusTitle = context.getApplicationContext().getString(orderStatus.getTitleRes());
        statusView.setVisibility(vis);
        statusView.setText(statusTitle);
        statusView.setTextColor(orderStatus.getColor2(context));
    }

    /**
     * Shows the status details rather than the title. Because fromCode maps 40000 to
     * ContactPharmacyWithPhoneNumber, that case handles contact orders both with and without a
     * phone, and buildContactSpan picks the text.
     */
    public static void bindStatus(Order order, TextView statusView, Activity activity) {

        OrderStatus status = OrderStatus.fromCode(order.orderStatusCode);

        int vis = status == OrderStatus.Unknown ? View.GONE : View.VISIBLE;
        statusView.setVisibility(vis);

        switch (status) {
            case ContactPharmacyWithPhoneNumber:
                statusView.setText(buildContactSpan(order, activity));
                // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
                // highlight hides the tap highlight on the span.
                statusView.setMovementMethod(LinkMovementMethod.getInstance());
                statusView.setHighlightColor(Color.TRANSPARENT);
                break;
            case ContactPharmacyWithoutPhoneNumber:
            default:
                // The int overload of setText reads the details string resource.
                statusView.setText(status.getDetailsRes());
                break;
        }
    }
}
