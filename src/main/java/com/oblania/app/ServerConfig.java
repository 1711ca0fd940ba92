package com.oblania.app;

import android.content.Context;

import com.oblania.res.Strings;

/** The base address of the app's server, read from the app's settings. */
public final class ServerConfig {
    /**
     * Null until init has run. Every server request builds its address from this value.
     */
    private static String baseUrl;

    public static void init(Context context) {
        baseUrl = context.getString(Strings.server_url);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
