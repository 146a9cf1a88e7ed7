package api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Wraps Volley representation of a response.
 */
public class ResponseWrapper extends VolleyError {

    /**
     * Lets a raw network response travel through Volley's error path.
     */
    public ResponseWrapper(NetworkResponse response) {
        super(response);
    }
}
