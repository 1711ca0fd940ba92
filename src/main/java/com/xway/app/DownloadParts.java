package com.xway.app;

/** The sources of a download item. */
public final class DownloadParts {
    /** One address from which an item can be fetched; the server knows it by its id. */
    public static class Part {
        public final int id;
        final String url;

        Part(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }
}
