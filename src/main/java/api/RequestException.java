package api;

/**
 * The server answered, but reported that the request did not succeed.
 */
public class RequestException extends ResponseParseException {

    public RequestException(String detailMessage) {
        super(detailMessage);
    }
}
