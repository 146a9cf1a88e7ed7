package testsupport;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
 * a lock file instead of colliding on it. Each test also starts from an empty database and a new
 * request queue and no loader of an earlier test listening: Robolectric keeps statics between tests.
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
        server = PharmacyServer.start(port);
        try {
            resetAppState(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void resetAppState(Context context) throws Exception {
        // The app's start-up import (JsonImportTask) runs on AsyncTask's serial executor: let it end.
        FutureTask<Void> idle = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(idle);
        idle.get();
        for (Class<?> type : new Class<?>[]{RxDatabaseHelper.class, RequestQueueManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Loaders of screens an earlier test left open must not hear this test's changes.
        Field started = DataLoader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        Set<?> loaders = (Set<?>) started.get(null);
        synchronized (loaders) {
            loaders.clear();
        }
        context.deleteDatabase("RxDatabase.db");
    }

    @Override
    protected void after() {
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
            endProcess();
        } catch (IOException | ReflectiveOperationException ignored) {
            // the lock goes with the channel
        }
    }

    /**
     * Android gives each start of the app a new process. The singletons that the app and the Branch
     * SDK keep in statics are dropped after each test, so that the next test's app starts afresh
     * (a new install, a new Branch session), as it would in a new process.
     */
    private static void endProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{InstallationManager.class, AnalyticsTracker.class, AnalyticsManager.class,
                ThemeColors.class, AppLogger.class, SentryReporter.class, RefillSession.class, RefillCart.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Method shutDown = Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
    }

    public PharmacyServer server() {
        return server;
    }
}
