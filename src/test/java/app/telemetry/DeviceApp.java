package app.telemetry;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltarel.rxpharmacy.PocketRxApplication;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a device starts it: the manifest's permissions granted (Robolectric grants none) and a
 * network that has a type name (Robolectric's has none, and the analytics tracker's mobile context
 * reads it). The network is down until a test brings it up, so that nothing the app sends at start
 * reaches a port before the test's stand-in holds it.
 */
public class DeviceApp extends PocketRxApplication {

    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(this).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        setOnline(this, false);
        super.onCreate();
    }

    static void setOnline(Context context, boolean online) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }
}
