/*
 * Lets the guest build the list of prescriptions to refill and shows the prescriptions already in
 * the order. Each one is entered by Rx number with an optional name, or the number is filled in
 * from a barcode scan. Added items go to the RefillCart singleton, while the shown list is read
 * from refillData's header whenever onRefillDataLoaded runs. updateBarcodeVisibility keeps scanMap
 * and locationId in step with the order's destination, and the scan button passes them to
 * BarcodeCaptureActivity. The scan result comes back through onActivityResult under request code
 * 44 and lands in the Rx number field.
 */
package app.guest.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.refill.guest.BaseRefillFragment;
import com.google.android.material.button.MaterialButton;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.List;

import app.model.HomeConfig;
import app.model.OrderRequest;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.Prescription;
import app.ui.AppUtils;
import app.ui.KeyboardUtil;
import app.ui.ThemeColors;
import autocomplete.MedicationNameAdapter;
import refill.MedicationAdapter;

public class GuestMedicationFragment extends BaseRefillFragment
{
    private EditText rxNumberField;
    private AutoCompleteTextView rxNameField;
    private View barcodeButton;
    private MaterialButton addButton;

    private RecyclerView selectedMedicationList;
    private View selectedMedicationsTitle;

    private MedicationAdapter medicationListAdapter;
    private MedicationNameAdapter rxNameAdapter;

    /**
     * Scan settings of the current destination, set by updateBarcodeVisibility and reset to null
     * by clearBarcodeState; both are sent as extras when a scan starts.
     */
    private String scanMap;
    private String locationId;

    /**
     * Tints the add button with the theme's primary color; with no primary color the button keeps
     * its layout tint.
     */
    private void applyAddButtonTint()
    {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null)
        {
            return;
        }

        addButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
    }

    /**
     * Shows the barcode button only when the destination's settings allow scanning and supply a
     * non-empty scan map. If refillData, the header, the destination or the settings lookup is
     * missing, the button is hidden and the stored scan values are cleared.
     */
    private void updateBarcodeVisibility()
    {
        HomeConfig refillData = this.refillData;
        if (refillData == null)
        {
            clearBarcodeState();
            return;
        }

        OrderRequest order = refillData.getHeader();
        if (order == null)
        {
            clearBarcodeState();
            return;
        }

        PharmacyLocation destination = order.getDestination();
        if (destination == null)
        {
            clearBarcodeState();
            return;
        }

        locationId = destination.getLocationId();
        PharmacyLocation2 location = refillData.getSetting(locationId);
        if (location == null)
        {
            clearBarcodeState();
            return;
        }

        boolean isEnabled = location.isScanningEnabled(context);
        scanMap = location.getBarcodeScanMap();
        if (TextUtils.isEmpty(scanMap))
        {
            isEnabled = false;
        }

        // INVISIBLE rather than GONE, so the button keeps its space in the layout when scanning is
        // off.
        int visibility = isEnabled ? View.VISIBLE : View.INVISIBLE;
        barcodeButton.setVisibility(visibility);
    }

    /**
     * Adds a prescription built from the two entry fields to the cart and then clears them. An
     * empty Rx number shows an error and adds nothing; an empty name is accepted.
     */
    private void addMedication()
    {
        String rxNumber = rxNumberField.getText().toString();
        String rxName = rxNameField.getText().toString();
        if (TextUtils.isEmpty(rxNumber))
        {
            showActivityError(R.string.rx_number_missing);
            return;
        }

        Prescription selection = new Prescription();
        selection.setRxNumber(rxNumber);
        selection.setRxName(rxName);
        RefillCart.getInstance().addItem(context, selection);
        rxNumberField.setText("");
        rxNameField.setText("");
        KeyboardUtil.hideKeyboard(getActivity(), rxNameField);
    }

    private void clearBarcodeState()
    {
        barcodeButton.setVisibility(View.INVISIBLE);
        scanMap = null;
        locationId = null;
    }

    /**
     * Accepts only a successful result carrying data for request code 44, the code the barcode
     * button starts the scanner with. A non-empty scanned value is copied into the Rx number
     * field, and the guest still has to add it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || resultCode != Activity.RESULT_OK)
        {
            return;
        }

        if(requestCode != 44)
        {
            return;
        }

        String barcode = data.getStringExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE");
        if (!TextUtils.isEmpty(barcode))
        {
            rxNumberField.setText(barcode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Context context = this.context;

        View view = inflater.inflate(R.layout.fragment_guest_medication,parent,false);

        rxNumberField = view.findViewById(R.id.rx_number);
        rxNameField = view.findViewById(R.id.rx_name);
        barcodeButton = view.findViewById(R.id.barcode);
        addButton = view.findViewById(R.id.add_button);

        selectedMedicationList = view.findViewById(R.id.selected_medication_list);
        selectedMedicationsTitle = view.findViewById(R.id.selected_medications_title);

        applyAddButtonTint();

        medicationListAdapter = new GuestMedicationAdapter();
        selectedMedicationList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        selectedMedicationList.setAdapter(medicationListAdapter);
        // With nested scrolling off, the list moves with the enclosing layout rather than
        // scrolling on its own.
        selectedMedicationList.setNestedScrollingEnabled(false);

        rxNameAdapter = new MedicationNameAdapter(context);
        rxNameField.setAdapter(rxNameAdapter);

        // Enter in the name field only dismisses the keyboard; adding still needs the add button
        // or page completion.
        KeyboardUtil.setOnEnterListener(rxNameField, new KeyboardUtil.KeyboardListener()
        {
            @Override
            public void onEnter()
            {
                KeyboardUtil.hideKeyboard(getActivity(), rxNameField);
            }
        });

        barcodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                {
                    return;
                }

                Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
                // Each extra is attached only when non-empty, so the scanner gets no key at all
                // rather than an empty value.
                if (!TextUtils.isEmpty(scanMap))
                {
                    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", scanMap);
                }

                if (!TextUtils.isEmpty(locationId))
                {
                    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", locationId);
                }

                startActivityForResult(intent, 44);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addMedication();
            }
        });

        return view;
    }

    /**
     * Treats text still in the entry fields as an item: an Rx number is added automatically, and a
     * name without a number is an error. After that, the page counts as complete only when the
     * header holds at least one selection.
     */
    @Override
    public boolean isPageComplete()
    {
        if (refillData == null)
        {
            return false;
        }

        KeyboardUtil.hideKeyboard(getActivity(), rxNameField);

        String rxNumber = rxNumberField.getText().toString();
        String rxName = rxNameField.getText().toString();
        boolean hasNumber = !TextUtils.isEmpty(rxNumber);
        boolean hasName = !TextUtils.isEmpty(rxName);

        if (hasNumber)
        {
            addMedication();
        }
        else if (hasName)
        {
            showActivityError(R.string.rx_number_missing);
            return false;
        }

        OrderRequest header = refillData.getHeader();
        if (header == null)
        {
            showActivityError(R.string.medications_not_found_message);
            return false;
        }

        List<Prescription> selections = header.getSelections();
        if (AppUtils.isEmptyCollection(selections))
        {
            showActivityError(R.string.medications_not_found_message);
            return false;
        }

        return true;
    }

    /**
     * Refreshes the scan settings, then lists the selections from the header of this.refillData
     * rather than the parameter. The list title is hidden while the selections are empty or null.
     */
    @Override
    protected void onRefillDataLoaded(HomeConfig refillData)
    {
        updateBarcodeVisibility();

        OrderRequest header = this.refillData.getHeader();
        if (header == null)
        {
            return;
        }

        ArrayList<Prescription> selections = header.getSelections();
        medicationListAdapter.setMedications(selections);
        selectedMedicationsTitle.setVisibility((AppUtils.isEmptyCollection(selections)) ? View.GONE : View.VISIBLE);
    }
}
