package com.xway.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** HTTP GET requests, each on a thread of its own that also runs its callback. */
public final class HttpHelper {
    public interface Callback {
        /** responseCode is -1 when no answer came; response is the body, or null then. */
        void onResponse(int responseCode, String response);
    }

    public static boolean get(String url, Callback callback) {
        // Timeouts are 15 s to connect and 30 s between reads.
        return getWithTimeout(url, 15000, 30000, callback);
    }

    /** Returns false when the request could not be started, as for a malformed address. */
    public static boolean getWithTimeout(String url, int connectTimeout, int readTimeout, Callback callback) {
        return startRequest(url, address -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int code;
            try {
                code = fetch(address, connectTimeout, readTimeout, body);
            } catch (IOException e) {
                // No answer yields -1 and a null body. Any answer, including 4xx and 5xx, has its
                // body decoded as UTF-8.
                callback.onResponse(-1, null);
                return;
            }
            callback.onResponse(code, new String(body.toByteArray(), StandardCharsets.UTF_8));
        });
    }

    /** Runs request with url's address on a thread of its own; false when url is malformed. */
    static boolean startRequest(String url, Consumer<URL> request) {
        final URL address;
        try {
            address = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        // The request, and with it the caller's callback, runs on this new thread, never on the
        // caller's.
        new Thread(() -> request.accept(address)).start();
        return true;
    }

    /** Reads the answer to a GET of address into body and returns its status code. */
    static int fetch(URL address, int connectTimeout, int readTimeout, ByteArrayOutputStream body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            int code = connection.getResponseCode();
            // Answers of 400 and above carry their body in the error stream, which may be null.
            // Then body stays empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}
