package api;

/**
 * Response succeeded but could not be parsed.
 */
public class ResponseParseException extends Exception {

    /**
     * JsonRequest turns this into a VolleyError that carries the raw response.
     */
    public ResponseParseException(String detailMessage) {
        super(detailMessage);
    }
}
