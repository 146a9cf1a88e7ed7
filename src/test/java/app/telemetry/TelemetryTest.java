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

import app.model.Pharmacy;
import app.ui.InstallationManager;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApp.class)
public class TelemetryTest {
    @Rule
    public StubService service = new StubService();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        DeviceApp.setOnline(app, true);
    }

    @Test
    public void openingAScreenSendsItsPageViewAndTheAppStart() {
        Robolectric.buildActivity(SearchActivity.class).setup();
        String deviceId = InstallationManager.getInstance().getDeviceId();
        Ui.waitUntil("page view and app start at the collector", () -> {
            boolean page = false, start = false;
            for (JSONObject event : service.server().analytics()) {
                if (!deviceId.equals(event.optString("uid"))) {
                    continue;
                }
                start |= "app-start".equals(event.optString("se_ac")) && "System".equals(event.optString("se_ca"));
                page |= new String(Base64.decode(event.optString("ue_px"), Base64.DEFAULT))
                        .contains("\"name\":\"Find a Pharmacy\"");
            }
            return page && start;
        });
    }

    @Test
    public void releaseLogLineReachesTheLogEndpoint() {
        Pharmacy pharmacy = new Pharmacy("1001");
        pharmacy.setPharmacyName("Maple Street Pharmacy");
        AppLogger.getInstance().setPharmacy(pharmacy);
        AppLogger.getInstance().warn("Refill", "no refills");
        Ui.waitUntil("log line", () -> !service.server().logs().isEmpty());
        JSONObject line = service.server().logs().get(0);
        assertEquals("Warn", line.optString("logLevel"));
        assertEquals("Refill: no refills", line.optString("message"));
        assertEquals("1001", line.optString("pharmacyId"));
    }

    @Test
    public void alarmReceiverReportsAnUnreadableReminder() throws Exception {
        Pharmacy pharmacy = new Pharmacy("1001");
        pharmacy.setPharmacyName("Maple Street Pharmacy");
        AppLogger.getInstance().setPharmacy(pharmacy);
        Bundle written = new Bundle();
        written.putParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA", new NoCreator());
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        Intent intent = new Intent("rxpharmacy.reminder.DOSE_REMINDER_ACTION.7")
                .putExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE", read);
        new RxAlarmReceiver().onReceive(app, intent);
        Ui.waitUntil("crash report", () -> !service.server().crashReports().isEmpty());
        JSONObject report = service.server().crashReports().get(0);
        assertEquals("1001", report.getJSONObject("tags").getString("Pharmacy Id"));
        assertTrue(report.getJSONArray("sentry.interfaces.Exception").toString()
                .contains("\"type\":\"BadParcelableException\""));
    }

    /** A parcelable the receiving side cannot rebuild, as from an older app version. */
    static class NoCreator implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(1);
        }
    }
}
