package testsupport;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.pocketrx.family_drug20160922095111.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import api.RequestQueueManager;
import app.config.AnalyticsManager;
import app.db.RxDatabaseHelper;
import app.guest.form.RefillCart;
import app.telemetry.AnalyticsTracker;
import app.telemetry.AppLogger;
import app.telemetry.SentryReporter;
import app.ui.InstallationManager;
import app.ui.ThemeColors;
import io.branch.referral.Branch;
import loaders.DataLoader;
import refill.RefillSession;

import stubserver.PharmacyServer;

/**
 * Runs the web service stand-in (stubs/server) for one test on the port that the app's
 * rx_webservice_url names. Test runs of other checkouts on this machine wait for the port through
 * a lock file instead of colliding on it. Robolectric keeps statics between tests: each test's app
 * starts afresh (see resetAppState), and the screens that the test opened through Steps are closed
 * after it.
 */
public class StubService extends ExternalResource {

    private FileChannel lockChannel;
    private FileLock lock;
    private PharmacyServer server;

    @Override
    protected void before() throws IOException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.rx_webservice_url)).getPort();
        Path lockFile = Path.of(System.getProperty("java.io.tmpdir"), "pharmacy-stub-" + port + ".lock");
        lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockChannel.lock();
        try {
            resetAppState(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server = PharmacyServer.start(port);
    }

    /**
     * Stops the request queue and closes the database of an earlier test, and starts this test's app
     * from an empty database, a new queue, no loader listening and no job scheduler of an earlier app.
     */
    public static void resetAppState(Context context) throws Exception {
        // The app's start-up import (JsonImportTask) runs on AsyncTask's serial executor: let it end.
        FutureTask<Void> idle = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(idle);
        idle.get();
        RequestQueueManager queues = ReflectionHelpers.getStaticField(RequestQueueManager.class, "instance");
        if (queues != null && ReflectionHelpers.getField(queues, "requestQueue") != null) {
            ((RequestQueue) ReflectionHelpers.getField(queues, "requestQueue")).stop();
        }
        ReflectionHelpers.setStaticField(RequestQueueManager.class, "instance", null);
        Set<?> loaders = ReflectionHelpers.getStaticField(DataLoader.class, "STARTED");
        synchronized (loaders) {
            loaders.clear();
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Work left running by an earlier test gets this test's database, never a new one of its own app.
        synchronized (RxDatabaseHelper.class) {
            RxDatabaseHelper db = ReflectionHelpers.getStaticField(RxDatabaseHelper.class, "instance");
            if (db != null) {
                db.close();
            }
            ReflectionHelpers.setStaticField(RxDatabaseHelper.class, "instance", null);
            context.deleteDatabase("RxDatabase.db");
            RxDatabaseHelper.getInstance(context);
        }
    }

    @Override
    protected void after() {
        try {
            Steps.closeAll();
        } finally {
            try {
                if (server != null) {
                    server.stop();
                }
                if (lock != null) {
                    lock.release();
                }
                if (lockChannel != null) {
                    lockChannel.close();
                }
            } catch (IOException ignored) {
                // the lock goes with the channel
            }
            endProcess();
        }
    }

    /**
     * Android gives each start of the app a new process. The singletons that the app, Glide and the
     * Branch SDK keep in statics are dropped after each test, so that the next test's app starts
     * afresh (a new install, a new Branch session), as it would in a new process.
     */
    private static void endProcess() {
        for (Class<?> type : new Class<?>[]{InstallationManager.class, AnalyticsTracker.class, AnalyticsManager.class,
                ThemeColors.class, AppLogger.class, SentryReporter.class, RefillSession.class, RefillCart.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        Glide.tearDown();
        ReflectionHelpers.callStaticMethod(Branch.class, "shutDown");
    }

    public PharmacyServer server() {
        return server;
    }
}
