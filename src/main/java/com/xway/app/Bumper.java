/*
 * Holds static helpers for the app's server requests, the background update check, file digests
 * and checksums, and the native library's path and marker file. Each server call goes through
 * request, which builds the address from ServerConfig's base URL and appends the code and session
 * set by SetActiveCode and setSession, so ServerConfig.init must run first. checkUpdate runs
 * update on a new thread. update stores the source for later Figure calls, saves version.dat, and
 * hands AppUpdater a listener that starts DownloadService and turns byte counts into a percentage
 * for its notification.
 */
package com.xway.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.oblania.app.AppUpdater;
import com.oblania.app.DownloadService;
import com.oblania.app.R;
import com.oblania.app.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/** The app's calls to its server, the update check, and the file digests both sides compute. */
public final class Bumper {
    public interface UpdateCallback {
        void onResult(int code);
    }

    /**
     * Volatile, so a value set on one thread is seen by request on another; updateSource is set
     * only by update.
     */
    private static volatile String updateSource;
    private static volatile String activeCode;
    private static volatile String session;

    public static String[] split(String text, char separator) {
        // The separator is quoted so characters with regex meaning split literally; e.g.
        // split("a|b", '|') gives [a, b], and trailing empty fields are dropped by String.split.
        return text.split(Pattern.quote(String.valueOf(separator)));
    }

    /** The file's SHA-256 as lower-case hex, or null when it cannot be read. */
    public static String fileDigest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits, so a SHA-256 yields 64 characters; e.g. byte
                // 0x0a becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String fileHash(String path) {
        return fileDigest(new File(path));
    }

    /** The file's CRC32 as eight hex digits, cheaper than fileDigest; null when it cannot be read. */
    public static String checksum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
            // getValue holds the unsigned 32-bit CRC in a long, and %08x pads it, e.g. 0x1f
            // becomes "0000001f".
            return String.format("%08x", crc.getValue());
        } catch (IOException e) {
            return null;
        }
    }

    /** The native library that type 2 update files replace. */
    public static String libraryPath(Context context) {
        return new File(context.getFilesDir(), "lib/libmain.so").getAbsolutePath();
    }

    /** The data file that type 2 migration files replace. */
    public static String getDataFilePath(Context context) {
        return new File(context.getFilesDir(), "userdata.dat").getAbsolutePath();
    }

    /** The library changed: the next check compares digests, in case the new one crashes. */
    public static void markLibraryChanged(Context context) {
        try {
            // An existing marker is left in place, and a failure to create it is ignored.
            new File(context.getFilesDir(), "maycrash").createNewFile();
        } catch (IOException ignored) {
        }
    }

    public static void markUpToDate(Context context) {
        new File(context.getFilesDir(), "maycrash").delete();
    }

    public static boolean canDownload(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as no connection.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static Downloader.Config downloadConfig(Context context) {
        return new Downloader.Config(context.getResources().getInteger(R.integer.download_threads),
                context.getResources().getInteger(R.integer.download_timeout));
    }

    public static void SetActiveCode(String code) {
        activeCode = code;
    }

    public static void setSession(String value) {
        session = value;
    }

    /** Asks the update server for the named files ("a|b") and sends it the error reports. */
    public static String Figure(String names, String errors) {
        // request puts the base URL in front, so updateSource becomes a path segment here.
        return text(request(updateSource + "/figure", "names=" + encode(names) + "&errors=" + encode(errors)));
    }

    public static String Manual(int page) {
        return text(request("manual/" + page + ".html", ""));
    }

    public static String RemoteCall(int code, String data) {
        return text(request("remote", "call=" + code + "&data=" + encode(data)));
    }

    /** Fetches version.dat from source on a thread of its own, then updates and hands on the code. */
    public static void checkUpdate(Context context, String source, UpdateCallback callback) {
        Context app = context.getApplicationContext();
        // The callback runs on this new thread, not on the caller's; only the application context
        // reaches it.
        new Thread(() -> callback.onResult(update(app, source))).start();
    }

    private static int update(Context context, String source) {
        updateSource = source;
        try {
            byte[] list = request(source + "/version.dat", "");
            if (list != null) {
                // When the fetch fails, any earlier version.dat stays as it is.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "version.dat"))) {
                    out.write(list);
                }
            }
            return new AppUpdater().checkForUpdates(context, new Downloader.Listener() {
                private long total;
                private long received;
                private int shown = -1;

                @Override
                public void onPending(ArrayList<String[]> files) {
                    context.startService(new Intent(context, DownloadService.class));
                }

                @Override
                public void onTotals(int count, long bytes) {
                    // The run's byte total, which onProgress divides by.
                    total = bytes;
                }

                @Override
                public synchronized void onProgress(int count, long bytes, long batchReceived, long batchTotal) {
                    received += bytes;
                    // e.g. total 2000 and received 500 give 25; the result is capped at 100, and
                    // an unknown total shows 100.
                    int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 100;
                    DownloadService service = AppUpdater.downloadService;
                    // The notification is updated only when the percentage changes and the service
                    // is running.
                    if (percent != shown && service != null) {
                        shown = percent;
                        service.updateProgress(100, percent);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure, including a write error or one thrown by checkForUpdates, is reported
            // as -26.
            return -26;
        }
    }

    /** GETs path on the app's server with the active code and session; the body, or null. */
    private static byte[] request(String path, String query) {
        StringBuilder url = new StringBuilder(ServerConfig.getBaseUrl()).append('/').append(path).append('?').append(query);
        if (activeCode != null) {
            url.append("&code=").append(encode(activeCode));
        }
        if (session != null) {
            url.append("&session=").append(encode(session));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // 8 s connect and 30 s read timeouts; any status other than 200 gives null, so the
            // body of an error answer is discarded.
            return HttpHelper.fetch(new URL(url.toString()), 8000, 30000, body) == 200 ? body.toByteArray() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(byte[] body) {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return Uri.encode(value);
    }
}
