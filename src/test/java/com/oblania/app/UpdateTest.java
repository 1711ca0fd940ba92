/*
 * Tests the app's update check against the server that Site runs. Bumper.checkUpdate and
 * AppUpdater compare the server's version list with the local files, download what differs into
 * folders chosen by type, and answer with an integer code that the update helper waits for through
 * a callback. freezeVersionList turns the server's generated list into a fixed, edited file, so
 * tests can plant stale checksums or entries for files that are later removed. The cases cover the
 * update button and its notification, missing network or storage, failed downloads and their
 * report to update/figure, marker files that change how files are compared, and batching of names.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.oblania.res.Ids;
import com.xway.app.Bumper;
import com.xway.app.Downloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final Site site = new Site();
    private final Application app = RuntimeEnvironment.getApplication();

    private int update() throws Exception {
        CompletableFuture<Integer> code = new CompletableFuture<>();
        // The callback completes the future with the result code from whichever thread reports it.
        Bumper.checkUpdate(app, "update", code::complete);
        // The wait fails the test after 60 seconds.
        return code.get(60, TimeUnit.SECONDS);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Stores the server's version list as a file that it serves instead, its lines passed through edit. */
    private void freezeVersionList(java.util.function.UnaryOperator<String> edit) throws Exception {
        File list = new File(site.root, "update/version.dat");
        // Fetches the list that the server builds for the current files and saves it at the path
        // the server serves it from, so later changes to the files no longer alter it.
        Files.write(list.toPath(), new URL(site.base + "/update/version.dat").openStream().readAllBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            // The list is stored compressed: readCompressedFile unpacks it for edit, and
            // DeflaterOutputStream packs the result back in zlib format.
            out.write(edit.apply(AppUpdater.readCompressedFile(list.getPath())).getBytes(StandardCharsets.UTF_8));
        }
        Files.write(list.toPath(), bytes.toByteArray());
    }

    @Test
    public void updateButtonDownloadsChangedFilesAndNotifies() throws Exception {
        site.put("update/files/1/conf/a.txt", "alpha");
        site.put("update/files/2/libmain.so", "library");
        site.put("update/files/9/data/b.bin", "bravo");
        // The download service is created and started before the click. Site clears
        // AppUpdater.downloadService after each test.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Button button = activity.findViewById(Ids.btn_update);
        button.performClick();
        // The button is disabled while the update runs, so waiting until it is enabled again waits
        // for the whole update.
        assertFalse(button.isEnabled());
        Site.idleUntil(button::isEnabled);

        // Type 1 lands under the files directory, type 2 at Bumper's library path, and type 9
        // under the external files directory.
        assertEquals("alpha", read(new File(app.getFilesDir(), "conf/a.txt")));
        assertEquals("library", read(new File(Bumper.libraryPath(app))));
        assertEquals("bravo", read(new File(app.getExternalFilesDir(null), "data/b.bin")));
        // After a download, the maycrash marker is left in the files directory;
        // markersSwitchToDigests shows what it changes.
        assertTrue(new File(app.getFilesDir(), "maycrash").exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The update itself also asked the app to start DownloadService.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The notification has id 64 * 1024 = 65536. It ends with its completion text, progress at
        // 100 and 100.0% as info text.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(64 * 1024);
        assertEquals("下载完成", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("已下载 100.0%", shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }

    @Test
    public void upToDateMissingListNoNetworkAndNoStorage() throws Exception {
        // With no update files on the server, the check returns -25.
        assertEquals(-25, update());
        site.put("update/files/1/a.txt", "alpha");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With a file waiting but no active network, the code is 7 and nothing is written.
        assertEquals(7, update());
        assertFalse(new File(app.getFilesDir(), "a.txt").exists());
        // A context whose external files directory is null, as when storage is not mounted, also
        // gives 7.
        Context unmounted = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        // Downloader.Listener has no abstract methods, so an empty one serves where no progress is
        // wanted.
        assertEquals(7, new AppUpdater().checkForUpdates(unmounted, new Downloader.Listener() { }));
        Files.write(new File(app.getFilesDir(), "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        // Once the local copy matches the server's, the check answers 5.
        assertEquals(5, update());
        // None of these cases sent a report to update/figure.
        assertTrue(site.server.requests.stream().noneMatch(r -> r.startsWith("update/figure")));
    }

    @Test
    public void undeliverableFileFailsWithItsReport() throws Exception {
        // gone.txt is kept in the frozen list and then deleted from the server, so its download
        // cannot succeed.
        File gone = site.put("update/files/1/gone.txt", "gone");
        freezeVersionList(lines -> lines);
        gone.delete();
        // The failed download gives -11 and sends a report to update/figure whose request contains
        // 1$1$1.
        assertEquals(-11, update());
        assertTrue(site.server.requests.stream().anyMatch(r -> r.startsWith("update/figure") && r.contains("1$1$1")));
        // A figure answer that cannot be parsed turns the result into -26.
        File malformed = site.put("update/figure", "not a reply");
        assertEquals(-26, update());
        malformed.delete();
        AppUpdater updater = new AppUpdater();
        assertEquals(-11, updater.checkForUpdates(app, new Downloader.Listener() { }));
        // The updater keeps the pending size: 4 bytes, the length of "gone".
        assertEquals(4, updater.getTotalSize());
        site.put("update/files/1/gone.txt", "gone");
        // resumeDownloads retries on the same updater once the file is back, returns 5 and writes
        // the file.
        assertEquals(5, updater.resumeDownloads(app, new Downloader.Listener() { }));
        assertEquals("gone", read(new File(app.getFilesDir(), "gone.txt")));
    }

    @Test
    public void markersSwitchToDigests() throws Exception {
        site.put("update/files/1/a.txt", "alpha");
        Files.write(new File(app.getFilesDir(), "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        // The list's checksum is stale, its digest is right: only digests find the file current.
        freezeVersionList(line -> line.replaceFirst("\\|[0-9a-f]{8}\\|", "|00000000|"));
        // With maycrash present, the stale checksum does not matter and the current file is kept,
        // giving 5.
        new File(app.getFilesDir(), "maycrash").createNewFile();
        assertEquals(5, update());
        // With versionUpdated as well, the result is still 5, and the run deletes versionUpdated.
        new File(app.getFilesDir(), "versionUpdated").createNewFile();
        assertEquals(5, update());
        assertFalse(new File(app.getFilesDir(), "versionUpdated").exists());
        // The third run treats the file as changed and downloads it, giving 4.
        assertEquals(4, update());
    }

    @Test
    public void namesGoInBatchesOfTwenty() throws Exception {
        // 25 files need more than one names request, since each request carries at most 20 names.
        for (int i = 0; i < 25; i++) {
            site.put("update/files/1/f" + i + ".txt", "file " + i);
        }
        assertEquals(4, update());
        Set<String> asked = new HashSet<>();
        for (String request : site.server.requests) {
            if (request.startsWith("update/figure?names=1/")) {
                // "update/figure?names=" is 20 characters long, so substring(20) starts at the
                // first name. The names end at &errors and are split on |.
                String[] names = request.substring(20, request.indexOf("&errors")).split("\\|");
                assertTrue(names.length <= 20);
                asked.addAll(Set.of(names));
            }
        }
        // Across all batches, each of the 25 names was asked for.
        assertEquals(25, asked.size());
        assertEquals("file 24", read(new File(app.getFilesDir(), "f24.txt")));
    }
}
