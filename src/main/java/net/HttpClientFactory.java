package net;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Opens the app's HTTPS connections; callers have already checked that the URL is https. */
public final class HttpClientFactory {

    public static HttpsURLConnection openConnection(Context context, URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }
}
