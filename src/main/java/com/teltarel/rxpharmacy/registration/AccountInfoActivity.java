/*
 * Shows the signed-in account's contact details and pharmacy location, and, while the account
 * still needs verification, a code field that posts an email or phone verification request. A
 * ProfileLoader delivers PharmacyData to onLoadFinished, which fills the account and pharmacy
 * fields that every network method reads; the screen closes when no pharmacy or account is loaded.
 * For a verified account flagged for consent, the HIPAA policy is fetched once, cached and shown
 * in a dialog, and rejecting it leads to a second dialog whose guest choice calls beginLoad. Flags
 * shared by checkPolicy, beginLoad and onPolicyRequestDone let a profiles refresh finish before
 * the SignOutHelper work starts, deferring that work while the refresh runs.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;
import app.config.AnalyticsManager;
import loaders.ProfileLoader;
import app.model.Account2;
import app.model.HipaaConsent;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.task.SignOutHelper;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import app.ui.KeyboardUtil;
import app.ui.ThemeColors;

import api.JsonRequest;
import api.HipaaConsentRequest;
import api.HipaaConsentRequest2;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;
import api.ResendEmailRequest;
import api.ResponseWrapper;
import api.VerifyEmailRequest;
import api.VerifyPhoneRequest;

import com.android.volley.VolleyError;

public class AccountInfoActivity extends BaseToolbarActivity
{
	/**
	 * Id passed to initLoader; it must stay the same across recreations so the LoaderManager
	 * reconnects to the existing loader instead of creating another.
	 */
	private static final int ACCOUNT_LOADER_ID = 0;

	/**
	 * shouldCheckPolicy starts true and lets the first onLoadFinished run checkPolicy;
	 * isPolicyUpdating is true while that refresh is in flight; pendingLoad records a beginLoad
	 * call made during it; loadingStarted, once set by beginLoad, stops checkPolicy from starting
	 * another refresh.
	 */
	private boolean shouldCheckPolicy, isPolicyUpdating, pendingLoad, loadingStarted;
	/**
	 * Read from the launch extra; when true the screen finishes itself once a loaded account
	 * reports isVerifiedWithConsent.
	 */
	private boolean shouldFinish;
	private View rootView;
	private ScrollView scrollView;
	private TextInputEditText emailInput;
	private TextInputEditText cellPhoneInput;
	private View emailContainer;
	private View cellPhoneContainer;
	private TextView pharmacyName;
	private TextView addressLine1;
	private TextView addressLine2;
	private TextView addressCityStateZip;
	private View personalAddressContainer;
	private View yourLocationsTitle;
	private Button resendButton;
	private Button verifyButton;
	private View pharmacyAddressContainer;
	private TextView verificationMessage;
	private View verificationCodeLayout;
	private View verifyButtonLayout;
	private EditText verificationCodeInput;
	private View loadingSpinner;

	private Account2 account;
	private Pharmacy pharmacy;
	/**
	 * Non-null once beginLoad has started its SignOutHelper; later beginLoad and checkPolicy calls
	 * return early while it is set, and onLoadFinished clears it when no account is loaded.
	 */
	private SignOutHelper loadTask;
	/**
	 * Policy from the last successful fetch, reused by fetchPolicy so reopening the dialog after a
	 * rejection needs no new request; it is also the consent that acceptPolicy sends.
	 */
	private HipaaConsent hipaaConsent;
	/**
	 * Held so fetchPolicy and showPolicyDialog skip their work while one is showing; set to null
	 * on accept or reject.
	 */
	private AlertDialog policyDialog;
	/**
	 * Last loading snackbar returned by DialogUtils, handed back on each setPolicyLoading call.
	 */
	private Snackbar snackbar;
	/**
	 * Lets showDeclinedDialog avoid stacking a second copy; cleared when the user picks either
	 * button.
	 */
	private AlertDialog declinedDialog;

	private void setPolicyLoading(boolean visible)
	{
		// The previous snackbar is passed in and the returned one is kept, so
		// setPolicyLoading(false) after a fetch acts on the instance that setPolicyLoading(true)
		// produced.
		snackbar = DialogUtils.showLoadingSnackbar(this, rootView, R.string.loading_hipaa_policy, snackbar, visible);
	}

	private void showPharmacyInfo(Pharmacy pharmacy, PharmacyLocation location, boolean canEditAddress)
	{
		// Each address string stays empty when location is null, so the checks below hide all
		// three address lines and only the pharmacy name can show.
		String pharmacyNameString = pharmacy.getPharmacyName();

		String address1 = "";
		if (location != null) {
			address1 = location.getAddressLine1();
		}

		String address2 = "";
		if (location != null) {
			address2 = location.getAddressLine2();
		}

		String address3 = "";
		if (location != null) {
			address3 = getString(R.string.city_state_zip, location.getCity(), location.getState(), location.getZipCode());
		}

		// The location and personal-address rows open other screens when tapped, and they show
		// only when canEditAddress is true; onLoadFinished passes whether the account is verified.
		int container = canEditAddress ? View.VISIBLE : View.GONE;
		int pharmacyNameVisibility = TextUtils.isEmpty(pharmacyNameString) ? View.GONE : View.VISIBLE;
		int addressLine1Visibility = TextUtils.isEmpty(address1) ? View.GONE : View.VISIBLE;
		int addressLine2Visibility = TextUtils.isEmpty(address2) ? View.GONE : View.VISIBLE;
		int addressLine3Visibility = TextUtils.isEmpty(address3) ? View.GONE : View.VISIBLE;

		yourLocationsTitle.setVisibility(container);
		pharmacyAddressContainer.setVisibility(container);
		personalAddressContainer.setVisibility(container);
		pharmacyName.setVisibility(pharmacyNameVisibility);
		addressLine1.setVisibility(addressLine1Visibility);
		addressLine2.setVisibility(addressLine2Visibility);
		addressCityStateZip.setVisibility(addressLine3Visibility);

		pharmacyName.setText(pharmacyNameString);
		addressLine1.setText(address1);
		addressLine2.setText(address2);
		addressCityStateZip.setText(address3);
	}

	/**
	 * A null activity is ignored instead of throwing. The extra key must match the one read in
	 * readIntentExtras, or shouldFinish quietly stays false.
	 */
	public static void launch(Activity activity, boolean finishOnVerified)
	{
		if (activity == null) {
			return;
		}

		Intent intent = new Intent(activity, AccountInfoActivity.class);
		intent.putExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", finishOnVerified);
		activity.startActivity(intent);
	}

	private void continueAsGuest()
	{
		// Cleared first so showDeclinedDialog can build a fresh dialog later; the guest path then
		// goes through beginLoad like any other load.
		declinedDialog = null;
		beginLoad();
	}

	private void onPolicyRejected()
	{
		AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userRejectHipaaClick);
		// Dropped so the next showPolicyDialog call builds a new dialog rather than reusing the
		// dismissed one.
		policyDialog = null;
		showDeclinedDialog();
	}

	private void onPolicyRequestDone()
	{
		// isPolicyUpdating must be cleared before beginLoad runs; otherwise beginLoad would see
		// the refresh as still running and only set pendingLoad again. Both success and error of
		// the refresh end here, so a failed refresh still releases a deferred load.
		isPolicyUpdating = false;

		if (pendingLoad) {
			beginLoad();
			pendingLoad = false;
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_account_info;
	}

	private void readIntentExtras()
	{
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// Defaults to false, so a launch without the extra never closes the screen on its own.
		shouldFinish = intent.getBooleanExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", false);
	}

	private void fetchPolicy()
	{
		// Guards run in order: with no account no request can be built, with an open dialog there
		// is nothing to do, and a cached policy is shown directly with no network call.
		if (account == null) {
			return;
		}

		if (policyDialog != null && policyDialog.isShowing()) {
			return;
		}

		if (hipaaConsent != null) {
			showPolicyDialog(hipaaConsent);
			return;
		}

		setPolicyLoading(true);

		HipaaConsentRequest2 request = new HipaaConsentRequest2(this, account, new JsonRequest.ResponseListener<HipaaConsent>()
		{
			@Override
			public void onError(VolleyError error)
			{
				setPolicyLoading(false);

				// The loading snackbar is hidden first in either case; only errors that are not a
				// ResponseWrapper add the network-error snackbar.
				if (!(error instanceof ResponseWrapper)) {
					DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.show_hippa_network_error);
				}
			}

			@Override
			public void onSuccess(HipaaConsent policy)
			{
				setPolicyLoading(false);
				hipaaConsent = policy;
				showPolicyDialog(policy);
			}
		});
		RequestQueueManager.getInstance().addRequest(appContext, request);
	}

	private void resendVerification()
	{
		if (account == null) {
			return;
		}

		// The spinner's visibility doubles as the busy flag: while it shows, a second tap is
		// ignored, and each callback hides it again so the user can retry.
		if (loadingSpinner.getVisibility() == View.VISIBLE) {
			return;
		}
		loadingSpinner.setVisibility(View.VISIBLE);

		// Start the request
		ResendEmailRequest request = new ResendEmailRequest(this, account, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.emailRegistrationResendEmailVerify);
				loadingSpinner.setVisibility(View.GONE);
				if (!(error instanceof ResponseWrapper)) {
					DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.resend_verification_failed);
				}
			}

			@Override
			public void onSuccess(Void object)
			{
				AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.emailRegistrationResendEmailVerify);
				loadingSpinner.setVisibility(View.GONE);
				DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.resend_verification_success);
			}
		});
		RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
	}

	private void scrollToButton()
	{
		scrollView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The scroll offset is the button's bottom plus 150 px, and ScrollView clamps
				// offsets past its content; for a button with bottom 1800 in 1900 px of content
				// and a 1000 px viewport, the request for 1950 stops at 900, the end of the
				// content.
				scrollView.scrollTo(0, verifyButton.getBottom() + 150);
			}
		}, 200);
	}

	private void showDeclinedDialog()
	{
		if (isFinishing()) {
			return;
		}

		// Returns if a declined dialog is already up, so repeated rejections cannot stack copies.
		if (declinedDialog != null && declinedDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(R.string.hippa_declined_dialog_title).setMessage(R.string.hippa_declined_dialog_message);

		// Add the review button - this just re-shows the consent dialog
		builder.setPositiveButton(R.string.review_hippa_policy, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				declinedDialog = null;
				// Passes the cached policy; if none was cached, showPolicyDialog returns at its
				// null check and no dialog appears.
				showPolicyDialog(hipaaConsent);
			}
		});

		// And setup the continue as guest button
		builder.setNegativeButton(R.string.continue_as_guest, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				continueAsGuest();
			}
		});

		declinedDialog = builder.create();
		declinedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setCancelable(false) below blocks back-press and outside-touch dismissal, so this
		// listener fires only on a cancel made in code, and it treats that cancel as the guest
		// choice.
		declinedDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				continueAsGuest();
			}
		});

		declinedDialog.setCancelable(false);
		declinedDialog.setCanceledOnTouchOutside(false);
		declinedDialog.show();

		// The page view is recorded only when the dialog was actually shown, after every early
		// return.
		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED);
	}

	private void showPolicyDialog(final HipaaConsent policy)
	{
		// A null policy, a finishing activity or an already showing policy dialog all skip
		// building a dialog.
		if (policy == null) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		if (policyDialog != null && policyDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

		View layout = getLayoutInflater().inflate(R.layout.html_dialog, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView body = (TextView) layout.findViewById(R.id.body);
		title.setText(policy.getTitle());
		// The policy body is rendered as HTML, while the title is set as plain text.
		body.setText(Html.fromHtml(policy.getBody()));
		builder.setView(layout);

		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userAcceptHipaaClick);
				policyDialog = null;
				// Accept sends the cached hipaaConsent field; fetchPolicy stores the policy in
				// that field before it shows the dialog.
				acceptPolicy(hipaaConsent);
			}
		});

		builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				onPolicyRejected();
			}
		});

		policyDialog = builder.create();
		policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Unlike the declined dialog, this one stays cancelable, so back-press or tapping outside
		// goes through onPolicyRejected, the same as the reject button.
		policyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				onPolicyRejected();
			}
		});

		policyDialog.show();

		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ACCOUNT_DETAILS_HIPAA);
	}

	private void beginLoad()
	{
		// The spinner and flags are set before the early return, so even a repeated call blocks
		// checkPolicy and leaves the spinner up; with shouldCheckPolicy false, later loader
		// deliveries start no refresh.
		loadingSpinner.setVisibility(View.VISIBLE);
		shouldCheckPolicy = false;
		loadingStarted = true;

		// Only one SignOutHelper is created while loadTask stays set; onLoadFinished clears it
		// only when a load delivers no account.
		if (loadTask != null) {
			return;
		}

		// Wait for a running policy request to finish before starting
		if (isPolicyUpdating) {
			// onPolicyRequestDone picks up this flag and calls beginLoad again once the refresh
			// ends.
			pendingLoad = true;
		} else {
			loadTask = new SignOutHelper(getApplicationContext());
			loadTask.signOut();
		}
	}

	private void applyAccentTint()
	{
		// With no primary color configured, the buttons keep the tint from the layout;
		// onLoadFinished calls this again so a color that is available only after loading still
		// applies.
		Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
		if (primaryColor == null) {
			return;
		}

		resendButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
		verifyButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
	}

	private void checkPolicy()
	{
		Account2 account2 = this.account;
		// Skips when no account is loaded yet or once beginLoad has run; verifyEmail also calls
		// this after a successful verification, under the same guards.
		if (account2 == null || loadTask != null || loadingStarted) {
			return;
		}

		shouldCheckPolicy = false;
		// Set before queueing, so a beginLoad during the request defers through pendingLoad; both
		// callbacks clear it through onPolicyRequestDone.
		isPolicyUpdating = true;

		ProfilesRefreshRequest request = new ProfilesRefreshRequest(this, account2, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				onPolicyRequestDone();
			}

			@Override
			public void onSuccess(Void object)
			{
				onPolicyRequestDone();
			}
		});
		RequestQueueManager.getInstance().addRequest(appContext, request);
	}

	/**
	 * The code entry and verify button follow only account.needsVerification(). The message also
	 * needs a non-empty contact, for example an unverified account with an empty phone shows the
	 * code field but no message.
	 */
	private void updateVerificationUi(Account2 account, String contact)
	{
		// The registration mode picks which message template wraps the contact; onLoadFinished
		// passes the phone or the email to match.
		boolean isPhone = AnalyticsManager.getInstance().usesPhoneRegistration();
		boolean needsVerification = account.needsVerification();
		int viewVisibility = needsVerification ? View.VISIBLE : View.GONE;
		// Example: for a verified account both values are GONE whatever the contact; for an
		// unverified account with a non-empty contact, the message, code field and button are all
		// visible.
		int layoutVisibility = TextUtils.isEmpty(contact) ? View.GONE : viewVisibility;

		String verificationMessageText = null;
		if (isPhone) {
			if (!TextUtils.isEmpty(contact)) {
				verificationMessageText = appContext.getString(R.string.verification_message_phone, contact);
			}
		} else {
			if (!TextUtils.isEmpty(contact)) {
				verificationMessageText = appContext.getString(R.string.verification_message_email, contact);
			}
		}

		verificationMessage.setText(verificationMessageText);
		verificationMessage.setVisibility(layoutVisibility);
		verificationCodeLayout.setVisibility(viewVisibility);
		verifyButtonLayout.setVisibility(viewVisibility);
	}

	private void acceptPolicy(HipaaConsent hipaaConsent)
	{
		Account2 account2 = this.account;
		// Without an account or consent there is nothing to send; the dialog was already dismissed
		// by the button tap, so the tap has no further visible effect.
		if (account2 == null || hipaaConsent == null) {
			return;
		}

		// Start the request
		HipaaConsentRequest request = new HipaaConsentRequest(this, account2, hipaaConsent.getConsentId(),
				new JsonRequest.ResponseListener<Void>()
				{
					@Override
					public void onError(VolleyError error)
					{
						AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.hipaaConsent);
						// On failure the user sees a snackbar unless the error is a
						// ResponseWrapper; success shows nothing here, and the dialog is not shown
						// again.
						if (!(error instanceof ResponseWrapper)) {
							DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.accept_hippa_failed);
						}
					}

					@Override
					public void onSuccess(Void object)
					{
						AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.hipaaConsent);
					}
				});
		RequestQueueManager.getInstance().addRequest(appContext, request);
	}

	private void onVerifyClicked()
	{
		// Uses the same registration flag as updateVerificationUi, so the verify button and the
		// keyboard's done action reach the request that matches the message shown.
		if (AnalyticsManager.getInstance().usesPhoneRegistration()) {
			verifyPhone();
		} else {
			verifyEmail();
		}
	}

	private void verifyEmail()
	{
		if (account == null) {
			return;
		}

		// The keyboard is hidden and focus cleared before the busy check, so even an ignored tap
		// closes the keyboard.
		KeyboardUtil.hideKeyboard(this, verificationCodeInput);
		verificationCodeInput.clearFocus();
		if (loadingSpinner.getVisibility() == View.VISIBLE) {
			return;
		}

		String verificationCode = verificationCodeInput.getText().toString();
		// An empty code shows a snackbar and sends nothing; the spinner is raised only when a
		// request is about to be queued.
		if (TextUtils.isEmpty(verificationCode)) {
			DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.verification_code_empty);
			return;
		}
		loadingSpinner.setVisibility(View.VISIBLE);

		// Start the request
		VerifyEmailRequest request = new VerifyEmailRequest(this, account, verificationCode,
				new JsonRequest.ResponseListener<Void>()
				{
					@Override
					public void onError(VolleyError error)
					{
						AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.emailRegistrationEmailVerify);
						loadingSpinner.setVisibility(View.GONE);
						if (!(error instanceof ResponseWrapper)) {
							DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.verification_failed);
						}
					}

					@Override
					public void onSuccess(Void object)
					{
						AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.emailRegistrationEmailVerify);
						loadingSpinner.setVisibility(View.GONE);
						DialogUtils.showSuccessSnackbar(AccountInfoActivity.this, rootView, R.string.verification_success);
						// After email verification the profile refresh is tried again; it still
						// returns early if beginLoad has already run.
						checkPolicy();
					}
				});
		RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
	}

	private void verifyPhone()
	{
		Pharmacy pharmacy = this.pharmacy;
		// Phone verification also needs the pharmacy, whose id is sent with the user token and the
		// code.
		if (this.account == null || pharmacy == null) {
			return;
		}

		KeyboardUtil.hideKeyboard(this, verificationCodeInput);
		verificationCodeInput.clearFocus();
		if (loadingSpinner.getVisibility() == View.VISIBLE) {
			return;
		}

		String verificationCode = verificationCodeInput.getText().toString();
		if (TextUtils.isEmpty(verificationCode)) {
			DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.verification_code_empty);
			return;
		}
		loadingSpinner.setVisibility(View.VISIBLE);

		VerifyPhoneRequest request = new VerifyPhoneRequest(appContext, pharmacy.getPharmacyId(), account.getUserToken(),
				verificationCode, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.phoneRegistrationEnterPhoneVerifyDetails);
				loadingSpinner.setVisibility(View.GONE);
				if (!(error instanceof ResponseWrapper)) {
					DialogUtils.showSnackbar(AccountInfoActivity.this, rootView, R.string.verification_failed);
				}
			}

			@Override
			public void onSuccess(Void object)
			{
				AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.phoneRegistrationEnterPhoneVerifyDetails);
				loadingSpinner.setVisibility(View.GONE);
				DialogUtils.showSuccessSnackbar(AccountInfoActivity.this, rootView, R.string.verification_success);
			}
		});

		RequestQueueManager.getInstance().addRequest(appContext, request);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.account_info);
		rootView = findViewById(R.id.root);

		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		emailInput = (TextInputEditText) findViewById(R.id.emailTextInput);
		emailContainer = findViewById(R.id.emailContainer);
		cellPhoneContainer = findViewById(R.id.cellPhoneContainer);
		cellPhoneInput = (TextInputEditText) findViewById(R.id.cellPhoneTextEditInput);
		yourLocationsTitle = findViewById(R.id.yourLocationsTitle);
		pharmacyAddressContainer = findViewById(R.id.pharmacyAddressContainer);
		pharmacyName = (TextView) findViewById(R.id.pharmacyName);
		addressLine1 = (TextView) findViewById(R.id.addressLine1);
		addressLine2 = (TextView) findViewById(R.id.addressLine2);
		addressCityStateZip = (TextView) findViewById(R.id.addressCityStateZip);
		personalAddressContainer = findViewById(R.id.personalAddressContainer);
		verificationMessage = (TextView) findViewById(R.id.verification_message);
		verificationCodeLayout = findViewById(R.id.verification_code_layout);
		verifyButtonLayout = findViewById(R.id.verify_button_layout);
		verificationCodeInput = (EditText) findViewById(R.id.verification_code);
		resendButton = (Button) findViewById(R.id.resend_button);
		verifyButton = (Button) findViewById(R.id.verify_button);
		loadingSpinner = findViewById(R.id.loading_spinner);

		// The tint is applied here with whatever color is available at creation, and again after
		// loading.
		applyAccentTint();
		readIntentExtras();

		// Resets the load and policy flags for this instance; only shouldCheckPolicy starts true,
		// which lets the first load trigger checkPolicy.
		shouldCheckPolicy = true;
		isPolicyUpdating = false;
		pendingLoad = false;
		loadingStarted = false;

		pharmacyAddressContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(AccountInfoActivity.this, LocationActivity.class));
			}
		});

		personalAddressContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(AccountInfoActivity.this, AddressActivity.class));
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resendVerification();
			}
		});

		verifyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onVerifyClicked();
			}
		});

		// Gaining focus on the code field scrolls toward the verify button; losing focus does
		// nothing.
		verificationCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					scrollToButton();
				}
			}
		});

		toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Verify when the keyboard's done action is pressed
		KeyboardUtil.setOnEnterListener(verificationCodeInput, new KeyboardUtil.KeyboardListener()
		{
			@Override
			public void onEnter()
			{
				onVerifyClicked();
			}
		});

		// Launch the loader
		getSupportLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, new LoaderManager.LoaderCallbacks<PharmacyData>()
		{
			@Override
			public Loader<PharmacyData> onCreateLoader(int id, Bundle args)
			{
				return new ProfileLoader(getApplicationContext());
			}

			@Override
			public void onLoaderReset(Loader<PharmacyData> arg0)
			{
			}

			@Override
			public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData pharmacyData)
			{
				// With no pharmacy there is nothing to show, so the screen closes before any
				// account handling.
				pharmacy = pharmacyData.getPharmacy();
				if (pharmacy == null) {
					finish();
					return;
				}

				PharmacyLocation pharmacyLocation = pharmacyData.getPharmacyLocation();

				applyAccentTint();
				account = pharmacyData.getConfig();

				// Consent state is updated from each loaded account, including a null one, before
				// the null check below.
				AnalyticsTracker.getInstance().updateConsent(account);

				// Check if we already have an account
				if (account == null) {
					// Clearing loadTask and loadingStarted resets the load state, and the spinner
					// is hidden before the screen finishes.
					loadTask = null;
					loadingStarted = false;
					loadingSpinner.setVisibility(View.GONE);
					finish();
					return;
				}

				// True only on a delivery that comes before checkPolicy or beginLoad has cleared
				// it.
				if (shouldCheckPolicy) {
					checkPolicy();
				}

				// Display what the user has on file
				String emailAddress = account.getEmail();
				// verified also decides whether the address rows appear, through showPharmacyInfo.
				boolean verified = !account.needsVerification();
				boolean isPhone = AnalyticsManager.getInstance().usesPhoneRegistration();
				String phone = account.getFormattedPhone();

				int emailVisibility = TextUtils.isEmpty(emailAddress) ? View.GONE : View.VISIBLE;
				int phoneVisibility = TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE;

				emailContainer.setVisibility(emailVisibility);
				emailInput.setText(emailAddress);
				cellPhoneContainer.setVisibility(phoneVisibility);
				cellPhoneInput.setText(phone);

				// Example: phone registration with an empty formatted phone gives an empty
				// contact, so updateVerificationUi hides the message but still shows the code
				// field for an unverified account.
				String contact = isPhone ? phone : emailAddress;
				updateVerificationUi(account, contact);
				showPharmacyInfo(pharmacy, pharmacyLocation, verified);

				// The consent prompt follows the same condition that shows the address containers.
				if (verified && account.isPromptHipaaConsent()) {
					fetchPolicy();
				}

				// Once the account is verified with consent, conversation work is queued. The screen
				// closes only if the launcher asked for it.
				if (account.isVerifiedWithConsent()) {
					// Runs on every delivery that reports isVerifiedWithConsent, so repeated
					// deliveries queue the work again.
					GetConversationsIntentService.enqueueWork(appContext);
					if (shouldFinish) {
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ACCOUNT_DETAILS);

		// Each resume records the account details page; the verify-email page is also recorded
		// while analytics consent is not accepted.
		if (!AnalyticsTracker.getInstance().isConsentAccepted()) {
			AnalyticsTracker.getInstance().trackPageView(Page.PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL);
		}
	}
}
