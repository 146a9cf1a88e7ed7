/*
 * Shows the phone number and a message for the pharmacy location the user is most likely to use,
 * and dials that number when its button is tapped. A ProfileLoader supplies PharmacyData, and
 * selectProfile picks a location from it. The chosen location fills the phoneNumber field that the
 * button's handler reads. applyToolbarColors uses iconView and phoneButton, which
 * beforeToolbarSetup looks up, so they must be found before the base class calls it.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.model.Profile;
import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.ThemeColors;

import java.util.ArrayList;

public class ContactPharmacyActivity extends BaseToolbarActivity {

    private ImageView iconView;
    private View messageContainer;
    private Button phoneButton;
    private TextView messageView;

    /**
     * Written only by the loader callback; it stays null until data arrives, so taps before then
     * do nothing.
     */
    private String phoneNumber;

    /**
     * Only the first profile's default location id is used. Example: a first profile with default
     * id "12" and locations with ids "7" and "12" returns the "12" location. Missing data returns
     * null. Empty profiles or locations, an empty id, or no matching id all return the data's own
     * pharmacy location.
     */
    private PharmacyLocation selectProfile(PharmacyData pharmacyData) {
        if(pharmacyData == null) {
            return null;
        }

        ArrayList<Profile> refills = pharmacyData.getRefills();
        ArrayList<PharmacyLocation> locations = pharmacyData.getPharmacyLocations();

        if(AppUtils.isEmptyCollection(refills)
                || AppUtils.isEmptyCollection(locations)) {
            return pharmacyData.getPharmacyLocation();
        }

        Profile refill = refills.get(0);
        String selectedLocationId = refill.getDefaultLocationId();

        if(TextUtils.isEmpty(selectedLocationId)) {
            return pharmacyData.getPharmacyLocation();
        }

        for(PharmacyLocation pharmacyLocation : locations) {
            if(selectedLocationId.equals(pharmacyLocation.getLocationId())) {
                return pharmacyLocation;
            }
        }

        return pharmacyData.getPharmacyLocation();
    }

    /**
     * The guard ignores taps when no number is loaded or the location has none.
     */
    private void dialPhoneNumber() {
        if(TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        AppUtils.callNumber(this, phoneNumber);
    }

    /**
     * Runs the base toolbar coloring first, then tints the icon and the phone button with the
     * primary color; a null color keeps the tints from the layout.
     */
    @Override
    protected void applyToolbarColors() {
        super.applyToolbarColors();

        ThemeColors themeColors = ThemeColors.getInstance();
        Integer primaryColor = themeColors.getPrimaryColor();
        if(primaryColor == null) {
            return;
        }

        iconView.setImageTintList(ColorStateList.valueOf(primaryColor));
        phoneButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_pharmacy;
    }

    @Override
    protected void beforeToolbarSetup() {
        super.beforeToolbarSetup();

        // find views in layout
        iconView = (ImageView) findViewById(R.id.icon);
        messageContainer = findViewById(R.id.message_container);
        phoneButton = (Button) findViewById(R.id.phone_number);
        messageView = (TextView) findViewById(R.id.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.contact_pharmacy_title);

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhoneNumber();
            }
        });

        LoaderManager.LoaderCallbacks<PharmacyData> loaderCallbacks = new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                if(data == null) {
                    return;
                }

                // A null location leaves phoneNumber at its earlier value, so a reload without a
                // location keeps the last number.
                PharmacyLocation selectedLocation = selectProfile(data);
                String pharmacyName = null;

                if(selectedLocation != null) {
                    phoneNumber = selectedLocation.getPhoneNumber();
                    pharmacyName = selectedLocation.getLocationName();
                }

                // An empty or missing name becomes "", so the message format gets an empty string
                // rather than printing the word null.
                if(TextUtils.isEmpty(pharmacyName)) {
                    pharmacyName = "";
                }

                String message = appContext.getString(R.string.contact_pharmacy_message, pharmacyName);
                messageView.setText(message);
                phoneButton.setText(phoneNumber);

                // Without a phone number the whole message container, button included, is hidden.
                boolean hasPhone = !TextUtils.isEmpty(phoneNumber);
                messageContainer.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {

            }
        };

        // Id 0 is scoped to this activity's loader manager, so it does not clash with other
        // screens that also use id 0.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }
}
