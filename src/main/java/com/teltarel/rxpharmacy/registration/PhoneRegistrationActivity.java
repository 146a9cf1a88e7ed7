/*
 * Runs a single-screen, step-by-step sign-in and registration flow for a pharmacy account. One
 * EditText is reused for every step, and setStage reconfigures the prompt, input type and helper
 * views for the current step. Each Next click goes through onNextClick to the submit method for
 * that step. That method sends a Volley request through RequestQueueManager, and its callback
 * moves the flow to the next stage or shows an error. A profile loader feeds the pharmacy and
 * account into the shared fields. Once an account is present, the flow either asks for HIPAA
 * consent or refreshes profiles and finishes; declining the consent starts a sign-out.
 */
package com.teltarel.rxpharmacy.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pocketrx.family_drug20160922095111.R;

import app.analytics.contexts.EmailRegistrationContext;
import app.analytics.contexts.PhoneRegistrationContext;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;
import app.model.Account2;
import app.model.HipaaConsent;
import app.model.Option;
import app.model.Pharmacy;
import app.model.PharmacyData;
import navigation.NotificationHelper;
import app.task.PharmacySaveTask;
import app.task.SignOutHelper;
import app.telemetry.AnalyticsTracker;
import app.ui.BuildUtils;
import app.ui.DialogUtils;

import loaders.ProfileLoader;

import api.HipaaConsentRequest;
import api.HipaaConsentRequest2;
import api.JsonRequest;
import api.LoginRequest2;
import api.PasswordUpdateRequest;
import api.PhoneLoginRequest;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;
import api.ResetPasswordRequest;
import api.ResponseWrapper;
import api.SetPasswordRequest;
import api.UpdateEmailRequest;
import api.VerifyPhoneRequest;
import api.VerifyResetRequest;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistrationActivity extends AppCompatActivity {

    // The full phone number
    private String phoneNumber;

    /**
     * Reset code captured at STAGE_RESET_CODE by submitVerificationCode and sent again with the
     * new password in submitNewPassword, which does nothing while it is empty.
     */
    private String verificationCode;

    // The email address
    private String email;

    // The submitted guest refill that a new account claims, or null
    private String refillId;

    /**
     * Background save of the pharmacy's terms acceptance; it is kept so that saveTermsOfService
     * does not start a second save while this one is pending or running.
     */
    private PharmacySaveTask saveTask;

    /**
     * Stage values in the order the flow usually moves: phone, verify phone, email, create
     * password; the last three are the sign-in and password-reset branch. The IntRange annotations
     * rely on 0 and 6 being the ends.
     */
    private static final int STAGE_PHONE = 0;
    private static final int STAGE_VERIFY_PHONE = 1;
    private static final int STAGE_EMAIL = 2;
    private static final int STAGE_CREATE_PASSWORD = 3;
    private static final int STAGE_PASSWORD = 4;
    private static final int STAGE_RESET_CODE = 5;
    private static final int STAGE_UPDATE_PASSWORD = 6;

    /**
     * Current step; setStage is the only writer, and onNextClick, onResendClick and
     * trackPageForStage branch on it.
     */
    @IntRange(from = STAGE_PHONE, to = STAGE_UPDATE_PASSWORD)
    private int stage;

    /**
     * True only in the two password-creating stages, so the TextWatcher recolors the requirement
     * rows on every keystroke there and nowhere else.
     */
    private boolean validatePasswordOnChange;
    /**
     * Set by the profile loader; almost every submit method returns silently while it is null.
     */
    private Pharmacy pharmacy;
    /**
     * Result of the phone lookup in sendPhoneCode; its label goes into every later request, and
     * submits return silently while it is null.
     */
    private Option selectedOption;
    /**
     * Application context captured in onCreate and passed to requests and the save task, so they
     * do not hold this activity.
     */
    private Context context;

    /**
     * Account from the loader; its presence is what ends the flow through HIPAA consent or a
     * profile refresh.
     */
    private Account2 account;
    /**
     * Non-null while a sign-out is pending; startSignOut refuses to start another, and the loader
     * callback clears it once no account is delivered.
     */
    private SignOutHelper signOutHelper;

    private FloatingActionButton nextFab;
    private TextView prompt;
    private EditText input;
    private TextInputLayout inputContainer;
    private TextView verificationPhoneNumber;
    private View resendVerificationCodeButton;
    private View termsDisclaimer;
    /**
     * Non-null only while the terms dialog is up; the positive, cancel-button and cancel listeners
     * all null it so that it can be shown again.
     */
    private AlertDialog termsDialog;
    private View termsButton;
    private View forgotPassword;
    private View showButton;
    /**
     * Tracks the visibility toggle only; setStage resets the input type without touching this
     * flag.
     */
    private boolean passwordShown;
    private CheckBox showBox;
    private View loadingSpinner;
    private View characterRow;
    private View capitalRow;
    private View numberRow;
    private ImageView characterIcon;
    private TextView characterText;
    private ImageView capitalIcon;
    private TextView capitalText;
    private ImageView numberIcon;
    private TextView numberText;
    /**
     * Consent text cached after the first fetch, so reopening the dialog skips the network
     * request.
     */
    private HipaaConsent hipaaConsent;
    /**
     * Reference to the consent dialog while shown; it is nulled on accept or cancel so that a
     * later call can build it again.
     */
    private AlertDialog hipaaDialog;
    /**
     * Only one error dialog exists at a time; showErrorDialog drops new errors while this one is
     * showing.
     */
    private AlertDialog errorDialog;

    /**
     * The single resend button serves both code stages; the current stage decides whether a phone
     * code or a password-reset code is requested, and other stages ignore the click.
     */
    private void onResendClick() {
        switch (stage) {
            case STAGE_VERIFY_PHONE:
                resendPhoneCode();
                break;
            case STAGE_RESET_CODE:
                resendPasswordResetCode();
                break;
            default:
                break;
        }
    }

    /**
     * Sends text with code to reset password
     */
    private void sendPasswordResetCode(final boolean resend) {
        // Both the pharmacy and the option chosen by the phone lookup are needed to build the
        // request, so the click does nothing until sendPhoneCode has succeeded.
        if (pharmacy == null || selectedOption == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        ResetPasswordRequest request = new ResetPasswordRequest(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void jsonResponse) {
                // The analytics event depends on the resend flag: "forgot password" clicks and
                // resend clicks in STAGE_RESET_CODE are reported as different events.
                NetworkEvent networkEvent = resend
                        ? NetworkEvent.phoneRegistrationResendPasswordResetCode
                        : NetworkEvent.phoneRegistrationForgotPassword;
                AnalyticsTracker.getInstance().trackEndEvent(networkEvent);
                loadingSpinner.setVisibility(View.GONE);
                // The stage also moves on a resend, but setStage only tracks a page view when the
                // stage changes, so resending from STAGE_RESET_CODE clears the input without
                // another page view.
                setStage(STAGE_RESET_CODE);

                if (resend) {
                    showToast(R.string.new_code_sent);
                }
            }

            @Override
            public void onError(@NonNull VolleyError error) {
                NetworkEvent networkEvent = resend
                        ? NetworkEvent.phoneRegistrationResendPasswordResetCode
                        : NetworkEvent.phoneRegistrationForgotPassword;
                // Failure leaves the stage unchanged, so the user can try again from the same
                // screen.
                AnalyticsTracker.getInstance().trackStartEvent(networkEvent);
                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }
        });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so Back
        // never leaves the registration screen for an earlier one.
        moveTaskToBack(true);
    }

    private void showTermsDialog() {
        // The && binds tighter than ||, so the check returns early if the activity is finishing,
        // if there is no pharmacy yet, or if a terms dialog is already showing.
        if (isFinishing() || pharmacy == null || termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView bodyView = (TextView) dialogView.findViewById(R.id.body);
        titleView.setText(R.string.terms_of_service_dialog_title);
        // The terms body is an HTML string resource rendered through Html.fromHtml into the shared
        // html_dialog layout.
        String html = dialogView.getContext().getApplicationContext()
                .getString(R.string.terms_of_service_html);
        bodyView.setText(Html.fromHtml(html));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing only marks and saves the acceptance locally; it does not advance the
                // stage.
                saveTermsOfService();
                termsDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearTermsDialog();
            }
        });
        termsDialog = builder.create();
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearTermsDialog();
            }
        });
        termsDialog.show();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE);
    }

    private void clearTermsDialog() {
        termsDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_registration);
        context = getApplicationContext();
        // Optional guest refill id passed by the launching intent; when present, it is added to
        // the create-password request body in submitPassword.
        refillId = getIntent().getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");

        // Only debug builds unlock the orientation; other builds keep whatever orientation the
        // manifest sets.
        if (BuildUtils.isDebugBuild(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        int statusBarColor = getResources().getColor(R.color.darker_gray);
        getWindow().setStatusBarColor(statusBarColor);

        nextFab = (FloatingActionButton) findViewById(R.id.next_fab);
        loadingSpinner = findViewById(R.id.loading_spinner);
        prompt = (TextView) findViewById(R.id.prompt);
        input = (EditText) findViewById(R.id.input);
        inputContainer = (TextInputLayout) findViewById(R.id.input_container);
        verificationPhoneNumber = (TextView) findViewById(R.id.verification_phone_number);
        resendVerificationCodeButton = findViewById(R.id.resend_verification_code_button);
        termsDisclaimer = findViewById(R.id.terms_disclaimer);
        termsButton = findViewById(R.id.terms_button);
        forgotPassword = findViewById(R.id.forgot_password);
        showButton = findViewById(R.id.show_button);
        showBox = (CheckBox) findViewById(R.id.show_box);
        characterRow = findViewById(R.id.characters_row);
        capitalRow = findViewById(R.id.capital_row);
        numberRow = findViewById(R.id.number_row);
        characterIcon = (ImageView) findViewById(R.id.character_icon);
        characterText = (TextView) findViewById(R.id.character_text);
        capitalIcon = (ImageView) findViewById(R.id.capital_icon);
        capitalText = (TextView) findViewById(R.id.capital_text);
        numberIcon = (ImageView) findViewById(R.id.number_icon);
        numberText = (TextView) findViewById(R.id.number_text);

        // The stage field starts at 0, which equals STAGE_PHONE, so this call sets up the views
        // without tracking a page; onResume does the first page view instead.
        setStage(STAGE_PHONE);
        passwordShown = false;

        nextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick();
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordResetCode(false);
            }
        });

        resendVerificationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClick();
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });

        termsDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsDialog();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsDialog();
            }
        });

        // Only onTextChanged does any work; validation runs on each edit while a password-creating
        // stage is active.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validatePasswordOnChange) {
                    validatePassword(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Loader 0 supplies the pharmacy and account; onLoadFinished can run more than once, and
        // each delivery re-evaluates which way the flow ends.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData pharmacyData) {
                pharmacy = pharmacyData.getPharmacy();
                // With no pharmacy there is nothing to register against, so the activity closes.
                if (pharmacy == null) {
                    finish();
                    return;
                }
                account = pharmacyData.getConfig();
                AnalyticsTracker.getInstance().updateConsent(account);

                // The tag is sent even with no account, in which case its value is null.
                NotificationHelper.sendTag("AccountId",
                        account == null ? null : account.getAccountId());

                // An account ends the flow, with consent first if the account asks for it. With no
                // account, the branch only acts while a sign-out started by declining consent is
                // pending: it returns to the phone stage and backgrounds the task.
                if (account != null) {
                    if (account.isPromptHipaaConsent()) {
                        showHipaaConsent();
                    } else {
                        refreshProfiles();
                    }
                } else if (signOutHelper != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    signOutHelper = null;
                    setStage(STAGE_PHONE);
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A page view is sent on every resume for the current stage, in addition to the ones
        // setStage sends on stage changes.
        trackPageForStage();
    }

    /**
     * Validate the password and update the views
     */
    private boolean validatePassword(String passwordString) {
        // Empty input marks all three requirements as unmet without scanning.
        if (TextUtils.isEmpty(passwordString)) {
            updateLengthRow(false);
            updateCapitalRow(false);
            updateNumberRow(false);
            return false;
        }

        // Example: "Abcde1" has length 6, 'A' counts as a capital and '1' as a digit, so the
        // method returns true. "abc12" fails length and capital and only the number row turns
        // green.
        boolean length = passwordString.length() >= 6;
        boolean capital = false;
        boolean number = false;

        char[] characters = passwordString.toCharArray();
        for (Character c : characters) {
            // Each character can satisfy at most one check because of the else; a character cannot
            // be both uppercase and a digit, so no case is lost.
            if (Character.isAlphabetic(c) && Character.isUpperCase(c)) {
                capital = true;
            } else if (Character.isDigit(c)) {
                number = true;
            }
        }

        updateLengthRow(length);
        updateCapitalRow(capital);
        updateNumberRow(number);

        return length && capital && number;
    }

    private void submitEmail() {
        if (pharmacy == null || selectedOption == null) {
            return;
        }

        // The entered email is stored in a field because submitPassword and loginWithPassword send
        // it later.
        email = input.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.email_empty);
            return;
        }

        // The same TextView that shows the phone number during verification is given the email, so
        // it holds the latest identifier.
        verificationPhoneNumber.setText(email);
        final EmailRegistrationContext emailContext = new EmailRegistrationContext();
        loadingSpinner.setVisibility(View.VISIBLE);
        UpdateEmailRequest request = new UpdateEmailRequest(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), email, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void jsonResponse) {
                emailContext.setEmailExists(false);
                AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.emailRegistrationEmailVerify, emailContext);
                loadingSpinner.setVisibility(View.GONE);
                setStage(STAGE_CREATE_PASSWORD);
            }

            @Override
            public void onError(@NonNull VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (response == null) {
                    emailContext.setEmailExists(false);
                    AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.emailRegistrationEmailVerify, emailContext);
                    showNetworkError();
                    return;
                }

                // HTTP 409 is treated as "email already registered": the flow switches to
                // STAGE_PASSWORD to sign in. Any other status shows a toast and stays on the email
                // step.
                boolean phoneNumberExists = response.statusCode == 409;
                emailContext.setEmailExists(phoneNumberExists);
                if (phoneNumberExists) {
                    setStage(STAGE_PASSWORD);
                    AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.emailRegistrationEmailVerify, emailContext);
                } else {
                    AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.emailRegistrationEmailVerify, emailContext);
                    showToast(R.string.register_email_failure);
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void submitPassword() {

        if (pharmacy == null || selectedOption == null) {
            return;
        }

        String passwordString = input.getText().toString();
        if (TextUtils.isEmpty(passwordString)) {
            showToast(R.string.empty_password);
            return;
        }

        // validatePassword also repaints the requirement rows, so a rejected password shows which
        // rules failed.
        if (!validatePassword(passwordString)) {
            showToast(R.string.invalid_password);
            return;
        }

        // The requirement rows are hidden during the request and shown again only on error; on
        // success they stay hidden until a stage change repaints them.
        setFormVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        SetPasswordRequest request = new SetPasswordRequest(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), passwordString, email, phoneNumber,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void jsonResponse) {
                        // Success only hides the spinner; the flow ends when the profile loader
                        // later delivers an account.
                        AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationEnterPassword);
                        loadingSpinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationEnterPassword);
                        setFormVisibility(View.VISIBLE);
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();
                    }
                }) {
                    // As with e-mail sign-up, a new account claims the guest refill it was opened with.
                    @Override
                    protected JSONObject getJsonBody() throws JSONException {
                        JSONObject json = super.getJsonBody();
                        // The parent identifier key is added only when the activity was opened
                        // with a refill id; otherwise the body is left as the parent class builds
                        // it.
                        if (!TextUtils.isEmpty(refillId)) {
                            json.put("parentIdentifier", refillId);
                        }
                        return json;
                    }
                };

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    /**
     * Submits the phone number, either newly entered or to resend the verification code.
     *
     * @param enteredPhoneNumber the number, if known, the entered number if not
     */
    private void sendPhoneCode(String enteredPhoneNumber, final boolean resend) {
        if (pharmacy == null) {
            return;
        }

        // A null or empty argument means a first submission, so the number is read from the input;
        // a resend passes the number stored earlier.
        if (TextUtils.isEmpty(enteredPhoneNumber)) {
            enteredPhoneNumber = input.getText().toString();
        }

        // The stored number is cleared before validation, so an empty entry leaves no old number
        // behind for a later resend.
        this.phoneNumber = null;

        if (TextUtils.isEmpty(enteredPhoneNumber)) {
            verificationPhoneNumber.setText(null);
            showToast(R.string.phone_number_empty);
            return;
        }

        // Formatting always uses the US country code; the formatted string is what gets stored,
        // shown and sent.
        String formattedNumber = PhoneNumberUtils.formatNumber(enteredPhoneNumber, Locale.US.getCountry());
        this.phoneNumber = formattedNumber;
        verificationPhoneNumber.setText(formattedNumber);

        final PhoneRegistrationContext phoneContext = new PhoneRegistrationContext();
        loadingSpinner.setVisibility(View.VISIBLE);
        PhoneLoginRequest request = new PhoneLoginRequest(context, pharmacy.getPharmacyId(), phoneNumber,
                new JsonRequest.ResponseListener<Option>() {
                    @Override
                    public void onSuccess(Option option) {
                        selectedOption = option;
                        loadingSpinner.setVisibility(View.GONE);
                        int stage;
                        // The option's flags choose the next step: visible means the phone still
                        // needs a code (verify), otherwise enabled means the account already has a
                        // password (sign in). If neither is set, the flow stays on the phone step,
                        // and since the stage does not change, no new page view is sent.
                        if (option.getVisible()) {
                            phoneContext.setVerificationRequired();
                            stage = STAGE_VERIFY_PHONE;
                        } else if (option.getEnabled()) {
                            phoneContext.setHasPassword();
                            stage = STAGE_PASSWORD;
                        } else {
                            stage = STAGE_PHONE;
                        }
                        NetworkEvent event = resend
                                ? NetworkEvent.phoneRegistrationResendPhoneVerify
                                : NetworkEvent.phoneRegistrationAddPhoneNumber;
                        AnalyticsTracker.getInstance().trackEndEventWithContexts(event, phoneContext);
                        setStage(stage);

                        if (resend) {
                            showToast(R.string.new_code_sent);
                        }
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        NetworkEvent event = resend
                                ? NetworkEvent.phoneRegistrationResendPhoneVerify
                                : NetworkEvent.phoneRegistrationAddPhoneNumber;
                        AnalyticsTracker.getInstance().trackStartEventWithContexts(event, phoneContext);
                        NetworkResponse response = error.networkResponse;
                        // A 400 on a first submission is the only case that shows the
                        // phone-specific failure dialog. Example: a 400 while resending, a 500, or
                        // no response at all each show the generic network error.
                        boolean networkError = resend || response == null ||
                                response.statusCode != 400;
                        if (networkError) {
                            showNetworkError();
                        } else {
                            showErrorDialog(R.string.register_phone_failure_title, R.string.register_phone_failure_message);
                        }
                    }
                });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void showHipaaConsent() {
        if (account == null) {
            return;
        }

        // Repeated loader deliveries while the dialog is up must not stack a second consent
        // dialog.
        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        if (hipaaConsent != null) {
            showHipaaDialog(hipaaConsent);
            return;
        }

        HipaaConsentRequest2 request = new HipaaConsentRequest2(this, account,
                new JsonRequest.ResponseListener<HipaaConsent>() {
                    @Override
                    public void onSuccess(HipaaConsent consent) {
                        hipaaConsent = consent;
                        showHipaaDialog(consent);
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        // Errors that are ResponseWrapper instances show no message here; all
                        // other Volley errors do.
                        if (!(error instanceof ResponseWrapper)) {
                            DialogUtils.showMessage(PhoneRegistrationActivity.this,
                                    loadingSpinner, R.string.show_hippa_network_error);
                        }
                    }
                });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void resendPhoneCode() {
        // Passes the stored number so the resend skips reading the input, which setStage cleared
        // when the verify stage began.
        sendPhoneCode(phoneNumber, true);
    }

    private void resendPasswordResetCode() {
        sendPasswordResetCode(true);
    }

    /**
     * Marks the terms of service as accepted and saves the pharmacy
     */
    private void saveTermsOfService() {
        if (pharmacy == null) {
            return;
        }

        if (pharmacy.isAcceptedTermsOfService()) {
            return;
        }

        // A status other than FINISHED means PENDING or RUNNING, so only one save task is in
        // flight at a time.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        // The flag is set before the task runs, so a second call in the same moment stops at the
        // accepted check above.
        pharmacy.setAcceptedTermsOfService(true);
        saveTask = new PharmacySaveTask(context);
        saveTask.execute(pharmacy);
    }

    private void submitLoginPassword() {
        // Unlike the create-password path, signing in with an existing password skips the strength
        // rules and only checks for empty input.
        String passwordString = input.getText().toString();
        loginWithPassword(passwordString);
    }

    private void acceptHipaaConsent(HipaaConsent hipaaConsent) {
        if (account == null || hipaaConsent == null) {
            return;
        }


        // Sends only the consent id from the cached consent; on success the flow waits for the
        // loader to deliver the account again.
        HipaaConsentRequest request = new HipaaConsentRequest(this, account, hipaaConsent.getConsentId(),
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void jsonResponse) {
                        AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.hipaaConsent);
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.hipaaConsent);
                        if (!(error instanceof ResponseWrapper)) {
                            DialogUtils.showMessage(PhoneRegistrationActivity.this,
                                    loadingSpinner, R.string.accept_hippa_failed);
                        }
                    }
                });
        RequestQueueManager.getInstance().addRequest(context, request);
    }

    /**
     * Shared by the sign-in stage and by submitNewPassword after a reset, so after a password
     * update the user is signed in with the new password without typing it again.
     */
    private void loginWithPassword(final String passwordString) {
        if (pharmacy == null || selectedOption == null) {
            return;
        }

        if (TextUtils.isEmpty(passwordString)) {
            showToast(R.string.empty_password);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        LoginRequest2 request = new LoginRequest2(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), passwordString, email, phoneNumber,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationEnterPassword);
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationEnterPassword);
                        // No network response means a connectivity failure and gets the dialog;
                        // any HTTP error is reported as a wrong password by toast.
                        boolean networkError = error.networkResponse == null;
                        if (networkError) {
                            showNetworkError();
                        } else {
                            showToast(R.string.send_password_failure);
                        }
                    }
                });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void submitVerificationCode() {
        if (pharmacy == null || selectedOption == null) {
            return;
        }

        // The code is kept in a field because submitNewPassword must send it together with the new
        // password.
        verificationCode = input.getText().toString();
        if (TextUtils.isEmpty(verificationCode)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        VerifyResetRequest request = new VerifyResetRequest(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), verificationCode, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationEnterPasswordResetCode);
                loadingSpinner.setVisibility(View.GONE);
                // The server check of the reset code happens here; the code is sent again with the
                // new password.
                setStage(STAGE_UPDATE_PASSWORD);
            }

            @Override
            public void onError(@NonNull VolleyError error) {
                AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationEnterPasswordResetCode);
                loadingSpinner.setVisibility(View.GONE);
                boolean networkError = error.networkResponse == null;
                if (networkError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    /**
     * Hides or shows only the three requirement rows, leaving the terms views as setStage left
     * them.
     */
    private void setFormVisibility(int visibility) {
        characterRow.setVisibility(visibility);
        capitalRow.setVisibility(visibility);
        numberRow.setVisibility(visibility);
    }

    private void showErrorDialog(int titleId, int messageId) {
        if (isFinishing()) {
            return;
        }

        // While an error dialog is showing, further errors are dropped instead of queued.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(titleId).setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissErrorDialog();
            }
        });

        errorDialog = builder.create();
        // The title is set through the builder, yet the window title feature is removed, matching
        // how the other dialogs here are built.
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();
            }
        });
        errorDialog.show();
    }

    private void showNetworkError() {
        showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
    }

    /**
     * Builds the consent dialog from the server's title and HTML body in the same layout as the
     * terms dialog.
     */
    private void showHipaaDialog(HipaaConsent consent) {
        if (consent == null || isFinishing()) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView bodyView = (TextView) dialogView.findViewById(R.id.body);
        titleView.setText(consent.getTitle());
        bodyView.setText(Html.fromHtml(consent.getBody()));
        builder.setView(dialogView);
        // Accepting is the only button. Dismissing the dialog any other way counts as declining
        // and signs the user out through dismissHipaaDialog.
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userAcceptHipaaPhoneClick);
                hipaaDialog = null;
                acceptHipaaConsent(hipaaConsent);
            }
        });

        hipaaDialog = builder.create();
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissHipaaDialog();
            }
        });
        hipaaDialog.show();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_PHONE_REGISTRATION_HIPAA);
    }

    private void setStage(@IntRange(from = STAGE_PHONE, to = STAGE_UPDATE_PASSWORD) int stage) {
        // The page-view decision is made before the field changes; calling with the current stage
        // still resets the input and views without tracking again.
        boolean trackPage = stage != this.stage;
        this.stage = stage;
        // Every stage change clears the input, so a value typed for one step never carries into
        // the next.
        this.input.setText("");
        this.validatePasswordOnChange = false;
        // Defaults describe a plain text field with all optional views hidden; each case turns on
        // only what its step needs. The password stages keep the default "password" hint.
        @StringRes int promptId = 0;
        int inputType = InputType.TYPE_CLASS_TEXT;
        int descriptionVisibility = View.GONE;
        int passwordVisibility = View.GONE;
        int verificationVisibility = View.GONE;
        int showVisibility = View.GONE;
        @StringRes int labelId = R.string.password;
        // Both code stages show the number and resend button. Only the two password-creating
        // stages show the terms views and requirement rows, and only the sign-in stage shows
        // "forgot password".
        switch (this.stage) {
            case STAGE_PHONE:
                promptId = R.string.phone_number_prompt;
                inputType = InputType.TYPE_CLASS_PHONE;
                labelId = R.string.phone_number_label;
                break;
            case STAGE_VERIFY_PHONE:
                verificationVisibility = View.VISIBLE;
                promptId = R.string.phone_verification_code_prompt;
                inputType = InputType.TYPE_CLASS_NUMBER;
                labelId = R.string.verification_code;
                break;
            case STAGE_EMAIL:
                promptId = R.string.add_email_prompt;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                labelId = R.string.email;
                break;
            case STAGE_CREATE_PASSWORD:
                this.validatePasswordOnChange = true;
                promptId = R.string.create_password_prompt;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                descriptionVisibility = View.VISIBLE;
                passwordVisibility = View.GONE;
                showVisibility = View.VISIBLE;
                break;
            case STAGE_PASSWORD:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                promptId = R.string.enter_password_prompt;
                descriptionVisibility = View.GONE;
                passwordVisibility = View.VISIBLE;
                showVisibility = View.VISIBLE;
                break;
            case STAGE_RESET_CODE:
                verificationVisibility = View.VISIBLE;
                promptId = R.string.phone_verification_code_prompt;
                inputType = InputType.TYPE_CLASS_NUMBER;
                labelId = R.string.verification_code;
                break;
            case STAGE_UPDATE_PASSWORD:
                this.validatePasswordOnChange = true;
                promptId = R.string.update_password_prompt;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                descriptionVisibility = View.VISIBLE;
                showVisibility = View.VISIBLE;
                break;
            default:
                labelId = 0;
                break;
        }

        if (promptId == 0) {
            prompt.setText("");
        } else {
            prompt.setText(promptId);
        }

        // A label id of 0 (only from the default branch) gives an empty hint, because getString
        // cannot take 0.
        CharSequence labelText = labelId > 0 ? getString(labelId) : "";

        verificationPhoneNumber.setVisibility(verificationVisibility);
        resendVerificationCodeButton.setVisibility(verificationVisibility);

        termsDisclaimer.setVisibility(descriptionVisibility);
        termsButton.setVisibility(descriptionVisibility);
        characterRow.setVisibility(descriptionVisibility);
        capitalRow.setVisibility(descriptionVisibility);
        numberRow.setVisibility(descriptionVisibility);
        forgotPassword.setVisibility(passwordVisibility);
        showButton.setVisibility(showVisibility);

        // Setting the input type here also drops any "show password" state from
        // togglePasswordVisibility, while passwordShown keeps its last value.
        input.setInputType(inputType);
        inputContainer.setHint(labelText);

        if (trackPage) {
            trackPageForStage();
        }
    }

    private void showToast(@StringRes int messageId) {
        // DialogUtils needs loadingSpinner as its view argument, so messages are skipped if it
        // does not exist.
        if (loadingSpinner == null) {
            return;
        }

        DialogUtils.showMessage(this, loadingSpinner, messageId);
    }

    private void startSignOut() {
        // A pending sign-out blocks another one; the loader callback clears the helper once the
        // account is gone.
        if (signOutHelper != null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        this.signOutHelper = new SignOutHelper(getApplicationContext());
        signOutHelper.signOut();
    }

    private void trackPageForStage() {
        Page page = null;
        // Every stage constant has a page; the null check covers any value outside them.
        switch (stage) {
            case STAGE_PHONE:
                page = Page.PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER;
                break;
            case STAGE_VERIFY_PHONE:
                page = Page.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE;
                break;
            case STAGE_EMAIL:
                page = Page.PAGE_PHONE_REGISTRATION_ADD_EMAIL;
                break;
            case STAGE_CREATE_PASSWORD:
                page = Page.PAGE_PHONE_REGISTRATION_CREATE_PASSWORD;
                break;
            case STAGE_PASSWORD:
                page = Page.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD;
                break;
            case STAGE_RESET_CODE:
                page = Page.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE;
                break;
            case STAGE_UPDATE_PASSWORD:
                page = Page.PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD;
                break;
        }

        if (page != null) {
            AnalyticsTracker.getInstance().trackPageView(page);
        }
    }

    private void updateCapitalRow(boolean correct) {
        updateRequirementRow(correct, capitalIcon, capitalText);
    }

    private void updateLengthRow(boolean correct) {
        updateRequirementRow(correct, characterIcon, characterText);
    }

    private void updateNumberRow(boolean correct) {
        updateRequirementRow(correct, numberIcon, numberText);
    }

    private void submitNewPassword() {
        // Requires a reset code captured in STAGE_RESET_CODE; without one the click is ignored
        // with no message.
        if (pharmacy == null || selectedOption == null || TextUtils.isEmpty(verificationCode)) {
            return;
        }

        String newPassword = input.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            showToast(R.string.empty_password);
            return;
        }

        if (!validatePassword(newPassword)) {
            showToast(R.string.invalid_password);
            return;
        }

        setFormVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        PasswordUpdateRequest request = new PasswordUpdateRequest(context,
                pharmacy.getPharmacyId(), selectedOption.getLabel(), newPassword, verificationCode,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationCreatePassword);
                        loadingSpinner.setVisibility(View.GONE);
                        // After the update succeeds, the same password signs the user in, so the
                        // reset ends like a normal sign-in.
                        loginWithPassword(newPassword);
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationCreatePassword);
                        setFormVisibility(View.VISIBLE);
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();
                    }
                });
        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void updateRequirementRow(boolean correct, ImageView iconView, TextView textView) {
        // Met rules show a green check, unmet ones a red cross; the icon tint and the text use the
        // same color.
        @ColorRes int colorId = correct ? R.color.form_green : R.color.form_error;
        int color = getResources().getColor(colorId);
        int iconId = correct ? R.drawable.vector_icon_done_black : R.drawable.vector_icon_clear_black;
        iconView.setImageResource(iconId);
        iconView.setColorFilter(color);
        textView.setTextColor(color);
    }

    private void refreshProfiles() {
        if (account == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        // Finishing does not depend on the result: success also queues a conversation sync before
        // closing, and an error just closes.
        ProfilesRefreshRequest request = new ProfilesRefreshRequest(this, account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void jsonResponse) {
                        loadingSpinner.setVisibility(View.GONE);
                        GetConversationsIntentService.enqueueWork(context);
                        finish();
                    }

                    @Override
                    public void onError(@NonNull VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        finish();
                    }
                });
        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void submitVerifyPhone() {
        if (pharmacy == null || selectedOption == null) {
            return;
        }

        // The phone code is used only for this request and is not stored, unlike the reset code.
        String verifyCode = input.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);
        VerifyPhoneRequest request = new VerifyPhoneRequest(context, pharmacy.getPharmacyId(),
                selectedOption.getLabel(), verifyCode, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationEnterPhoneVerify);
                loadingSpinner.setVisibility(View.GONE);
                // A verified phone moves on to the email step, whose result decides between
                // creating a password and signing in.
                setStage(STAGE_EMAIL);
            }

            @Override
            public void onError(@NonNull VolleyError error) {
                AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationEnterPhoneVerify);
                loadingSpinner.setVisibility(View.GONE);
                boolean networkError = error.networkResponse == null;
                if (networkError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title,
                            R.string.verify_phone_failure_message);
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(context, request);
    }

    private void dismissErrorDialog() {
        errorDialog = null;
    }

    /**
     * Cancelling the consent dialog counts as declining: a reject event is tracked and a sign-out
     * starts.
     */
    private void dismissHipaaDialog() {
        hipaaDialog = null;
        AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userRejectHipaaPhoneClick);
        startSignOut();
    }

    private void onNextClick() {
        switch (stage) {
            case STAGE_PHONE:
                sendPhoneCode(null, false);
                break;
            case STAGE_VERIFY_PHONE:
                submitVerifyPhone();
                break;
            case STAGE_EMAIL:
                submitEmail();
                break;
            // The terms are marked accepted on the same click as the submit, whatever the
            // request's outcome; the same happens after updating the password below.
            case STAGE_CREATE_PASSWORD:
                submitPassword();
                saveTermsOfService();
                break;
            case STAGE_PASSWORD:
                submitLoginPassword();
                break;
            case STAGE_RESET_CODE:
                submitVerificationCode();
                break;
            case STAGE_UPDATE_PASSWORD:
                submitNewPassword();
                saveTermsOfService();
                break;
        }
    }

    private void togglePasswordVisibility() {
        passwordShown = !passwordShown;
        int inputType = InputType.TYPE_CLASS_TEXT;
        // Shown means plain text; hidden adds the password variation, which masks the characters.
        inputType |= passwordShown ? 0 : InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(inputType);
        // The checkbox is checked while the text is hidden, the inverse of passwordShown.
        showBox.setChecked(!passwordShown);
        // Moves the cursor to the end of the text after the input type is replaced.
        input.setSelection(input.getText().length());
    }
}
