package testsupport;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.FutureTask;

import api.RequestQueueManager;
import app.db.RxDatabaseHelper;
import loaders.DataLoader;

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
        } catch (IOException ignored) {
            // the lock goes with the channel
        }
    }

    public PharmacyServer server() {
        return server;
    }
}
