package app.core.util;

// Thrown for an HTTP error status; the message is picked by the status code.
public final class HttpStatusException extends IllegalStateException {

    public final int statusCode;
    public final int retryAfterSeconds;

    /**
     * retryAfterSeconds is kept but does not affect the message.
     */
    public HttpStatusException(int responseCode, int retryAfterSeconds) {
        // Statuses 403, 409, 404, 410, 425 and 429 each get their own message; any other status
        // falls back to message 2.
        super(ErrorMessages.localizedMessage(
                responseCode == 403 ? 12 :
                responseCode == 409 ? 13 :
                responseCode == 404 ? 14 :
                responseCode == 410 ? 9 :
                responseCode == 425 ? 15 :
                responseCode == 429 ? 16 : 2));
        this.statusCode = responseCode;
        this.retryAfterSeconds = retryAfterSeconds;
    }

}
