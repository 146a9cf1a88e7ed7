/*
 * Spinner adapter over integer delivery type codes, labelled through DeliveryTypes; setOptions and
 * setDeliveryOptions both replace the rows.
 */
package adapters;

import android.content.Context;

import java.util.List;

import app.model.DeliveryTypes;

/**
 * Picks a delivery type code (see DeliveryTypes) among those a location offers.
 */
public class DeliveryOptionAdapter extends LabelAdapter<Integer> {

    public DeliveryOptionAdapter(Context context) {
        super(context);
    }

    public void setDeliveryOptions(List<Integer> options) {
        setRows(options);
    }

    public void setOptions(List<Integer> options) {
        setDeliveryOptions(options);
    }

    @Override
    protected CharSequence getLabel(Integer type) {
        int labelRes = DeliveryTypes.getDeliveryTypeLabelRes(type);
        // A label resource of 0 means none exists for the code, so the name from
        // toDeliveryTypeName is shown instead.
        return labelRes != 0 ? getContext().getString(labelRes) : DeliveryTypes.toDeliveryTypeName(type);
    }
}
