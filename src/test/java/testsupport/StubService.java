package testsupport;

import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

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
        } catch (IOException ignored) {
            // the lock goes with the channel
        }
    }

    public PharmacyServer server() {
        return server;
    }
}
