/*
 * Robolectric tests cover e-mail sign-in, registration and password reset on RegistrationActivity.
 * They also cover the phone flow on PhoneRegistrationActivity, session expiry and e-mail
 * verification on AccountInfoActivity, all against a StubService backend. Setup picks pharmacy
 * 1001 and sets the analytics config to false, and some tests set it to true first. The phone flow
 * is one screen whose prompt changes per step, so phoneStep types an input, presses next and waits
 * for the next prompt. Results are checked against the stored account, its local profiles, a
 * pending job, OneSignal tags and the stub server's sent codes and account flags.
 */
package com.teltarel.rxpharmacy.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.text;
import static testsupport.Steps.type;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.OneSignal;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import api.ChildIdentifierRequest;
import api.ResponseListenerAdapter;
import app.config.AnalyticsManager;
import app.db.RxDatabaseQueries;
import app.model.Profile;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Each test gets its own stub backend, which also records the verification codes it sends.
     */
    @Rule
    public StubService service = new StubService();

    @Before
    public void pharmacyWithEmailRegistration() throws Exception {
        Steps.choosePharmacy("1001");
        AnalyticsManager.getInstance().setConfig(false);
    }

    /** Creates a new e-mail account at pharmacy 1001, signed in and not yet verified. */
    private static void signUp(String email) {
        // Creates the account directly through ChildIdentifierRequest against Steps.host(),
        // without going through any screen.
        Steps.call("sign-up", (ResponseListenerAdapter<Void> listener) ->
                new ChildIdentifierRequest(Steps.host(), "1001", email, "Secret#123", null, listener));
    }

    private static List<Profile> profiles() {
        // Loads the current account's profiles from the local database. Sign-in is expected to
        // store exactly one.
        return RxDatabaseQueries.loadProfilesForAccount(Steps.db(), Steps.account());
    }

    private static boolean conversationsSyncQueued() {
        // Tells whether JobScheduler holds a pending job with id 1843. The tests expect it after
        // sign-in and phone registration.
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobs.getPendingJob(1843) != null;
    }

    @Test
    public void signInByEmailShowsServerMessageThenSignsIn() {
        RegistrationActivity activity = Steps.open(RegistrationActivity.class, null);
        type(activity, R.id.email, "pat@example.com");
        type(activity, R.id.password, "wrong-password");
        // A wrong password shows the server's message in error_message and stores no account.
        activity.findViewById(R.id.action_button).performClick();
        TextView error = activity.findViewById(R.id.error_message);
        Ui.waitUntil("error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("The email or password is incorrect.", error.getText().toString());
        assertNull(Steps.account());

        // Only the password is retyped, and the e-mail typed earlier stays in its field.
        type(activity, R.id.password, "Refill#2024");
        activity.findViewById(R.id.action_button).performClick();
        Ui.waitUntil("signed in", activity::isFinishing);
        assertEquals("pat@example.com", Steps.account().getEmail());
        assertEquals(1, profiles().size());
        assertTrue(conversationsSyncQueued());
    }

    @Test
    public void registerByEmailClaimsTheGuestRefill() throws Exception {
        // Posts a guest refill straight to the stub's refill endpoint and keeps the
        // submittedRefillIdentifier it returns.
        String refillId = Steps.http("POST", "refill", null, new JSONObject()
                .put("patient", new JSONObject().put("firstName", "Sam").put("lastName", "Lee").put("dateOfBirth", "01/02/1990"))
                .put("locationIdentifier", "L100")
                .put("refillItems", new org.json.JSONArray().put(new JSONObject().put("rxNumber", "1000003"))))
                .getString("submittedRefillIdentifier");
        Intent intent = new Intent().putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", refillId);
        // With a guest refill id in the extra, the screen opens in sign-up mode, as the action
        // button text shows.
        RegistrationActivity activity = Steps.open(RegistrationActivity.class, intent);
        assertEquals(activity.getString(R.string.sign_up), text(activity, R.id.action_button));
        type(activity, R.id.email, "sam@example.com");
        type(activity, R.id.password, "short");
        activity.findViewById(R.id.action_button).performClick();
        // A short password brings up the password rules.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_rules).getVisibility());

        type(activity, R.id.password, "Secret#123");
        activity.findViewById(R.id.action_button).performClick();
        // Registering moves on to AccountInfoActivity, finishes this screen and has a code sent to
        // the new e-mail.
        AccountInfoActivity info = Steps.next(AccountInfoActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals("sam@example.com", Steps.account().getEmail());
        assertNotNull(service.server().lastCodeSentTo("sam@example.com"));
        String history = Steps.http("GET", "refill/order_history", Steps.account().getUserToken(), null).toString();
        // The new account's order history must contain the guest refill id. The whole history is
        // passed as the failure message.
        assertTrue(history, history.contains(refillId));
        Ui.waitUntil("account shown", () -> "sam@example.com".equals(text(info, R.id.emailTextInput)));
    }

    @Test
    public void emailPasswordResetSendsTheCodeAndReturnsToSignIn() {
        RegistrationActivity activity = Steps.open(RegistrationActivity.class, null);
        activity.findViewById(R.id.forgot_password).performClick();
        // Forgot-password mode hides the password field.
        assertEquals(View.GONE, activity.findViewById(R.id.password_container).getVisibility());
        type(activity, R.id.email, "pat@example.com");
        activity.findViewById(R.id.action_button).performClick();
        // Once the reset code is sent, the screen returns to sign-in mode and shows the password
        // field again.
        Ui.waitUntil("sign-in mode", () -> activity.getString(R.string.sign_in).equals(text(activity, R.id.action_button)));
        assertNotNull(service.server().lastCodeSentTo("pat@example.com"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_container).getVisibility());
    }

    private static void phoneStep(PhoneRegistrationActivity activity, String input, int nextPrompt) {
        // Types into the single input and presses next. It then waits until the prompt reads
        // nextPrompt, whose text also serves as the wait label.
        type(activity, R.id.input, input);
        activity.findViewById(R.id.next_fab).performClick();
        Ui.waitUntil(activity.getString(nextPrompt), () -> activity.getString(nextPrompt).equals(text(activity, R.id.prompt)));
    }

    @Test
    public void phoneRegistrationFromStartThroughHipaaConsent() throws Exception {
        MainActivity main = Steps.open(MainActivity.class, null);
        // With no account, opening MainActivity at pharmacy 1001 leads on to
        // PhoneRegistrationActivity.
        PhoneRegistrationActivity activity = Steps.next(PhoneRegistrationActivity.class);
        // The number is typed with dashes, and the stub then records its code under the digits
        // only.
        phoneStep(activity, "312-555-0199", R.string.phone_verification_code_prompt);
        phoneStep(activity, service.server().lastCodeSentTo("3125550199"), R.string.add_email_prompt);
        phoneStep(activity, "sam@example.com", R.string.create_password_prompt);
        type(activity, R.id.input, "Secret#123");
        activity.findViewById(R.id.next_fab).performClick();

        // Finishing the password step opens the privacy notice. Accepting it clears
        // promptHipaaConsent on the server account and finishes the screen signed in.
        AlertDialog hipaa = Steps.dialog("dialog");
        assertEquals("Notice of Privacy Practices", ((TextView) hipaa.findViewById(R.id.title)).getText().toString());
        hipaa.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("registered", activity::isFinishing);
        assertFalse(service.server().account("3125550199").getBoolean("promptHipaaConsent"));
        assertEquals("sam@example.com", Steps.account().getEmail());
        assertTrue(conversationsSyncQueued());
        AtomicReference<String> tag = new AtomicReference<>();
        // OneSignal.getTags reports tags through a callback. The AccountId tag must match the new
        // account's id.
        OneSignal.getTags(tags -> tag.set(tags.optString("AccountId")));
        assertEquals(Steps.account().getAccountId(), tag.get());
    }

    @Test
    public void decliningHipaaConsentSignsOut() {
        AnalyticsManager.getInstance().setConfig(true);
        PhoneRegistrationActivity activity = Steps.open(PhoneRegistrationActivity.class, null);
        phoneStep(activity, "3125550199", R.string.phone_verification_code_prompt);
        phoneStep(activity, service.server().lastCodeSentTo("3125550199"), R.string.add_email_prompt);
        phoneStep(activity, "sam@example.com", R.string.create_password_prompt);
        type(activity, R.id.input, "Secret#123");
        activity.findViewById(R.id.next_fab).performClick();
        // Cancelling the consent dialog removes the account and returns the still-open screen to
        // the phone number prompt.
        Steps.dialog("dialog").cancel();
        Ui.waitUntil("signed out", () -> Steps.account() == null
                && activity.getString(R.string.phone_number_prompt).equals(text(activity, R.id.prompt)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phonePasswordResetWithTheTextedCodeSignsIn() {
        AnalyticsManager.getInstance().setConfig(true);
        PhoneRegistrationActivity activity = Steps.open(PhoneRegistrationActivity.class, null);
        // A number that already has an account goes straight to the password prompt.
        phoneStep(activity, "3125550100", R.string.enter_password_prompt);
        activity.findViewById(R.id.forgot_password).performClick();
        Ui.waitUntil("code step", () -> activity.getString(R.string.phone_verification_code_prompt).equals(text(activity, R.id.prompt)));
        // The texted code leads to the new-password prompt, and submitting a new password signs in
        // to the existing account.
        phoneStep(activity, service.server().lastCodeSentTo("3125550100"), R.string.update_password_prompt);
        type(activity, R.id.input, "Newpass#99");
        activity.findViewById(R.id.next_fab).performClick();
        Ui.waitUntil("signed in", activity::isFinishing);
        assertEquals("pat@example.com", Steps.account().getEmail());
    }

    @Test
    public void anExpiredSessionOffersToSignInAgain() throws Exception {
        Steps.signIn();
        // Requests a reset code and sets a new password on the server, changing the password of
        // the already signed-in account.
        Steps.http("POST", "user/password", null, new JSONObject().put("emailAddress", "pat@example.com"));
        Steps.http("PUT", "user/password", null, new JSONObject()
                .put("code", service.server().lastCodeSentTo("pat@example.com")).put("password", "Another#2025"));
        AccountInfoActivity activity = Steps.open(AccountInfoActivity.class, null);
        // Opening account info shows a dialog. Its positive button clears the stored account and
        // opens RegistrationActivity.
        Steps.dialog("dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Steps.next(RegistrationActivity.class);
        assertNull(Steps.account());
    }

    @Test
    public void verifyingTheEmailAsksForHipaaConsentAndDecliningContinuesAsGuest() {
        // The account is signed in but unverified. The receiver below records whether the local
        // sign-out action is broadcast.
        signUp("sam@example.com");
        AtomicBoolean told = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.set(true);
            }
        }, new IntentFilter("rxpharmacy.SIGN_OUT_ACTION"));
        AccountInfoActivity activity = Steps.open(AccountInfoActivity.class, null);
        Ui.waitUntil("account shown", () -> "sam@example.com".equals(text(activity, R.id.emailTextInput)));
        activity.findViewById(R.id.resend_button).performClick();
        // Resend sends a fresh code, and the spinner going away marks its end, so the latest code
        // is the one typed.
        Ui.waitUntil("resent", () -> activity.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        type(activity, R.id.verification_code, service.server().lastCodeSentTo("sam@example.com"));
        activity.findViewById(R.id.verify_button).performClick();

        AlertDialog hipaa = Steps.dialog("dialog");
        assertEquals("Notice of Privacy Practices", ((TextView) hipaa.findViewById(R.id.title)).getText().toString());
        // Verifying marks the stored account as verified and opens the privacy notice.
        assertTrue(Steps.account().isEmailVerified());
        // While the dialog is open, the pharmacy and personal address rows still start
        // LocationActivity and AddressActivity.
        activity.findViewById(R.id.pharmacyAddressContainer).performClick();
        Steps.next(LocationActivity.class);
        activity.findViewById(R.id.personalAddressContainer).performClick();
        assertEquals(AddressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Declining opens a second, different dialog. Declining that one too signs out, finishes
        // the screen and broadcasts the sign-out action.
        hipaa.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog declined = Steps.dialog("dialog");
        assertTrue(declined != hipaa);
        declined.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitUntil("signed out", () -> Steps.account() == null && activity.isFinishing());
        assertTrue(told.get());
    }
}
