package com.oblania.res;

import com.oblania.app.R;

/** The app's settings strings under the names that the code uses. */
public final class Strings {
    /**
     * Each constant aliases a generated R string, so a renamed setting fails to compile here.
     */
    public static final int server_url = R.string.server_url;
    public static final int update_source = R.string.update_source;
    public static final int download_channel_name = R.string.download_channel_name;
}
