/*
 * Runs the address form screen: onCreate wires the toolbar, inputs and action button, calls
 * readIntent, then starts a ProfileLoader whose PharmacyData supplies the account config for
 * saving. Each load stores the data and calls onAddressesLoaded, then calls populateFields when
 * the data is non-null and the screen is not finishing. Tapping the button validates the required
 * fields, writes them into getAddress and queues the subclass's AddressRequest. The outcome goes
 * to trackProgress; the screen then closes on success or shows an error on failure.
 */
package addresses;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.pocketrx.family_drug20160922095111.R;

import api.AddressRequest;
import api.JsonRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;
import app.model.Account2;
import app.model.Address;
import app.model.PharmacyData;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import loaders.ProfileLoader;

/**
 * Shared add/edit delivery address form. Subclasses supply the address to fill, the request that
 * saves it, the labels and the analytics.
 */
public abstract class BaseAddressActivity extends BaseToolbarActivity {
    /**
     * Set by every load, null included; saveAddress takes the account config from it and does
     * nothing while it is null.
     */
    protected PharmacyData pharmacyData;
    protected EditText nameInput;
    protected EditText addressLine1Input;
    protected EditText addressLine2Input;
    protected EditText cityInput;
    protected EditText stateInput;
    protected EditText zipCodeInput;
    /**
     * Its visibility doubles as the in-flight flag: it is VISIBLE between sending a save and
     * receiving its response.
     */
    private View loadingSpinner;

    protected abstract AddressRequest createPresenter(Context appContext, Account2 config, Address address,
                                                      JsonRequest.ResponseListener<Void> listener);

    protected abstract int getActionLabelRes();

    protected abstract int getErrorMessageRes();

    protected abstract int getTitleRes();

    /**
     * The address the form is saved into; null while it is not known.
     */
    protected abstract Address getAddress();

    /**
     * Called with true when the save succeeded and with false when it failed.
     */
    protected abstract void trackProgress(boolean begin);

    /**
     * Called after the addresses load and pharmacyData is set.
     */
    protected void populateFields() {
    }

    /**
     * Called on every load, also when the data is null.
     */
    protected void onAddressesLoaded() {
    }

    /**
     * Called before the data loads.
     */
    protected void readIntent() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleRes());
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameInput = (EditText) findViewById(R.id.name);
        addressLine1Input = (EditText) findViewById(R.id.address_line_one);
        addressLine2Input = (EditText) findViewById(R.id.address_line_two);
        cityInput = (EditText) findViewById(R.id.city);
        stateInput = (EditText) findViewById(R.id.state);
        zipCodeInput = (EditText) findViewById(R.id.zip_code);
        loadingSpinner = findViewById(R.id.loading_spinner);
        Button actionButton = (Button) findViewById(R.id.edit_button);
        actionButton.setText(getActionLabelRes());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        // Runs before the loader starts, so subclasses can read their extras before any load
        // callback arrives.
        readIntent();

        // Loader id 0 is kept across configuration changes, so a recreated screen gets the already
        // loaded data again.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                pharmacyData = data;
                onAddressesLoaded();
                // Fields are filled only from real data and not while the screen is closing.
                if (data != null && !isFinishing()) {
                    populateFields();
                }
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }
        });
    }

    /**
     * Checks the required fields in order, copies the form into the address and sends it. A visible
     * spinner marks a save in flight.
     */
    private void saveAddress() {
        Account2 config = pharmacyData == null ? null : pharmacyData.getConfig();
        Address address = getAddress();
        // Without config or address there is nothing to send, and a visible spinner means a save
        // is already pending, so repeated taps are ignored.
        if (config == null || address == null || loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        String line1 = addressLine1Input.getText().toString();
        String city = cityInput.getText().toString();
        String state = stateInput.getText().toString();
        String zipCode = zipCodeInput.getText().toString();
        int missing = TextUtils.isEmpty(line1) ? R.string.address_line_one_missing
                : TextUtils.isEmpty(city) ? R.string.city_missing
                : TextUtils.isEmpty(state) ? R.string.state_missing
                : TextUtils.isEmpty(zipCode) ? R.string.zip_code_missing : 0;
        if (missing != 0) {
            DialogUtils.showError(this, addressLine1Input, missing);
            return;
        }
        address.setAddressName(nameInput.getText().toString());
        address.setAddressLine1(line1);
        address.setAddressLine2(addressLine2Input.getText().toString());
        address.setCity(city);
        address.setState(state);
        address.setZipCode(zipCode);

        // Shown before the request is built and queued, so a second tap during the save hits the
        // guard above.
        loadingSpinner.setVisibility(View.VISIBLE);
        AddressRequest request = createPresenter(appContext, config, address, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                // trackProgress gets false on failure and true on success, each time before the
                // spinner hides.
                trackProgress(false);
                loadingSpinner.setVisibility(View.INVISIBLE);
                // A ResponseWrapper error gets no dialog here; any other error shows the
                // subclass's message.
                if (!(error instanceof ResponseWrapper)) {
                    DialogUtils.showError(BaseAddressActivity.this, addressLine1Input, getErrorMessageRes());
                }
            }

            @Override
            public void onSuccess(Void response) {
                trackProgress(true);
                loadingSpinner.setVisibility(View.INVISIBLE);
                // Only success closes the form; on error the entered values stay for another try.
                finish();
            }
        });
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }
}
