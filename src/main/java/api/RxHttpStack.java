/*
 * Volley HTTP stack that runs each request through OkHttp. It maps Volley's method code to a verb,
 * merges the headers and attaches the body where the verb allows one. It then executes
 * synchronously on Volley's thread and returns the status, headers and body stream as Volley's
 * HttpResponse.
 */
package api;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

/**
 * The HTTP stack behind the app's request queue, on OkHttp: unlike HttpURLConnection it sends
 * PATCH, and a body with DELETE.
 */
public class RxHttpStack extends BaseHttpStack {

    /** Volley's Request.Method codes, by value. */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * One base client; the per-request copies made with newBuilder share its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeout = request.getTimeoutMs();
        // The request's own timeout applies separately to connecting, reading and writing.
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // Added after the request's headers, so a header with the same name takes the additional
        // value.
        headers.putAll(additionalHeaders);
        // The array index is the Volley code; e.g. Request.Method.PATCH is 7, giving "PATCH".
        String method = METHODS[request.getMethod()];
        byte[] body = HttpMethod.permitsRequestBody(method) ? request.getBody() : null;
        // OkHttp rejects POST, PUT and PATCH without a body, so those get an empty one; GET and
        // HEAD never carry one, and a DELETE without a body sends none.
        RequestBody requestBody = body == null && !HttpMethod.requiresRequestBody(method) ? null
                : RequestBody.create(MediaType.parse(request.getBodyContentType()), body == null ? new byte[0] : body);

        Response response = client.newCall(new okhttp3.Request.Builder()
                .url(request.getUrl())
                .headers(Headers.of(headers))
                .method(method, requestBody)
                .build()).execute();

        List<Header> responseHeaders = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        // contentLength is -1 when the response gives no length; the stream is left open for
        // Volley to read.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
