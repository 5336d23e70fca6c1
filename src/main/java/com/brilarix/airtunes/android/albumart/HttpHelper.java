/*
 * Opens HTTP connections with fixed timeouts and disconnects them without failing on null.
 */
package com.brilarix.airtunes.android.albumart;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpHelper {

    static HttpURLConnection openConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Connecting gives up after 5 s and each read after 10 s, raising an IOException rather
        // than hanging the art thread.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    static void closeConnection(HttpURLConnection c) {
        if (c != null) {
            c.disconnect();
        }
    }

}
