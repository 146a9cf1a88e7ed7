/*
 * An email-based login screen with three modes: sign in, sign up and password reset. The int field
 * mode holds the current one, and submit dispatches on it. onCreate binds the views, reads the
 * intent extras and starts a loader that delivers the pharmacy data. Until that data arrives,
 * account stays null and every submit path returns early. Requests go through RequestQueueManager,
 * and the spinner's VISIBLE state doubles as a busy flag that drops repeat submits. The static
 * entry points choose whether to open phone registration, this screen or the account info screen.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import api.ChildIdentifierRequest;
import api.ErrorListener;
import api.JsonRequest;
import api.ProfilesRefreshRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResetPasswordRequest2;
import api.ResponseListenerAdapter;
import api.SessionRequest;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.landing.LogoLoader;
import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.telemetry.AnalyticsTracker;
import app.ui.BuildUtils;
import app.ui.DialogUtils;
import app.ui.KeyboardUtil;
import app.ui.ThemeColors;

import com.android.volley.VolleyError;

import app.config.AnalyticsManager;

import navigation.NotificationHelper;

public class RegistrationActivity extends AppCompatActivity {


    private ImageView logo;
    private EditText emailField;
    private EditText passwordField;
    private Button actionButton;
    private TextView loginModeButton;
    private View forgotPasswordView;
    private View passwordRules;
    private TextView errorMessage;
    private View loadingSpinner;
    private LogoLoader logoHelper;

    /**
     * Application context kept for loadSession, whose callbacks can run after this activity has
     * finished.
     */
    private Context appContext;
    /**
     * Set only in onLoadFinished; its pharmacy id is needed by all three requests, so until the
     * loader delivers, submitting does nothing.
     */
    private Pharmacy account;

    private View scrollView;
    private View passwordContainer;

    // 0 = sign in, 1 = sign up, 2 = password reset
    private int mode = 0;

    /**
     * Refill id from the launching intent, null or empty when absent; sign-up forwards it to
     * ChildIdentifierRequest.
     */
    private String refillId;
    /**
     * Guards the first loader delivery that has a profile, so the verification redirect is
     * attempted once per instance.
     */
    private boolean accountInfoShown;

    /**
     * The keyboard is hidden even when the call is then ignored. Only a VISIBLE spinner blocks:
     * success callbacks set it INVISIBLE and failures set it GONE, so either outcome re-enables
     * submitting. A mode outside 0 to 2 matches no case and does nothing.
     */
    private void submit() {

        KeyboardUtil.hideKeyboard(this, passwordField);

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        switch (mode) {
            case 0: {
                signIn();
                break;
            }
            case 1: {
                signUp();
                break;
            }
            case 2: {
                resetPassword();
                break;
            }
        }
    }

    public static void start(Activity activity) {
        launch(activity, null, null);
    }

    public static void startWithRefillId(Activity activity, String refillId) {
        launch(activity, null, refillId);
    }

    public static void startWithProfile(Activity activity, Account2 profile) {
        launch(activity, profile, null);
    }

    /**
     * The phone-registration flag picks the default screen, but a non-null profile overrides it
     * with AccountInfoActivity. The profile only selects the class and is not put into the intent.
     */
    private static void launch(Activity activity, Account2 profile, String refillId) {

        // A null activity makes every start variant a silent no-op.
        if (activity == null) return;

        AnalyticsManager provider = AnalyticsManager.getInstance();

        Class<?> clz = provider.isPhoneRegistrationEnabled()
                ? PhoneRegistrationActivity.class
                : RegistrationActivity.class;

        if (profile != null) {
            clz = AccountInfoActivity.class;
        }

        Intent intent = new Intent(activity, clz);

        // Only a non-empty refill id is attached, so readIntentExtras sees null for the plain
        // start paths.
        if (!TextUtils.isEmpty(refillId)) {
            intent.putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", refillId);
        }

        activity.startActivity(intent);
    }

    /**
     * Reset needs only the email, so the password box and the forgot link are hidden. The mode
     * toggle then reads "sign in" and returns there, because its listener treats any mode other
     * than 0 as a request for sign in.
     */
    private void showResetPasswordMode() {

        actionButton.setText(R.string.reset_password);
        loginModeButton.setText(R.string.sign_in);

        passwordContainer.setVisibility(View.GONE);
        forgotPasswordView.setVisibility(View.GONE);

        this.mode = 2;

        trackPageView();
    }

    private void showSignInMode() {

        actionButton.setText(R.string.sign_in);
        loginModeButton.setText(R.string.sign_up);

        passwordContainer.setVisibility(View.VISIBLE);
        forgotPasswordView.setVisibility(View.VISIBLE);

        this.mode = 0;

        trackPageView();
    }

    /**
     * Called with false from readIntentExtras during onCreate, because onResume tracks the page
     * right after; tracking here too would count the view twice.
     */
    private void showSignUpMode(boolean track) {

        actionButton.setText(R.string.sign_up);
        loginModeButton.setText(R.string.sign_in);

        passwordContainer.setVisibility(View.VISIBLE);
        forgotPasswordView.setVisibility(View.GONE);

        this.mode = 1;

        if (track) {
            trackPageView();
        }
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) {
            return;
        }

        this.refillId = intent.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");

        // A non-empty refill id opens the screen in sign-up mode instead of sign in.
        if (!TextUtils.isEmpty(this.refillId)) {
            showSignUpMode(false);
        }
    }

    private void resetPassword() {

        // Only the email is checked here; on success the reset message is shown and the screen
        // switches back to sign in, which records a new page view.
        if (this.account == null) return;

        String pharmacyId = this.account.getPharmacyId();

        String email = this.emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            errorMessage.setText(R.string.email_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        errorMessage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        ResetPasswordRequest2 request = new ResetPasswordRequest2(getApplicationContext(), pharmacyId, email, new JsonRequest.ResponseListener<Void>() {

            @Override
            public void onError(VolleyError error) {

                AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.emailRegistrationForgotPassword);

                loadingSpinner.setVisibility(View.GONE);
                errorMessage.setText(R.string.reset_password_failure);
                errorMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Void value) {

                AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.emailRegistrationForgotPassword);

                loadingSpinner.setVisibility(View.GONE);

                DialogUtils.showMessage(RegistrationActivity.this, scrollView, R.string.reset_password_success);

                showSignInMode();
            }
        });

        RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
    }

    private void signIn() {

        if (this.account == null) return;

        String pharmacyId = this.account.getPharmacyId();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Hides any rules text left over from sign-up mode, since sign-in does not check the
        // password rules.
        passwordRules.setVisibility(View.GONE);

        if (TextUtils.isEmpty(email)|| TextUtils.isEmpty(password)) {
            errorMessage.setText(R.string.account_info_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        errorMessage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        SessionRequest request = new SessionRequest(this, pharmacyId, email, password, new ResponseListenerAdapter<Void>("SignInRequest", new ErrorListener<Void>() {

            @Override
            public void onResponse(Void value) {
                AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.emailRegistrationSignIn);

                // INVISIBLE keeps the spinner's layout space and, since submit blocks only on
                // VISIBLE, allows another submit.
                loadingSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(RequestError error) {

                AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.emailRegistrationSignIn);

                loadingSpinner.setVisibility(View.GONE);

                showAuthError(true, error);
            }
        }));

        RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * A non-empty server message wins; otherwise the generic failure text is chosen by isSignIn,
     * for example false gives sign_up_failed.
     */
    private void showAuthError(boolean isSignIn, RequestError error) {

        String message = error.getMessage();
        if (TextUtils.isEmpty(message)) {
            errorMessage.setText(isSignIn ? R.string.sign_in_failed : R.string.sign_up_failed);
        }
        else {
            errorMessage.setText(message);
        }

        errorMessage.setVisibility(View.VISIBLE);
    }

    private void signUp() {
        if (this.account == null) return;

        String pharmacyId = this.account.getPharmacyId();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Checks run in order: empty fields show the generic error and hide the rules, then a rule
        // failure shows only the rules. The error text is hidden before the early return so the
        // two messages never appear together.
        if (TextUtils.isEmpty(email)|| TextUtils.isEmpty(password)) {
            errorMessage.setText(R.string.account_info_empty);
            passwordRules.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }

        boolean validPassword = isPasswordValid(password);
        passwordRules.setVisibility(validPassword ? View.GONE : View.VISIBLE);

        errorMessage.setVisibility(View.GONE);

        if (!validPassword) return;

        loadingSpinner.setVisibility(View.VISIBLE);


        ChildIdentifierRequest request = new ChildIdentifierRequest(this, pharmacyId, email, password, refillId, new ResponseListenerAdapter<Void>("SignUpRequest", new ErrorListener<Void>() {

            @Override
            public void onResponse(Void value) {

                AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.emailRegistrationSignUp);

                loadingSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(RequestError error) {

                AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.emailRegistrationSignUp);

                loadingSpinner.setVisibility(View.GONE);

                showAuthError(false, error);
            }

        }));

        RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
    }

    // at least 8 characters with a letter, a digit and one of @$!%*#?&
    private boolean isPasswordValid(String password) {

        if (TextUtils.isEmpty(password)) return false;
        if (password.length() < 8) return false;

        char[] characters = password.toCharArray();

        boolean containsLetter = false;
        boolean containsDigit = false;
        boolean containsSymbol = false;

        for(char c : characters) {

            if (Character.isAlphabetic(c)) {
                containsLetter = true;
            }
            else if (Character.isDigit(c)) {
                containsDigit = true;
            }
            else if (c == '@' || c == '$' || c == '!' || c == '%' || c == '*' || c == '#' || c == '?' || c == '&') {
                containsSymbol = true;
            }
        }

        return containsLetter && containsDigit && containsSymbol;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContext = this.getApplicationContext();

        setContentView(R.layout.activity_registration);

        // Only debug builds reset the requested orientation to unspecified.
        if (BuildUtils.isDebugBuild(getApplicationContext())) {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // A null theme color leaves the window's status bar color unchanged.
        Integer statusBarColor = ThemeColors.getInstance().getStatusBarColor();
        if (statusBarColor != null) {
            getWindow().setStatusBarColor(statusBarColor);
        }

        this.scrollView = findViewById(R.id.scroll_view);
        this.logo = (ImageView) findViewById(R.id.logo);
        this.emailField = (EditText) findViewById(R.id.email);
        this.passwordField = (EditText) findViewById(R.id.password);
        this.passwordContainer = findViewById(R.id.password_container);
        this.actionButton = (Button) findViewById(R.id.action_button);
        this.loginModeButton = (TextView) findViewById(R.id.login_mode_button);
        this.forgotPasswordView = findViewById(R.id.forgot_password);
        this.passwordRules = findViewById(R.id.password_rules);
        this.errorMessage = (TextView) findViewById(R.id.error_message);
        this.loadingSpinner = findViewById(R.id.loading_spinner);

        logoHelper = new LogoLoader(getApplicationContext(), logo);

        // Applied once with the theme available now, and again after the loader delivers.
        applyButtonColor();
        // Must follow the view lookups, because a refill id switches modes and that changes button
        // texts and visibilities.
        readIntentExtras();

        accountInfoShown = false;

        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // From sign in this goes to sign up; from sign up or reset it goes back to sign in. Stale
        // error and rules text is cleared first.
        this.loginModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);

                if (mode != 0) {
                    showSignInMode();
                }
                else {
                    showSignUpMode(true);
                }
            }
        });

        this.forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);

                showResetPasswordMode();
            }
        });

        KeyboardUtil.setOnEnterListener(passwordField, new KeyboardUtil.KeyboardListener() {
            @Override
            public void onEnter() {
                submit();
            }
        });

        // Loader id 0 with no arguments; the callbacks below decide whether the screen stays open
        // at all.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int i, Bundle bundle) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {

                // Without a pharmacy there is no id to send, so the screen closes instead of
                // showing a form that cannot submit.
                account = data.getPharmacy();
                if (account == null) {
                    finish();
                    return;
                }

                applyButtonColor();

                Account2 profile = data.getConfig();
                // Consent is updated with the profile even when it is null.
                AnalyticsTracker.getInstance().updateConsent(profile);

                // On the first delivery with a profile, an unverified profile leads to the account
                // info screen and this one closes. A verified profile refreshes the session and
                // closes after the request ends, whether it succeeds or fails. Only the unverified
                // branch sets accountInfoShown, so each later delivery with a verified profile
                // starts another refresh.
                if (!accountInfoShown && profile != null) {

                    // only navigate away if the account is not yet verified with consent
                    if (!profile.isVerifiedWithConsent()) {
                        accountInfoShown = true;
                        AccountInfoActivity.launch(RegistrationActivity.this, true);
                        finish();
                    }
                    else {
                        loadSession(profile, true);
                    }
                }
                else {

                    // Reached when there is no profile or the redirect has already happened: the
                    // pharmacy logo is bound and the tag is sent, with a null account id when no
                    // profile exists.
                    logoHelper.bind(account);
                    applyButtonColor();

                    String accountId = (profile != null) ? profile.getAccountId() : null;
                    NotificationHelper.sendTag("AccountId", accountId);
                }
            }
            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first after onCreate, so page views follow each
        // return to the screen as well as each mode switch.
        trackPageView();
    }


    private void trackPageView() {

        Page page = null;

        // The page follows the current mode; a mode outside 0 to 2 leaves page null and nothing is
        // tracked.
        switch (this.mode) {
            case 0: {
                page = Page.PAGE_EMAIL_REGISTRATION_SIGN_IN;
                break;
            }
            case 1: {
                page = Page.PAGE_EMAIL_REGISTRATION_SIGN_UP;
                break;
            }
            case 2: {
                page = Page.PAGE_EMAIL_REGISTRATION_PASSWORD_RESET;
                break;
            }
        }

        if (page != null) {
            AnalyticsTracker.getInstance().trackPageView(page);
        }
    }


    /**
     * A null primary color keeps the button background from the layout.
     */
    private void applyButtonColor() {

        Integer buttonColor = ThemeColors.getInstance().getPrimaryColor();
        if (buttonColor == null) return;

        actionButton.setBackgroundColor(buttonColor);
    }

    /**
     * The Account2 parameter shadows the Pharmacy field named account. With finishOnLoad true, the
     * activity closes after the refresh on both success and failure.
     */
    private void loadSession(Account2 account, boolean finishOnLoad) {

        if (account == null) return;

        loadingSpinner.setVisibility(View.VISIBLE);

        ProfilesRefreshRequest request = new ProfilesRefreshRequest(this, account, new JsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError(VolleyError error) {

                loadingSpinner.setVisibility(View.GONE);

                if (finishOnLoad) {
                    finish();
                }
            }

            @Override
            public void onSuccess(Void value)
            {
                loadingSpinner.setVisibility(View.INVISIBLE);

                // Only a successful refresh queues the conversation fetch, using the application
                // context because finish may follow immediately.
                GetConversationsIntentService.enqueueWork(appContext);

                if (finishOnLoad) {
                    finish();
                }
            }
        });

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

}
