/*
 * Collects the guest's pharmacy location, name and date of birth. On completion it stores them in
 * the RefillCart order as the destination and the payment profile. onRefillDataLoaded fills the
 * location spinner from refillData and preselects the location and profile values already on the
 * order, falling back to refillData's default address. isPageComplete checks the fields in a fixed
 * order and shows the first error it meets. The birth date must be a real calendar date, earlier
 * than now and within a fixed span before it.
 */
package app.guest.form;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import api.RequestUtils;
import app.model.HomeConfig;
import app.model.OrderRequest;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.Profile;
import app.model.TextItem;
import app.ui.AppUtils;
import adapters.LocationAdapter;
import app.ui.updateEmptyState.MonthAdapter;
import com.teltarel.rxpharmacy.refill.guest.BaseRefillFragment;
import com.pocketrx.family_drug20160922095111.R;

public class GuestProfileFragment extends BaseRefillFragment
{
    private Spinner locationSpinner;
    private Spinner monthSpinner;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText dayField;
    private EditText yearField;

    private LocationAdapter locationAdapter;

    private void showProfileError()
    {
        showActivityError(R.string.add_profile_error);
    }

    /**
     * Selects the given location when the adapter contains it; a null or unknown location leaves
     * the spinner as it is.
     */
    private void selectLocation(PharmacyLocation selectedLocation)
    {
        if (selectedLocation == null)
        {
            return;
        }

        int position = locationAdapter.getPosition(selectedLocation);
        if (position < 0)
        {
            return;
        }

        locationSpinner.setSelection(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Context context = this.context;

        View view = inflater.inflate(R.layout.fragment_guest_profile,parent,false);

        locationSpinner = view.findViewById(R.id.location_spinner);
        monthSpinner = view.findViewById(R.id.month_spinner);
        firstNameField = view.findViewById(R.id.first_name);
        lastNameField= view.findViewById(R.id.last_name);
        dayField = view.findViewById(R.id.day);
        yearField = view.findViewById(R.id.year);

        locationAdapter = new LocationAdapter(context);
        locationSpinner.setAdapter(locationAdapter);

        MonthAdapter monthAdapter = new MonthAdapter(context);
        monthSpinner.setAdapter(monthAdapter);

        return view;
    }

    /**
     * Checks, in order: a selected location, a first name only when the location requires it, the
     * last name, then month, day and year, then the date's validity and range. Name errors and a
     * future date are reported through messageId at the end; every other failure shows its error
     * and returns at once.
     */
    @Override
    public boolean isPageComplete()
    {
        if (refillData == null || locationSpinner == null)
        {
            return false;
        }

        Object locationObject = locationSpinner.getSelectedItem();
        PharmacyLocation location = (locationObject instanceof PharmacyLocation)
                ? (PharmacyLocation) locationObject : null;

        if (location == null)
        {
            showProfileError();
            return false;
        }

        PharmacyLocation2 locationDetail = refillData.getSetting(location.getLocationId());
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String day = dayField.getText().toString();
        String year = yearField.getText().toString();

        // With no settings found for the location, the first name is optional.
        boolean isFirstNameRequired = locationDetail != null && locationDetail.isFirstNameRequired();

        // The -1 is never shown, because each path that reaches the final showActivityError
        // assigns a real message first.
        int messageId = -1;
        if (isFirstNameRequired && TextUtils.isEmpty(firstName))
        {
            messageId = R.string.first_name_missing;
        }
        else if (TextUtils.isEmpty(lastName))
        {
            messageId = R.string.last_name_missing;

        }
        else
        {
            Object monthItem = monthSpinner.getSelectedItem();
            if (!(monthItem instanceof Integer))
            {
                showProfileError();
                return false;
            }

            Integer month = (Integer) monthItem;
            if (TextUtils.isEmpty(day))
            {
                showActivityError(R.string.date_of_birth_missing);
                return false;
            }

            if (TextUtils.isEmpty(year))
            {
                showActivityError(R.string.date_of_birth_missing);
                return false;
            }

            Calendar calendar = new GregorianCalendar(
                    TimeZone.getTimeZone("UTC"),
                    Locale.US);
            // Non-lenient, so a day such as 31 in a 30-day month makes getTime throw instead of
            // rolling over. The empty catch then leaves actualDate null and the invalid-date error
            // follows.
            calendar.setLenient(false);
            calendar.set(Integer.valueOf(year), month, Integer.valueOf(day));

            DateFormat dateFormat = RequestUtils.createDateFormat();
            Date actualDate = null;
            try
            {
                actualDate = calendar.getTime();
            } catch (Exception e) {}

            if (actualDate == null)
            {
                showActivityError(R.string.invalid_date);
                return false;
            }

            long nowTime = System.currentTimeMillis();
            // A birth date at or before this fixed span before now is rejected as too old.
            long lowerLimitTime = nowTime - 4088448000000L;
            long dateTime = actualDate.getTime();

            // A date equal to the current instant also counts as the future.
            if (dateTime >= nowTime)
            {
                // Not valid for the future
                messageId = R.string.future_date_error;
            }
            else if (dateTime <= lowerLimitTime)
            {
                // Or too far in the past
                showActivityError(R.string.invalid_date);
                return false;
            }
            else
            {
                // Formatted with the RequestUtils date format, the same one onRefillDataLoaded
                // parses with, so a saved date can be read back into the fields.
                String dateOfBirth = dateFormat.format(actualDate);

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

                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setDateOfBirth(dateOfBirth);

                // The chosen location becomes the order's destination, which the delivery and
                // medication pages use to look up their location settings.
                order.setDestination(location);
                order.setPayment(profile);
                cart.setOrder(context, order);

                return true;
            }
        }

        showActivityError(messageId);
        return false;
    }

    /**
     * Refills the location list and then restores the order's destination and profile. When the
     * header has no destination, refillData's own address is preselected.
     */
    @Override
    protected void onRefillDataLoaded(HomeConfig refillData)
    {
        locationAdapter.setLocations(refillData.getAddresses());
        OrderRequest header = refillData.getHeader();
        PharmacyLocation location = null;
        Profile profile = null;
        if (header != null)
        {
            location = header.getDestination();
            profile = header.getPayment();
        }

        if (location == null)
        {
            location = refillData.getAddress();
        }
        selectLocation(location);

        if (profile != null)
        {
            String firstName = profile.getFirstName();
            String lastName = profile.getLastName();
            firstNameField.setText(firstName);
            lastNameField.setText(lastName);

            String dateOfBirth = profile.getDateOfBirth();
            java.text.SimpleDateFormat dateFormat = RequestUtils.createDateFormat();
            // When parsing yields no calendar, the three date fields keep whatever they already
            // hold.
            Calendar calendar = AppUtils.parseDate(dateFormat, dateOfBirth);
            if (calendar != null)
            {
                // Calendar months count from zero, hence the plus one. Each part is written only
                // when it falls in a plausible range; for example, a parsed year of 1850 leaves
                // the year field unchanged.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int year = calendar.get(Calendar.YEAR);
                if (month >= 1 && month <= 12)
                {
                    monthSpinner.setSelection(month);
                }

                if (day >= 1 && day <= 31)
                {
                    dayField.setText("" + day);
                }

                if (year >= 1900)
                {
                    yearField.setText("" + year);
                }
            }
        }

    }

}
