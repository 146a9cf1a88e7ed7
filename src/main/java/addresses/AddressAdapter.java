/*
 * Spinner adapter whose rows are the given addresses followed by one AddProfileItem carrying the
 * add_address string; a null list leaves only that row.
 */
package addresses;

import android.content.Context;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import adapters.LabelAdapter;
import app.model.Address;
import app.ui.AddProfileItem;

/**
 * Picks a delivery address: one row per address, then a row that adds an address.
 */
public class AddressAdapter extends LabelAdapter<Object> {

    public AddressAdapter(Context context) {
        super(context);
    }

    public void setAddresses(ArrayList<Address> addresses) {
        ArrayList<Object> rows = new ArrayList<>();
        if (addresses != null) {
            rows.addAll(addresses);
        }
        rows.add(new AddProfileItem(getContext().getString(R.string.add_address)));
        setRows(rows);
    }

    @Override
    protected CharSequence getLabel(Object item) {
        if (!(item instanceof Address)) {
            return String.valueOf(item);
        }
        Address address = (Address) item;
        return TextUtils.isEmpty(address.getAddressName()) ? address.getAddressLine1() : address.getAddressName();
    }
}
