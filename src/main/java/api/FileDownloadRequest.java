/*
 * Downloads a URL with GET and writes the raw response bytes to a file under the app's internal
 * files directory, then hands that File to the listener. The same listener is passed to Volley as
 * the error listener, so it also receives failures.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

public class FileDownloadRequest extends Request<File> {

    private final Response.Listener<File> listener;
    private Context context;
    private String path;

    public interface FileDownloadListener extends JsonRequest.ResponseListener<File> {

    }

    public FileDownloadRequest(Context context, String url, String path, FileDownloadListener listener) {
        super(Method.GET, url, listener);
        // A null or empty destination is rejected before any state is stored.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("No destination specified");
        }
        this.listener = listener;
        this.context = context.getApplicationContext();
        this.path = path;
    }

    /**
     * The path is resolved relative to getFilesDir(), so any subfolders in it must already exist
     * or the write fails.
     */
    public static File getFile(Context context, String path) {
        File cacheDir = context.getApplicationContext().getFilesDir();
        return new File(cacheDir, path);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        File file = getFile(context, path);
        // Overwrites any existing file; a write failure becomes a ParseError instead of a success.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.data);
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }

        return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }
}
