package testsupport;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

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
import refill.RefillSession;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import stubserver.PharmacyServer;

/**
 * Runs the web service stand-in (stubs/server) for one test on the port that the app's
 * rx_webservice_url names. Test runs of other checkouts on this machine wait for the port through
 * a lock file instead of colliding on it.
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
     * Android gives each start of the app a new process, but the tests of one Robolectric sandbox
     * share static fields: the singletons that the app and the Branch SDK keep there are dropped
     * after each test, so that the next test's app starts afresh (its own database, queue, install).
     */
    private static void endProcess() throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        RxDatabaseHelper.getInstance(app).close();
        RequestQueueManager.getInstance().getRequestQueue(app).stop();
        for (Class<?> type : Arrays.asList(RxDatabaseHelper.class, RequestQueueManager.class, InstallationManager.class,
                AnalyticsTracker.class, AnalyticsManager.class, ThemeColors.class, AppLogger.class,
                SentryReporter.class, RefillSession.class, RefillCart.class)) {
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
