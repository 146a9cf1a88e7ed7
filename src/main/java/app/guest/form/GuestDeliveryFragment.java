/*
 * Collects the guest's email, order comments, delivery method and, for shipping methods, a street
 * address, and writes them into the RefillCart order. onRefillDataLoaded looks up the order
 * destination's settings in refillData. Those settings fill the delivery spinner's options and
 * decide whether the comment and address fields are offered. The method may run before the view
 * exists; then it only records the location, and onCreateView calls it again once the fields are
 * inflated. Each spinner selection shows or hides the address block. isPageComplete validates the
 * form and saves it to the cart when the checks pass.
 */
package app.guest.form;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import app.model.Address;
import app.model.DeliveryTypes;
import app.model.HomeConfig;
import app.model.OrderRequest;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.Profile;
import app.model.TextItem;
import adapters.DeliveryOptionAdapter;
import com.teltarel.rxpharmacy.refill.guest.BaseRefillFragment;
import com.pocketrx.family_drug20160922095111.R;

public class GuestDeliveryFragment extends BaseRefillFragment
{
    private EditText emailField;
    private EditText commentsField;
    private View commentContainer;

    private Spinner deliverySpinner;

    private View addressContainer;
    private EditText addressLineOneField;
    private EditText addressLineTwoField;
    private EditText cityField;
    private EditText stateField;
    private EditText zipCodeField;

    private DeliveryOptionAdapter deliveryAdapter;
    /**
     * Settings of the location on the current order, set by updateLocationOptions and
     * onRefillDataLoaded. When it is null, both address-visibility checks treat address entry as
     * allowed.
     */
    private PharmacyLocation2 selectedLocation;

    /**
     * Shows the address block only when the type is a shipping type and the location permits
     * delivery details. A null location passes the second test, and a call made before the view is
     * inflated does nothing.
     */
    private void updateAddressVisibility(int deliveryType)
    {
        if (addressContainer == null)
        {
            return;
        }

        boolean visible = DeliveryTypes.isShippingType(deliveryType);
        PharmacyLocation2 location = selectedLocation;
        boolean allowsAddresses =
                (location == null) ? true : location.getAllowsDeliveryDetails();

        addressContainer.setVisibility(visible && allowsAddresses ? View.VISIBLE : View.GONE);
    }

    private void showDeliveryError()
    {
        showActivityError(R.string.guest_delivery_error);
    }

    /**
     * Loads a saved comment under the location's rules. The container is hidden when comments are
     * not allowed, and otherwise the field gets a length filter at the location's limit. A limit
     * of zero or less falls back to 255: with limit 0, a saved 300-character comment is cleared
     * while a 200-character one is kept.
     */
    private void updateComments(String comments)
    {
        PharmacyLocation2 location = selectedLocation;
        if (location == null)
        {
            // Always clear this field if there is no location
            commentsField.setText("");
            return;
        }

        int charLimit = location.getCommentCharLimit();
        boolean allowComments = location.getAllowsComments();
        if (charLimit <= 0)
        {
            charLimit = 255;
        }

        // Text longer than the limit is discarded, not truncated.
        if (TextUtils.isEmpty(comments) || !allowComments || comments.length() > charLimit)
        {
            // If the old message is too long or invalid then we'll just clear it
            comments = "";
        }

        commentContainer.setVisibility(allowComments ? View.VISIBLE : View.GONE);

        if (allowComments)
        {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(charLimit);
            // setFilters replaces any earlier filter array, so the length cap follows the location
            // whose settings were applied last.
            commentsField.setFilters(filterArray);
        }

        commentsField.setText(comments);
    }

    /**
     * Moves the spinner to the delivery method already stored on the order header. A missing
     * refillData, header or method leaves the current selection, and so does a method the adapter
     * does not offer (position below zero).
     */
    private void selectCurrentDeliveryOption()
    {
        HomeConfig refillData = this.refillData;
        if (refillData == null)
        {
            return;
        }

        OrderRequest header = refillData.getHeader();
        if (header == null)
        {
            return;
        }

        Integer deliveryType = header.getDeliveryMethodId();
        if (deliveryType == null)
        {
            return;
        }

        int position = deliveryAdapter.getPosition(deliveryType);
        if (position < 0)
        {
            return;
        }

        deliverySpinner.setSelection(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Context context = this.context;

        View view = inflater.inflate(R.layout.fragment_guest_delivery,parent,false);

        emailField = view.findViewById(R.id.email);
        commentsField = view.findViewById(R.id.comments);
        commentContainer = view.findViewById(R.id.comment_container);

        deliverySpinner = view.findViewById(R.id.delivery_spinner);
        addressContainer = view.findViewById(R.id.address_container);
        addressLineOneField = view.findViewById(R.id.address_line_one);
        addressLineTwoField = view.findViewById(R.id.address_line_two);
        cityField = view.findViewById(R.id.city);
        stateField = view.findViewById(R.id.state);
        zipCodeField = view.findViewById(R.id.zip_code);

        deliveryAdapter = new DeliveryOptionAdapter(context);
        deliverySpinner.setAdapter(deliveryAdapter);

        // Each selection recomputes address visibility. An item that is not an Integer delivery
        // type, or no selection at all, hides the address block.
        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Integer)
                {
                    updateAddressVisibility((Integer) item);
                }
                else if (addressContainer != null)
                {
                    addressContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                if (addressContainer != null)
                {
                    addressContainer.setVisibility(View.GONE);
                }
            }
        });

        // Data that arrived before the view existed was applied only in part, so it is replayed
        // now that the fields can be filled.
        if (refillData != null)
        {
            onRefillDataLoaded(refillData);
        }

        return view;
    }

    /**
     * Copies the form into the cart's order, creating the order and its payment profile when
     * absent. Returns false after showing an error when no delivery type is selected. It also
     * returns false when a shipping order is missing address line one, city, state or zip; address
     * line two may be empty.
     */
    @Override
    public boolean isPageComplete()
    {
        if (refillData == null)
        {
            return false;
        }

        // Read form data
        String emailAddress = emailField.getText().toString();
        String comments = commentsField.getText().toString();
        Object selectedItem = deliverySpinner.getSelectedItem();
        if (!(selectedItem instanceof Integer))
        {
            showDeliveryError();
            return false;
        }

        Integer deliveryType = (Integer) selectedItem;
        String deliveryTypeName = DeliveryTypes.toDeliveryTypeName(deliveryType);
        boolean isDelivery = DeliveryTypes.isShippingType(deliveryType);

        // Get existing item
        RefillCart cart = RefillCart.getInstance();
        TextItem order = cart.getOrder();
        if (order == null)
        {
            order = new TextItem();
        }

        Profile profile = order.getPayment();
        if (profile == null)
        {
            profile = new Profile();
        }

        // Availability is set before the isAvailable test below, so whether an address is required
        // depends on the location stored here.
        order.setAvailability(selectedLocation);
        order.setDeliveryMethodId(deliveryType);
        profile.setDefaultDeliveryType(deliveryTypeName);

        // Stays null for non-shipping orders, so saving such an order replaces any earlier
        // shipping address with null.
        Address address = null;
        if (isDelivery && order.isAvailable())
        {
            // Read address information
            String addressLine1 = addressLineOneField.getText().toString();
            String addressLine2 = addressLineTwoField.getText().toString();
            String city = cityField.getText().toString();
            String state = stateField.getText().toString();
            String zipCode = zipCodeField.getText().toString();

            // Basic error checking
            if (TextUtils.isEmpty(addressLine1))
            {
                showActivityError(R.string.address_line_one_missing);
                return false;
            }
            else if (TextUtils.isEmpty(city))
            {
                showActivityError(R.string.city_missing);
                return false;
            }
            else if (TextUtils.isEmpty(state))
            {
                showActivityError(R.string.state_missing);
                return false;
            }
            else if (TextUtils.isEmpty(zipCode))
            {
                showActivityError(R.string.zip_code_missing);
                return false;
            }

            // Update the text item
            address = order.getShippingAddress();
            if (address == null)
            {
                address = new Address();
            }

            address.setAddressLine1(addressLine1);
            address.setAddressLine2(addressLine2);
            address.setCity(city);
            address.setState(state);
            address.setZipCode(zipCode);
        }

        // Update the text item with the latest values
        order.setShippingAddress(address);
        order.setPayment(profile);
        order.setSubtitle(emailAddress);
        order.setComment(comments);
        cart.setOrder(context, order);

        return true;
    }

    /**
     * Applies loaded data in two stages. The location-dependent delivery options and settings come
     * first and need no view. Once the fields exist, it fills the email, comments, delivery type
     * and any saved address.
     */
    @Override
    protected void onRefillDataLoaded(HomeConfig refillData)
    {
        TextItem order = refillData.getHeader();
        if (order == null)
        {
            return;
        }

        PharmacyLocation location = order.getDestination();
        // updateLocationOptions sets selectedLocation only once the adapter exists, so the lookup
        // below repeats it for the case where the view is not created yet.
        updateLocationOptions(location);
        if (location != null)
        {
            selectedLocation = refillData.getSetting(location.getLocationId());
        }

        // The view is not created yet; onCreateView applies the data once it is.
        if (emailField == null)
        {
            return;
        }

        // Email
        String email = order.getSubtitle();
        emailField.setText(email);

        // Comments
        String comments = order.getComment();
        updateComments(comments);

        // Delivery type
        Integer deliveryType = order.getDeliveryMethodId();
        // With no stored method, the first offered option decides address visibility; the spinner
        // selection itself is not changed here.
        if (deliveryType == null && deliverySpinner.getCount() > 0)
        {
            // Force a default selection
            deliveryType = (Integer) deliveryAdapter.getItem(0);
        }

        boolean isDelivery = DeliveryTypes.isShippingType(deliveryType);
        boolean allowsAddresses = selectedLocation == null ? true :
                selectedLocation.getAllowsDeliveryDetails();
        int visibility = isDelivery && allowsAddresses ? View.VISIBLE : View.GONE;
        addressContainer.setVisibility(visibility);

        // Shipping address
        Address address = order.getShippingAddress();
        // Saved address fields are restored whenever the location permits delivery details, even
        // while the block is hidden for a non-shipping type.
        if (address != null && allowsAddresses)
        {
            addressLineOneField.setText(address.getAddressLine1());
            addressLineTwoField.setText(address.getAddressLine2());
            cityField.setText(address.getCity());
            stateField.setText(address.getState());
            zipCodeField.setText(address.getZipCode());
        }
    }

    /**
     * Refills the delivery spinner with the given location's options and then reselects the
     * order's stored method. A null location, missing refillData or unknown location ID empties
     * the options through setOptions(null) and leaves selectedLocation null. Before onCreateView
     * has made the adapter, the call does nothing.
     */
    public void updateLocationOptions(PharmacyLocation location)
    {
        DeliveryOptionAdapter deliveryAdapter = this.deliveryAdapter;
        if (deliveryAdapter == null)
        {
            return;
        }

        if (location == null || refillData == null)
        {
            deliveryAdapter.setOptions(null);
            return;
        }

        selectedLocation = refillData.getSetting(location.getLocationId());
        if (selectedLocation == null)
        {
            deliveryAdapter.setOptions(null);
            return;
        }

        List<Integer> options = selectedLocation.getDeliveryOptions();
        deliveryAdapter.setOptions(options);
        selectCurrentDeliveryOption();
    }

}
