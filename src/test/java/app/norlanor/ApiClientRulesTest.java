/*
 * Tests ApiClient's rules for what it will call and how it turns replies into errors: base URL
 * checks, a cap on reply size, and the mapping of HTTP statuses to localized messages and a capped
 * Retry-After. Each test builds a client from a base written to the "userflow" preferences. The
 * oversize and status tests change the shared server's behaviour and restore it in a finally
 * block, so later tests see normal replies.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

import app.core.util.ApiClient;
import app.core.util.ErrorMessages;
import app.core.util.HttpStatusException;
import settings.AppSettings;

public class ApiClientRulesTest extends AppTestBase {
    /**
     * The base is committed synchronously before the client is built, so the AppSettings read sees
     * the new value.
     */
    private ApiClient client(String base) {
        app.getSharedPreferences("userflow", 0).edit().putString("api", base).commit();
        return new ApiClient(new AppSettings(app));
    }

    /** Only an https base with a host and no user-info is called. */
    @Test
    public void refusesBasesThatAreNotHttps() {
        // Dropping the scheme leaves host and port; the three bases tried are plain http, one with
        // user-info and one with an empty host.
        String host = server.baseUrl().substring("https://".length());
        for (String base : new String[] {"http://" + host, "https://user@" + host, "https:///v1"}) {
            ApiClient client = client(base);
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> client.send(new JSONObject(), "POST", "/v1/installations"));
            // The base is the assertion message, so a failure names the case that was accepted.
            assertEquals(base, "Укажите HTTPS-адрес API в настройках.", refused.getMessage());
        }
    }

    /** A reply over 2,000,000 bytes is refused. */
    @Test
    public void refusesOversizedReply() {
        ApiClient client = client(server.baseUrl());
        // A two-million-character notice pushes the reply body past the limit once the surrounding
        // JSON is added.
        server.setSetting("notice", "x".repeat(2_000_000));
        try {
            IllegalStateException refused = assertThrows(IllegalStateException.class,
                    () -> client.send(new JSONObject(), "POST", "/v1/installations"));
            assertEquals("Ответ слишком большой", refused.getMessage());
        } finally {
            server.setSetting("notice", "");
        }
    }

    /** An error status gives its message, and Retry-After is kept within 0..300 s. */
    @Test
    public void statusMessagesAndRetryAfter() {
        ApiClient client = client(server.baseUrl());
        // Each row is {status, ErrorMessages index, Retry-After sent}; for example 429 with 9999
        // must come back as 300, 409 with 7 stays 7.
        int[][] cases = {{403, 12, 0}, {409, 13, 7}, {404, 14, 0}, {410, 9, 0}, {425, 15, 0}, {429, 16, 9999}, {503, 2, 300}};
        try {
            for (int[] c : cases) {
                server.refuseAll(c[0], c[2]);
                HttpStatusException refused = assertThrows(HttpStatusException.class,
                        () -> client.send(new JSONObject(), "POST", "/v1/installations"));
                assertEquals(c[0], refused.statusCode);
                assertEquals(ErrorMessages.localizedMessage(c[1]), refused.getMessage());
                assertEquals(Math.min(300, c[2]), refused.retryAfterSeconds);
            }
        } finally {
            // Zero status turns the refusal off again on the shared server.
            server.refuseAll(0, 0);
        }
    }
}
