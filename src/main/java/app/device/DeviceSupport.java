/*
 * Reports whether the device has any camera, front or back, through the FEATURE_CAMERA_ANY system
 * feature.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device's hardware offers.
 */
public class DeviceSupport {

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
