/*
 * Walks a profile through phone verification in two steps: entering a number, then entering the
 * code sent to it. A ProfileLoader supplies the pharmacy, the profile found by the id from the
 * launching intent, and the account. Until it delivers, every action returns without work, and the
 * page closes when data is missing or the phone is already verified. Submitting a number runs a
 * chain of three requests, profile update, profiles refresh, then code request, each started from
 * the previous one's success callback; only the last moves the screen to step 1 through setStep.
 * The spinner's visibility serves as the busy flag that keeps requests from overlapping.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;

import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.Profile;

import app.telemetry.AnalyticsTracker;

import tracking.MessageTracker;
import tracking.ProfileValueField;

import app.ui.AppUtils;
import app.ui.DialogUtils;
import app.ui.ThemeColors;

import api.PhoneVerificationRequest;
import api.ProfileIdentifierRequest;
import api.ProfilesRefreshRequest;
import api.JsonRequest;
import api.RequestQueueManager;
import api.VerifyPhoneCodeRequest;

import com.android.volley.VolleyError;

import java.util.Locale;

public class ProfilePhoneActivity extends AppCompatActivity {

    private static final String EXTRA_PROFILE_ID = "rxpharmacy.inbox.phone.PROFILE_ID";

    /**
     * Does nothing when the profile id is empty or the activity is null, since the screen cannot
     * look up its profile without an id.
     */
    public static void start(Activity activity, String profileId) {

        if (TextUtils.isEmpty(profileId) || null == activity) {
            return;
        }

        Intent intent = new Intent(activity, ProfilePhoneActivity.class);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);

        activity.startActivity(intent);
    }


    private Context appContext;

    /** Step 0 = enter phone number; Step 1 = enter verification code */
    private int step;

    // State Variables, Controlled by State Changes
    private TextInputLayout inputContainer;
    private EditText inputField;
    private FloatingActionButton nextFab;
    private TextView phoneNumberText;

    // Fields used for sending refresh requests
    private Pharmacy pharmacy;
    private Profile profile;
    private Account2 userAccount;
    private String profileId;
    /**
     * The number as formatted on the last submit, or null after a submit with empty text.
     */
    private String formattedPhone;

    /**
     * Non-null while an error dialog built by showErrorDialog is up; its OK button and cancel both
     * reset it so the next error can be shown.
     */
    private AlertDialog dialog;
    private View loadingSpinner;
    private TextView promptText;
    private View resendButton;
    private PhoneNumberFormattingTextWatcher phoneWatcher;

    // Analytics
    private MessageTracker phoneStringField;
    private ProfileValueField phoneValueField;

    /**
     * When the theme has a primary color it tints both the next and resend buttons; without one
     * they keep their layout colors, though the status bar still gets its color or the gray
     * fallback.
     */
    private void applyThemeColors() {

        Integer statusBarColor = ThemeColors.getInstance().getStatusBarColor();
        if (null == statusBarColor) {
            statusBarColor = getResources().getColor(R.color.darker_gray);
        }

        Window window = getWindow();
        window.setStatusBarColor(statusBarColor);

        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (null == primaryColor) {
            return;
        }

        ColorStateList colorStates = ColorStateList.valueOf(primaryColor);
        nextFab.setBackgroundTintList(colorStates);

        resendButton.setBackgroundTintList(colorStates);
    }

    private void clearDialog() {
        dialog = null;
    }

    /**
     * Routes the single button by step: step 0 submits the typed number, step 1 verifies the typed
     * code. The click event is tracked even when the called method returns early on its guards,
     * and any other step value does nothing and tracks nothing.
     */
    private void onNextClicked() {

        UserEvent buttonClickEvent = null;

        switch (step) {
            case 0:
                submitPhoneNumber(null);
                buttonClickEvent = UserEvent.userEnterProfilePhoneClick;
                break;
            case 1:
                verifyCode();
                buttonClickEvent = UserEvent.userEnterProfilePhoneCodeClick;
                break;
        }

        if (null != buttonClickEvent) {
            AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(buttonClickEvent, phoneStringField, phoneValueField);
        }
    }

    /**
     * Asks for a new code with notifyUser set, so a snackbar confirms the send once it succeeds.
     */
    private void onResendClicked() {

        AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userResendProfilePhoneCodeClick, phoneStringField, phoneValueField);

        requestVerificationCode(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_phone);

        appContext = getApplicationContext();

        nextFab = (FloatingActionButton) findViewById(R.id.next_fab);
        loadingSpinner = findViewById(R.id.loading_spinner);
        promptText = findViewById(R.id.prompt);
        inputField = findViewById(R.id.input);
        inputContainer = findViewById(R.id.input_container);
        phoneNumberText = findViewById(R.id.verification_phone_number);
        resendButton = findViewById(R.id.resend_verification_code_button);

        phoneStringField = new MessageTracker();
        phoneValueField = new ProfileValueField();

        // Must run before the loader delivers, since onLoadFinished looks the profile up by this
        // id.
        readProfileId();

        applyThemeColors();

        // Attached here for the starting step 0; setStep later detaches it and re-adds it only
        // when the step needs phone formatting.
        phoneWatcher = new PhoneNumberFormattingTextWatcher();
        inputField.addTextChangedListener(phoneWatcher);

        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClicked();
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle bundle) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {

            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData pharmacyData) {
                pharmacy = pharmacyData.getPharmacy();

                if (null == pharmacy) {
                    // Data is in an unknown state, exit the page
                    finish();
                    return;
                }

                // A null profileId and an id absent from the data both end the activity.
                profile = AppUtils.findMemberById(pharmacyData, profileId);
                if (null == profile) {
                    // Data is in an unknown state, exit the page
                    finish();
                    return;
                }

                String phone = profile.getPhone();
                boolean isVerified = profile.isPhoneVerified();

                phoneStringField.setProfileId(profile.getProfileId());
                phoneValueField.setLocationId(profile.getDefaultLocationId());

                // An already verified phone leaves nothing to do, so the page closes; finish
                // returns normally, so userAccount below is still set.
                if (!TextUtils.isEmpty(phone) && isVerified) {
                    finish();
                }

                // Set last, after the finish checks; submit, resend and verify all require it, so
                // they stay no-ops until this point.
                userAccount = pharmacyData.getConfig();
            }
        });
    }

    private void readProfileId() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
    }

    /**
     * Needs a phone on the profile, which submitPhoneNumber stores before the chain reaches here.
     * On success it moves to step 1 even when already there, in which case setStep clears the
     * input but does not track the page again; notifyUser is true only from the resend button.
     */
    private void requestVerificationCode(final boolean notifyUser) {

        if (null == pharmacy || null == profile || null == userAccount) {
            return;
        }

        if (TextUtils.isEmpty(profile.getPhone())) {
            return;
        }

        // A visible spinner means a request is in flight, so this returns instead of sending a
        // second one.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        final MessageTracker fields = new MessageTracker().setProfileId(profile.getProfileId());
        final ProfileValueField values = new ProfileValueField().setLocationId(profile.getDefaultLocationId());

        PhoneVerificationRequest request = new PhoneVerificationRequest(
                this, userAccount, profile,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // The spinner is hidden first in every callback so the busy check does not
                        // block the next action.
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();

                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.sendProfilePhoneCode, fields, values);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        loadingSpinner.setVisibility(View.GONE);
                        setStep(1);

                        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.sendProfilePhoneCode, fields, values);

                        if (notifyUser) {
                            showSnackbar(R.string.new_code_sent);
                        }
                    }
                }
        );

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /** Show an error dialog that can be dismissed by the user. */
    private void showErrorDialog(int titleId, int messageId) {
        // Skips the dialog once the activity is closing, so no dialog is attached to a closing
        // window.
        if (isFinishing()) {
            return;
        }

        // Only one error dialog is shown at a time; errors arriving while it is up are dropped.
        if (null != dialog && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearDialog();
            }
        });

        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearDialog();
            }
        });
        dialog.show();
    }

    private void showNetworkError() {
        showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
    }

    /**
     * stepChanged is taken before step is overwritten so the page view is tracked only on a real
     * change. The input is cleared and the formatter detached on every call, then rebuilt: step 0
     * gets phone input, the formatter and a 14-character length filter that also counts the
     * separators the formatter inserts; step 1 gets numeric input, the code label and the resend
     * button. Any other step leaves prompt and hint empty.
     */
    private void setStep(int nextStep) {
        boolean stepChanged = nextStep != step;
        step = nextStep;

        inputField.setText("");

        // Detach the phone number formatter before switching steps
        inputField.removeTextChangedListener(phoneWatcher);

        // Filters
        boolean formatPhone = false;
        // Stays empty for every step but 0, so setFilters drops any earlier length limit when
        // moving to the code step.
        InputFilter[] filterArray = new InputFilter[0];

        // Display Elements
        int inputType = InputType.TYPE_CLASS_TEXT;
        int promptId = 0;
        int labelId = 0;
        int buttonVisibility = View.GONE;

        switch (step) {
            case 0:
                promptId = R.string.phone_number_prompt;
                inputType = InputType.TYPE_CLASS_PHONE;
                labelId = R.string.phone_number_label;
                buttonVisibility = View.GONE;

                // Enable phone number formatting
                formatPhone = true;
                break;
            case 1:
                promptId = R.string.phone_verification_code_prompt;
                inputType = InputType.TYPE_CLASS_NUMBER;
                labelId = R.string.verification_code;
                buttonVisibility = View.VISIBLE;
                break;
        }

        if (promptId == 0) {
            promptText.setText("");
        } else {
            promptText.setText(promptId);
        }

        String labelText = "";
        if (labelId > 0) {
            labelText = getString(labelId);
        }

        // Show or hide the re-verify button
        phoneNumberText.setVisibility(buttonVisibility);
        resendButton.setVisibility(buttonVisibility);

        inputField.setInputType(inputType);
        inputContainer.setHint(labelText);

        // Keeping the formatter out of the code step stops it from inserting phone separators,
        // e.g. turning 1234567 into 123-4567, which Integer.valueOf in verifyCode could not parse.
        if (formatPhone) {
            inputField.addTextChangedListener(phoneWatcher);
            filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(14);
        }

        inputField.setFilters(filterArray);

        if (stepChanged) {
            trackPage();
        }
    }

    /**
     * The snackbar is anchored to the spinner view, so nothing is shown before onCreate has found
     * it.
     */
    private void showSnackbar(int textResourceId) {
        if (null == loadingSpinner) {
            return;
        }
        DialogUtils.showSnackbar(this, loadingSpinner, textResourceId);
    }

    /**
     * A null or empty manualFormattedPhone falls back to the typed text. PhoneNumberUtils formats
     * the number with the US as default country and returns null when it cannot format it. The
     * result is written into the profile and the confirmation text before the busy check, so both
     * change even when no request is sent.
     */
    private void submitPhoneNumber(String manualFormattedPhone) {

        if (null == pharmacy || null == profile || null == userAccount) {
            return;
        }

        if (TextUtils.isEmpty(manualFormattedPhone)) {
            manualFormattedPhone = inputField.getText().toString();
        }

        String phone = manualFormattedPhone;

        // Reset first so a submit with empty text leaves no earlier number behind.
        formattedPhone = null;
        if (TextUtils.isEmpty(phone)) {
            phoneNumberText.setText(null);
            showSnackbar(R.string.phone_number_empty);
            return;
        }

        formattedPhone = PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
        phoneNumberText.setText(formattedPhone);
        profile.setPhone(formattedPhone);

        // Send phone number update

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        final MessageTracker fields = new MessageTracker().setProfileId(profile.getProfileId());
        final ProfileValueField values = new ProfileValueField().setLocationId(profile.getDefaultLocationId());

        // Sends the profile now carrying the new phone; success hides the spinner and starts
        // sendPhoneUpdate, the second link of the chain.
        ProfileIdentifierRequest request = new ProfileIdentifierRequest(
                this, userAccount, profile,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();

                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.editProfilePhoneNumber, fields, values);
                    }

                    @Override
                    public void onSuccess(String s) {
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.editProfilePhoneNumber, fields, values);

                        sendPhoneUpdate();
                    }
                }
        );

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Maps the current step to its analytics page; other step values track nothing.
     */
    private void trackPage() {
        Page page = null;

        switch (step) {
            case 0:
                page = Page.PAGE_INBOX_PROFILE_PHONE_NUMBER;
                break;
            case 1:
                page = Page.PAGE_INBOX_PROFILE_PHONE_CODE;
                break;
        }


        if (null != page) {
            AnalyticsTracker.getInstance().trackPageView(page);
        }
    }

    // NETWORK REQUESTS

    private void sendPhoneUpdate() {
        // Second link of the submit chain: refreshes the account's profiles, then asks for a code
        // without a snackbar. The spinner is hidden before requestVerificationCode runs, because
        // that method returns early while it is visible.
        if (null == pharmacy || null == profile || null == userAccount) {
            return;
        }

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        ProfilesRefreshRequest request = new ProfilesRefreshRequest(
                this, userAccount,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();
                    }

                    @Override
                    public void onSuccess(Void response) {
                        loadingSpinner.setVisibility(View.GONE);
                        requestVerificationCode(false);
                    }
                },
                false
        );

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * The typed code is parsed as an integer, so leading zeros are dropped: 012345 is sent as
     * 12345. Text that does not parse, such as a value beyond the int range, returns with no
     * message, while an empty field gets the empty-code dialog. Success hides the spinner and
     * tracks the end event; the screen stays on step 1.
     */
    private void verifyCode() {
        if (null == pharmacy || null == profile || null == userAccount) {
            return;
        }

        String codeText = inputField.getText().toString();
        if (TextUtils.isEmpty(codeText)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        Integer code;
        try {
            code = Integer.valueOf(codeText);
        } catch (NumberFormatException e) {
            return;
        }
        if (null == code) {
            return;
        }

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        final MessageTracker fields = new MessageTracker().setProfileId(profile.getProfileId());
        final ProfileValueField values = new ProfileValueField().setLocationId(profile.getDefaultLocationId());

        VerifyPhoneCodeRequest request = new VerifyPhoneCodeRequest(
                this, userAccount, profile, code,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);

                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.verifyProfilePhoneCode, fields, values);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        loadingSpinner.setVisibility(View.GONE);

                        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.verifyProfilePhoneCode, fields, values);
                    }
                }
        );

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Tracks the current step's page on every resume, including the first one after onCreate, when
     * step is still 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackPage();
    }
}
