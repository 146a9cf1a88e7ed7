/*
 * Checks what the app's telemetry sends to the stub service: a page view and an app start, a
 * network event with its contexts, a release log line, and a crash report from the alarm receiver.
 * It runs under DeviceApp, which starts offline, and the @Before brings the network up once the
 * rule's server is running. Sends are asynchronous, so each test polls the server's captured
 * records with Ui.waitUntil before it asserts. Payload fields such as ue_px and cx arrive
 * Base64-encoded and are read through decoded.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;
import com.teltarel.rxpharmacy.search.SearchActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.analytics.events.NetworkEvent;
import app.model.Pharmacy;
import app.ui.InstallationManager;
import java.util.regex.Pattern;

import testsupport.StubService;
import tracking.MessageTracker;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
public class TelemetryTest {
    @Rule
    public StubService service = new StubService();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        // Until this point DeviceApp keeps the network down, so nothing the app sends at start can
        // reach a port before the rule's server holds it.
        DeviceApp.setOnline(app, true);
    }

    @Test
    public void openingAScreenSendsItsPageViewAndTheAppStart() {
        Robolectric.buildActivity(SearchActivity.class).setup();
        String deviceId = InstallationManager.getInstance().getDeviceId();
        Ui.waitUntil("page view and app start at the collector", () -> {
            boolean page = false, start = false;
            for (JSONObject event : service.server().analytics()) {
                // Only events carrying this install's device id as uid count, so events left by
                // other activity starts on the server cannot satisfy the check.
                if (!deviceId.equals(event.optString("uid"))) {
                    continue;
                }
                // Both flags are OR-ed across all events, because the app start and the page view
                // arrive as separate events in either order.
                start |= "app-start".equals(event.optString("se_ac")) && "System".equals(event.optString("se_ca"));
                page |= decoded(event, "ue_px").contains("\"name\":\"Find a Pharmacy\"");
            }
            return page && start;
        });
    }

    @Test
    public void networkEventCarriesItsStageTheCallersContextAndOnePharmacy() {
        // The pharmacy id is set before the event is tracked so that its pharmacy context carries
        // 1001.
        AnalyticsTracker.getInstance().setPharmacyId("1001");
        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.createMessage,
                new MessageTracker().setProfileId("P3"), null);
        Ui.waitUntil("network event", () -> event("network-create-message") != null);
        String contexts = decoded(event("network-create-message"), "cx");
        assertTrue(contexts, contexts.contains("\"stage\":\"end\"") && contexts.contains("\"profileId\":\"P3\""));
        // Splitting on the JSON-escaped schema path with limit -1 keeps trailing empty pieces, so
        // the piece count minus one is the number of occurrences; for example, one match gives 2
        // pieces, hence 1. Exactly one pharmacy context must be attached.
        assertEquals(contexts, 1, contexts.split(Pattern.quote("pharmacy\\/jsonschema"), -1).length - 1);
        assertTrue(contexts, contexts.contains("\"pharmacyId\":\"1001\""));
    }

    /**
     * Returns the first captured analytics event whose se_ac equals the action, or null if none
     * has arrived yet; the test polls until it is non-null.
     */
    private JSONObject event(String action) {
        for (JSONObject event : service.server().analytics()) {
            if (action.equals(event.optString("se_ac"))) {
                return event;
            }
        }
        return null;
    }

    private static String decoded(JSONObject event, String key) {
        return new String(Base64.decode(event.optString(key), Base64.DEFAULT));
    }

    @Test
    public void releaseLogLineReachesTheLogEndpoint() {
        Pharmacy pharmacy = new Pharmacy("1001");
        pharmacy.setPharmacyName("Maple Street Pharmacy");
        // The logger holds the pharmacy so that each line it sends is tagged with its id.
        AppLogger.getInstance().setPharmacy(pharmacy);
        AppLogger.getInstance().warn("Refill", "no refills");
        // The message is the tag and the text joined by ": ", so "Refill" and "no refills" give
        // "Refill: no refills".
        Ui.waitUntil("log line", () -> service.server().logs().stream()
                .anyMatch(line -> "Refill: no refills".equals(line.optString("message"))));
        JSONObject line = service.server().logs().stream()
                .filter(l -> "Refill: no refills".equals(l.optString("message"))).findFirst().get();
        assertEquals("Warn", line.optString("logLevel"));
        assertEquals("1001", line.optString("pharmacyId"));
    }

    @Test
    public void alarmReceiverReportsAnUnreadableReminder() {
        Pharmacy pharmacy = new Pharmacy("1001");
        pharmacy.setPharmacyName("Maple Street Pharmacy");
        AppLogger.getInstance().setPharmacy(pharmacy);
        // The bundle is written to a Parcel and read back so the reminder extra stays in its
        // parcelled form. When the receiver unparcels it, Android cannot rebuild NoCreator without
        // a CREATOR field and throws the BadParcelableException that the crash report must name.
        Bundle written = new Bundle();
        written.putParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA", new NoCreator());
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        Intent intent = new Intent("rxpharmacy.reminder.DOSE_REMINDER_ACTION.7")
                .putExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE", read);
        new RxAlarmReceiver().onReceive(app, intent);
        Ui.waitUntil("crash report with the pharmacy's tag", () -> service.server().crashReports().stream()
                .map(JSONObject::toString)
                .anyMatch(report -> report.contains("\"type\":\"BadParcelableException\"")
                        && report.contains("\"Pharmacy Id\":\"1001\"")));
    }

    /** A parcelable the receiving side cannot rebuild, as from an older app version. */
    static class NoCreator implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes one int; with no CREATOR the reading side has no way to turn these bytes back
            // into an object.
            dest.writeInt(1);
        }
    }
}
