package com.alvaza.base.lib.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * An unconnected connection to url; the caller sets the method, timeouts and redirects.
     */
    public static HttpURLConnection getHttpUrlConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
