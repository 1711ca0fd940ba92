/*
 * A JUnit rule that gives each test a fresh temporary folder and an AppServer serving it on the
 * port of the app's configured base URL, and stops the server afterwards. Tests place server files
 * with put and drive the main looper with idleUntil.
 */
package com.oblania.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** A test's rule: the app's server stand-in on a new folder, at the port of the app's setting. */
final class Site extends TemporaryFolder {
    File root;
    AppServer server;
    String base;

    @Override
    protected void before() throws Throwable {
        super.before();
        // ServerConfig is initialized before getBaseUrl is read. The server takes that URL's port,
        // so the app's requests reach this folder.
        ServerConfig.init(RuntimeEnvironment.getApplication());
        root = getRoot();
        base = ServerConfig.getBaseUrl();
        server = new AppServer(root, URI.create(base).getPort());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        // These static hooks are reset so that a download service or web handler set in one test
        // does not carry into the next.
        AppUpdater.downloadService = null;
        WebViewActivity.webHandler = null;
        super.after();
    }

    File put(String path, String text) throws IOException {
        File file = new File(root, path);
        // mkdirs lets put take nested paths such as migrate/files/1/save/slot.dat.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until done holds, as the app's main thread would. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 30 seconds and fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, such as callbacks posted by background
            // work, then sleeps 5 ms so other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
