package com.xway.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads a batch of update files with its download threads, checks each one and puts it where
 * its type says; download() fetches a single file in the background.
 */
public class Downloader {
    /** What a batch reports; its callbacks come from the download threads. */
    public interface Listener {
        /** A source of item failed, msg says how; false gives the item up without its other sources. */
        default boolean onMessage(DownloadItems.Item item, String msg) {
            // By default every remaining source of the item is tried.
            return true;
        }

        /** The files of the whole run: how many, and their bytes. */
        default void onTotals(int count, long bytes) {
        }

        /** item is in place: the batch's items done so far and in all, those failed so far, the sources tried. */
        default void onItemDone(DownloadItems.Item item, int done, int count, int failed, int tried) {
        }

        /** item failed: the sources tried, and the code (1 not delivered, 2 size, 3 digest, 4 not put in place). */
        default void onItemFailed(DownloadItems.Item item, int tried, int code) {
        }

        default void onUpToDate() {
        }

        default void onPending(ArrayList<String[]> files) {
        }

        default void onFinished() {
        }

        default void onChecking() {
        }

        /** part of item failed: the HTTP status (-1 with no answer) and the bytes it had sent. */
        default void onPartFailed(int status, DownloadItems.Item item, DownloadParts.Part part, int received) {
        }

        /** Bytes came in: the batch's items, the bytes just read, the batch's bytes read so far and in all. */
        default void onProgress(int count, long bytes, long received, long total) {
        }
    }

    /** What download() reports, from its own thread. */
    public interface DownloadListener {
        void onComplete(int responseCode);

        void onFailure(int responseCode, int downloadedSize, String error);

        /** reason is 0, data received; any other answer than 0 stops the download. */
        int onProgress(int reason, long totalSize, long downloadedSize, long receivedLastTime);
    }

    public static class Config {
        final int threads;
        final int timeout;

        public Config(int threads, int timeout) {
            this.threads = threads;
            this.timeout = timeout;
        }
    }

    private interface Progress {
        boolean onChunk(int bytes, long received, long total);
    }

    private final Context context;
    private final Listener listener;
    private List<DownloadItems.Item> items = new ArrayList<>();

    public Downloader(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setFiles(String[] fields) {
        items = DownloadItems.parse(fields);
    }

    /** Downloads the batch and returns when every item is done or failed. */
    public void start(Config config) throws InterruptedException {
        long total = 0;
        for (DownloadItems.Item item : items) {
            total += item.size;
        }
        // Sum of the sizes the server declared. Progress is measured against this sum, not against
        // each response's length.
        final long batchBytes = total;
        AtomicInteger done = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicLong received = new AtomicLong();
        // Always continues, since a batch cannot be stopped from progress.
        Progress progress = (bytes, soFar, length) -> {
            listener.onProgress(items.size(), bytes, received.addAndGet(bytes), batchBytes);
            return true;
        };
        // config.threads must be at least 1, or newFixedThreadPool throws.
        ExecutorService pool = Executors.newFixedThreadPool(config.threads);
        for (DownloadItems.Item item : items) {
            pool.execute(() -> {
                if (!fetch(item, config.timeout, progress, done, failed)) {
                    failed.incrementAndGet();
                }
            });
        }
        pool.shutdown();
        // In effect waits without limit. An interrupt throws and leaves the queued downloads
        // running.
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    private File target(DownloadItems.Item item) {
        // Type 1 and types 9/11 are paths relative to internal and external app storage. Type 2
        // always replaces the native library. Other types have no place to go.
        switch (item.type) {
            case 1:
                return new File(context.getFilesDir(), item.path);
            case 2:
                return new File(Bumper.libraryPath(context));
            case 9:
            case 11:
                return new File(context.getExternalFilesDir(null), item.path);
            default:
                return null;
        }
    }

    /** Tries the item's sources in turn; true once it is checked and in place. */
    private boolean fetch(DownloadItems.Item item, int timeout, Progress progress,
                         AtomicInteger done, AtomicInteger failed) {
        File target = target(item);
        if (target == null) {
            // Fails with code 4 and tried 0, without contacting any source.
            listener.onItemFailed(item, 0, 4);
            return false;
        }
        // Stays 1 with tried 0 when the item has no parts, as an ExemptItem does.
        int code = 1;
        int tried = 0;
        for (DownloadParts.Part part : item.parts) {
            tried++;
            // Downloading next to the target keeps the final rename on the same file system, and
            // the target is never seen half-written.
            File temp = new File(target.getPath() + ".tmp");
            int status = -1;
            try {
                status = copy(new URL(part.url), temp, timeout, false, progress);
                // Checks run in order: status, then size, then digest, then the rename. code keeps
                // the reason from the last source tried.
                code = status != 200 ? 1
                        : temp.length() != item.size ? 2
                        : !item.digest.equalsIgnoreCase(Bumper.fileDigest(temp)) ? 3
                        : temp.renameTo(target) ? 0 : 4;
            } catch (IOException e) {
                code = 1;
            }
            if (code == 0) {
                listener.onItemDone(item, done.incrementAndGet(), items.size(), failed.get(), tried);
                return true;
            }
            // The length is read before the temp file is deleted.
            listener.onPartFailed(status, item, part, (int) temp.length());
            temp.delete();
            if (!listener.onMessage(item, "source " + part.id + " failed with code " + code)) {
                break;
            }
        }
        listener.onItemFailed(item, tried, code);
        return false;
    }

    /**
     * Downloads url into path on a thread of its own. timeout is the connect and read timeout in
     * milliseconds, 0 waiting without limit as HttpURLConnection takes it; append adds to what
     * path holds instead of replacing it. False when the download could not be started.
     */
    public static boolean download(String url, String path, int timeout, boolean append, DownloadListener listener) {
        // got is a one-element array because the lambda cannot assign a local variable.
        return HttpHelper.startRequest(url, address -> {
            long[] got = {0};
            try {
                int status = copy(address, new File(path), timeout, append, (bytes, received, total) -> {
                    got[0] = received;
                    // A nonzero answer from the listener makes copy throw, which is reported as
                    // onFailure(-1, ...).
                    return listener.onProgress(0, total, received, bytes) == 0;
                });
                if (status == 200) {
                    listener.onComplete(status);
                } else {
                    listener.onFailure(status, (int) got[0], "HTTP " + status);
                }
            } catch (IOException e) {
                listener.onFailure(-1, (int) got[0], e.toString());
            }
        });
    }

    /** Writes the body of a 200 answer into file and returns the status; other answers leave file alone. */
    private static int copy(URL address, File file, int timeout, boolean append, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int status = connection.getResponseCode();
            if (status != 200) {
                return status;
            }
            // Creates missing directories so that relative targets such as a/b/c.bin can be
            // written.
            file.getAbsoluteFile().getParentFile().mkdirs();
            // This is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long received = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (!progress.onChunk(n, received, total)) {
                        // A file stopped this way keeps the bytes already written.
                        throw new IOException("stopped by the listener");
                    }
                }
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }
}
