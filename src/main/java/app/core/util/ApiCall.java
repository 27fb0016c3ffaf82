package app.core.util;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

// A call made through an ApiClient that yields a string.
public interface ApiCall {
    /**
     * Implementations may throw any of these four checked exceptions to the caller.
     */
    String call(ApiClient client) throws IOException, InterruptedException, URISyntaxException, JSONException;
}
