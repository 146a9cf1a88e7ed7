/*
 * Holds a process-wide device id, read from an "Installation" file in the app's files directory.
 * On first run it creates that file, starts a JSON import and writes two install marker files. On
 * every loadInstallation call, the presence of the three marker files sets tracking flags on
 * AnalyticsTracker. The clear methods delete the markers, and markBranchInstall writes the third
 * one in the background. getDeviceId returns null until loadInstallation has run.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import app.async.AsyncRunner;
import app.function.IoTask;
import app.task.JsonImportTask;
import app.telemetry.AnalyticsTracker;
import app.telemetry.AppLogger;

public class InstallationManager {
    /**
     * getDeviceId is not synchronized, so volatile makes the id written in loadInstallation
     * visible to other threads.
     */
    private volatile String deviceId;
    private static InstallationManager instance;

    public static synchronized InstallationManager getInstance() {
        if (instance == null) {
            instance = new InstallationManager();
        }
        return instance;
    }

    /**
     * Reads the whole file and decodes it with the platform default charset.
     */
    private String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private InstallationManager() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Logs when a known id is replaced by a different non-empty one, but still overwrites it.
     */
    private void updateDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(this.deviceId) && !TextUtils.isEmpty(deviceId) && !this.deviceId.equals(deviceId)) {
            AppLogger.getInstance().wtf("DeviceIdCache", "Device id has changed");
        }
        this.deviceId = deviceId;
    }

    private void writeInstallationId(File file, String deviceId) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Carries an existing "uuid" preference into the file. A random UUID is used only when
            // that preference is empty or absent.
            String id = TextUtils.isEmpty(deviceId) ? UUID.randomUUID().toString() : deviceId;
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

    private void writeRxInstallMarker(File marker) throws IOException {
        FileOutputStream out = new FileOutputStream(marker);
        try {
            out.write("NeedsRxInstallEvent".getBytes());
        } finally {
            out.close();
        }
    }

    private void writeSnowplowInstallMarker(File marker) throws IOException {
        FileOutputStream out = new FileOutputStream(marker);
        try {
            out.write("NeedsSnowplowInstallEvent".getBytes());
        } finally {
            out.close();
        }
    }

    public void clearRxInstallEvent(Context context) {
        File marker = new File(context.getFilesDir(), "NeedsRxInstallEvent");
        marker.delete();
    }

    /**
     * Also turns geo tracking off at once, rather than waiting for the next load to see the marker
     * gone.
     */
    public void clearSnowplowInstallEvent(Context context) {
        AnalyticsTracker.getInstance().setGeoTracking(false);
        File marker = new File(context.getFilesDir(), "NeedsSnowplowInstallEvent");
        marker.delete();
    }

    public synchronized void loadInstallation(Context context) {
        File rxInstallMarker = new File(context.getFilesDir(), "NeedsRxInstallEvent");
        File snowplowInstallMarker = new File(context.getFilesDir(), "NeedsSnowplowInstallEvent");
        File branchInstallMarker = new File(context.getFilesDir(), "IsBranchInstall");
        // Only the first successful load in a process touches the Installation file. Later calls
        // just refresh the flags from the markers.
        if (deviceId == null) {
            File installationFile = new File(context.getFilesDir(), "Installation");
            try {
                if (!installationFile.exists()) {
                    AnalyticsTracker.getInstance().setLifecycleTracking(true);
                    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    writeInstallationId(installationFile, prefs.getString("uuid", null));
                    writeRxInstallMarker(rxInstallMarker);
                    writeSnowplowInstallMarker(snowplowInstallMarker);
                    // The import runs only when the Installation file did not exist, which happens
                    // on first run.
                    new JsonImportTask(context).execute();
                } else if (AppSettingsPrefs.getLastAppReviewTimestamp(context) < 0) {
                    // Restore a missing app review timestamp
                    AppSettingsPrefs.resetAppReviewTimestamp(context);
                }
                // Both branches read the id back from the file, so deviceId always matches what is
                // stored on disk.
                updateDeviceId(readFile(installationFile));
            } catch (Exception e) {
                // Any failure is rethrown unchecked and deviceId stays null, so the next call
                // tries again.
                throw new RuntimeException(e);
            }
        }
        // Each flag is worked out again from marker presence on every call. A deleted marker turns
        // its flag off.
        boolean needsRxInstallEvent = rxInstallMarker.exists();
        AnalyticsTracker.getInstance().setExceptionTracking(needsRxInstallEvent);

        boolean needsSnowplowInstallEvent = snowplowInstallMarker.exists();
        AnalyticsTracker.getInstance().setGeoTracking(needsSnowplowInstallEvent);

        boolean isBranchInstall = branchInstallMarker.exists();
        AnalyticsTracker.getInstance().setScreenTracking(isBranchInstall);
    }

    public synchronized void markBranchInstall(final Context context) {
        final Context appContext = context.getApplicationContext();

        // Screen tracking is turned on at once, before the marker exists and even when it is
        // already present.
        AnalyticsTracker.getInstance().setScreenTracking(true);

        if (new File(appContext.getFilesDir(), "IsBranchInstall").exists()) {
            // Already marked
            return;
        }

        // The marker is written on a background thread through AsyncRunner. A later
        // loadInstallation reads whether it exists.
        AsyncRunner.execute(new IoTask() {
            @Override
            public void run() throws IOException {
                File isBranchInstallMarker = new File(appContext.getFilesDir(), "IsBranchInstall");
                FileOutputStream out = new FileOutputStream(isBranchInstallMarker);
                try {
                    out.write("IsBranchInstall".getBytes());
                } finally {
                    out.close();
                }
            }
        });

    }

}
