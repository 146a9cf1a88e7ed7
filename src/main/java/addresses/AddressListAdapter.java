/*
 * Feeds delivery addresses to TwoLineListAdapter: each row is keyed by addressId, titled with the
 * formatted address stripped of surrounding whitespace, and has no subtitle; open hands the tapped
 * address to UpdateAddressActivity.start from the given activity.
 */
package addresses;

import android.app.Activity;
import android.content.Context;

import com.teltarel.rxpharmacy.address.UpdateAddressActivity;

import java.util.ArrayList;

import app.model.Address;
import ui.TwoLineListAdapter;

/**
 * One row per delivery address. Tapping a row opens it for editing.
 */
public class AddressListAdapter extends TwoLineListAdapter<Address> {

    public void setAddresses(ArrayList<Address> addresses) {
        setItems(addresses);
    }

    @Override
    protected String getKey(Address address) {
        return address.getAddressId();
    }

    @Override
    protected CharSequence getTitle(Address address) {
        return address.getFormattedAddress().trim();
    }

    @Override
    protected CharSequence getSubtitle(Context context, Address address) {
        // Addresses have no second line, so null is returned for every address.
        return null;
    }

    @Override
    protected void open(Activity activity, Address address) {
        UpdateAddressActivity.start(activity, address);
    }
}
